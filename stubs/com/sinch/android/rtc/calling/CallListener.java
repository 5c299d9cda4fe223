// Stand-in for the Sinch SDK's CallListener.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.PushPair;

import java.util.List;

public interface CallListener {
	void onCallProgressing(Call call);

	void onCallEstablished(Call call);

	void onCallEnded(Call call);

	void onShouldSendPushNotification(Call call, List<PushPair> pushPairs);
}
