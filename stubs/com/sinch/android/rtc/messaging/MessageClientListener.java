// Stand-in for the Sinch SDK's MessageClientListener.
package com.sinch.android.rtc.messaging;

import com.sinch.android.rtc.PushPair;

import java.util.List;

public interface MessageClientListener {
	void onIncomingMessage(MessageClient client, Message message);

	void onMessageSent(MessageClient client, Message message, String recipientId);

	void onMessageFailed(MessageClient client, Message message, MessageFailureInfo failureInfo);

	void onMessageDelivered(MessageClient client, MessageDeliveryInfo deliveryInfo);

	/**
	 * Never called here; the SDK uses it for push.
	 */
	void onShouldSendPushData(MessageClient client, Message message, List<PushPair> pushPairs);
}
