// Stand-in for the Sinch SDK's Message: a text body with its recipients.
package com.sinch.android.rtc.messaging;

import java.util.ArrayList;
import java.util.List;

public class Message {
	String textBody;
	final List<String> recipientIds = new ArrayList<String>();

	public String getTextBody() {
		return textBody;
	}
}
