// Stand-in for the Sinch SDK's CallDetails: end cause and duration.
package com.sinch.android.rtc.calling;

public class CallDetails {
	private long establishedTime;
	private long endedTime;
	private CallEndCause endCause;

	void established() {
		establishedTime = System.currentTimeMillis();
	}

	void ended(CallEndCause cause) {
		endedTime = System.currentTimeMillis();
		endCause = cause;
	}

	public CallEndCause getEndCause() {
		return endCause;
	}

	/** Seconds from answer to end; 0 for a call that was never answered. */
	public int getDuration() {
		return establishedTime == 0 || endedTime == 0 ? 0 : (int) ((endedTime - establishedTime) / 1000);
	}

	@Override
	public String toString() {
		return "CallDetails{endCause=" + endCause + ", duration=" + getDuration() + "}";
	}
}
