// Stand-in for the Sinch SDK's MessageFailureInfo.
package com.sinch.android.rtc.messaging;

public class MessageFailureInfo {
	private final String recipientId;

	MessageFailureInfo(String recipientId) {
		this.recipientId = recipientId;
	}

	public String getRecipientId() {
		return recipientId;
	}
}
