// Stand-in for the Sinch SDK's SinchClient: once started, calls and messages to its user id reach it from other clients in this process.
package com.sinch.android.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.messaging.MessageClient;

import java.util.ArrayList;
import java.util.List;

public class SinchClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CallClient callClient;
	private final MessageClient messageClient;
	private final AudioController audioController;
	private final List<SinchClientListener> listeners = new ArrayList<SinchClientListener>();
	private boolean started;

	SinchClient(Context context, String userId) {
		callClient = new CallClient(userId);
		messageClient = new MessageClient(userId);
		audioController = new AudioController(context);
	}

	/**
	 * These flags are ignored; calls and messages always work here, unlike the SDK.
	 */
	public void setSupportCalling(boolean supportCalling) {
	}

	public void setSupportMessaging(boolean supportMessaging) {
	}

	public void setSupportActiveConnectionInBackground(boolean supportActiveConnectionInBackground) {
	}

	public void startListeningOnActiveConnection() {
	}

	public void addSinchClientListener(SinchClientListener listener) {
		listeners.add(listener);
	}

	public CallClient getCallClient() {
		return callClient;
	}

	public MessageClient getMessageClient() {
		return messageClient;
	}

	public AudioController getAudioController() {
		return audioController;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		// Never fails here, unlike the SDK; it only registers the user id in this process.
		started = true;
		callClient.setOnline(true);
		messageClient.setOnline(true);
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SinchClientListener listener : new ArrayList<SinchClientListener>(listeners)) {
					listener.onClientStarted(SinchClient.this);
				}
			}
		});
	}

	public void terminate() {
		started = false;
		callClient.setOnline(false);
		messageClient.setOnline(false);
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SinchClientListener listener : new ArrayList<SinchClientListener>(listeners)) {
					listener.onClientStopped(SinchClient.this);
				}
			}
		});
	}
}
