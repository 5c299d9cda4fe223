// Stand-in for the Sinch SDK's CallClientListener.
package com.sinch.android.rtc.calling;

public interface CallClientListener {
	void onIncomingCall(CallClient callClient, Call incomingCall);
}
