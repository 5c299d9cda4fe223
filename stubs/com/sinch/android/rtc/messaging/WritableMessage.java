// Stand-in for the Sinch SDK's WritableMessage.
package com.sinch.android.rtc.messaging;

public class WritableMessage extends Message {

	public void setTextBody(String textBody) {
		this.textBody = textBody;
	}

	public void addRecipient(String recipientId) {
		recipientIds.add(recipientId);
	}
}
