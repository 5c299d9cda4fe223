// Stand-in for the Sinch SDK's MessageClient: a message reaches the clients started under its recipient ids in this process.
package com.sinch.android.rtc.messaging;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageClient {
	private static final Map<String, MessageClient> online = new HashMap<String, MessageClient>();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private final String userId;
	private final List<MessageClientListener> listeners = new ArrayList<MessageClientListener>();

	public MessageClient(String userId) {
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

	public void addMessageClientListener(MessageClientListener listener) {
		listeners.add(listener);
	}

	public void send(final WritableMessage message) {
		for (final String recipientId : message.recipientIds) {
			final MessageClient target = online.get(recipientId);
			if (target != null) {
				// The copy carries only the text, unlike SDK messages, which also carry sender and
				// id.
				final Message incoming = new Message();
				incoming.textBody = message.textBody;
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (MessageClientListener listener : new ArrayList<MessageClientListener>(target.listeners)) {
							listener.onIncomingMessage(target, incoming);
						}
						for (MessageClientListener listener : new ArrayList<MessageClientListener>(listeners)) {
							listener.onMessageSent(MessageClient.this, message, recipientId);
							listener.onMessageDelivered(MessageClient.this, new MessageDeliveryInfo());
						}
					}
				});
			} else {
				// An offline recipient fails the send at once here, where the SDK would ask for
				// push data.
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (MessageClientListener listener : new ArrayList<MessageClientListener>(listeners)) {
							listener.onMessageFailed(MessageClient.this, message, new MessageFailureInfo());
						}
					}
				});
			}
		}
	}
}
