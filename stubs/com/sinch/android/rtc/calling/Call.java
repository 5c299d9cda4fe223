// Stand-in for the Sinch SDK's Call: one side of an in-process call; answer and hangup reach both sides, listeners hear on the main thread.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Call {
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private final String callId;
	private final String remoteUserId;
	private final boolean outgoing;
	private final CallDetails details = new CallDetails();
	private final List<CallListener> listeners = new ArrayList<CallListener>();
	private boolean established;
	private boolean ended;
	Call peer;

	Call(String callId, String remoteUserId, boolean outgoing) {
		this.callId = callId;
		this.remoteUserId = remoteUserId;
		this.outgoing = outgoing;
	}

	public String getCallId() {
		return callId;
	}

	public String getRemoteUserId() {
		return remoteUserId;
	}

	public CallDetails getDetails() {
		return details;
	}

	public void addCallListener(CallListener listener) {
		listeners.add(listener);
	}

	public void removeCallListener(CallListener listener) {
		listeners.remove(listener);
	}

	public void answer() {
		if (outgoing || established || ended || peer == null) {
			return;
		}
		establish();
		peer.establish();
	}

	/** Ends both sides: hung up once answered, otherwise cancelled by the caller or denied by the callee. */
	public void hangup() {
		if (ended) {
			return;
		}
		CallEndCause cause = established ? CallEndCause.HUNG_UP : (outgoing ? CallEndCause.CANCELED : CallEndCause.DENIED);
		end(cause);
		if (peer != null) {
			peer.end(cause);
		}
	}

	void progressing() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (CallListener listener : new ArrayList<CallListener>(listeners)) {
					listener.onCallProgressing(Call.this);
				}
			}
		});
	}

	private void establish() {
		established = true;
		details.established();
		// As over the network, the media connects a moment after the answer (the answering side
		// opens its call screen meanwhile and hears of it there).
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ended)
					return;
				for (CallListener listener : new ArrayList<CallListener>(listeners)) {
					listener.onCallEstablished(Call.this);
				}
			}
		}, 500);
	}

	void end(CallEndCause cause) {
		if (ended) {
			return;
		}
		ended = true;
		details.ended(cause);
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (CallListener listener : new ArrayList<CallListener>(listeners)) {
					listener.onCallEnded(Call.this);
				}
			}
		});
	}
}
