// Stand-in for the Sinch SDK's MessageDeliveryInfo.
package com.sinch.android.rtc.messaging;

public class MessageDeliveryInfo {
	private final String recipientId;

	MessageDeliveryInfo(String recipientId) {
		this.recipientId = recipientId;
	}

	public String getRecipientId() {
		return recipientId;
	}
}
