// Stand-in for the Sinch SDK's CallClient: a call to a user id rings the client started under that id in this process.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CallClient {
	private static final Map<String, CallClient> online = new HashMap<String, CallClient>();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private final String userId;
	private final Map<String, Call> calls = new HashMap<String, Call>();
	private final List<CallClientListener> listeners = new ArrayList<CallClientListener>();

	public CallClient(String userId) {
		this.userId = userId;
	}

	/** Called by SinchClient on start and terminate. */
	public void setOnline(boolean isOnline) {
		if (isOnline) {
			online.put(userId, this);
		} else if (online.get(userId) == this) {
			online.remove(userId);
		}
	}

	public void setRespectNativeCalls(boolean respectNativeCalls) {
	}

	public void addCallClientListener(CallClientListener listener) {
		listeners.add(listener);
	}

	public Call getCall(String callId) {
		return calls.get(callId);
	}

	/** With nobody started under that id the call ends unanswered. */
	public Call callUser(String remoteUserId) {
		Call call = new Call(UUID.randomUUID().toString(), remoteUserId, true);
		calls.put(call.getCallId(), call);
		CallClient remote = online.get(remoteUserId);
		if (remote == null) {
			call.end(CallEndCause.NO_ANSWER);
			return call;
		}
		Call incoming = new Call(call.getCallId(), userId, false);
		call.peer = incoming;
		incoming.peer = call;
		remote.ring(incoming);
		call.progressing();
		return call;
	}

	private void ring(final Call incoming) {
		calls.put(incoming.getCallId(), incoming);
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (CallClientListener listener : new ArrayList<CallClientListener>(listeners)) {
					listener.onIncomingCall(CallClient.this, incoming);
				}
			}
		});
	}
}
