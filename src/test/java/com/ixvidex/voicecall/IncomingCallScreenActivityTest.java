package com.ixvidex.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallScreenActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void aCallFromAnotherUserRingsAndIsAnswered() {
		App.signUp("13800002232", "Ivy");
		// The device's default ringtone, which the ringing screen plays.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
				RuntimeEnvironment.getApplication(), android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE)),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		SinchClient bob = Sinch.getSinchClientBuilder().context(RuntimeEnvironment.getApplication()).userId("6213800002233")
				.applicationKey("k").applicationSecret("s").environmentHost("h").build();
		bob.setSupportCalling(true);
		bob.start();
		App.pump(100);
		boolean[] established = new boolean[1];
		Call call = bob.getCallClient().callUser(MeChatApp.mInstance.getUser_2().sNumber);
		call.addCallListener(new CallListener() {
			public void onCallProgressing(Call c) {
			}

			public void onCallEstablished(Call c) {
				established[0] = true;
			}

			public void onCallEnded(Call c) {
			}

			public void onShouldSendPushNotification(Call c, List<PushPair> p) {
			}
		});
		assertTrue(App.waitFor(() -> App.top() instanceof IncomingCallScreenActivity, 10000));
		Activity ring = App.top();
		assertTrue(App.waitFor(() -> ((TextView) ring.findViewById(R.id.remoteUser)).getText().toString().equals("6213800002233"), 5000));
		App.click(ring, R.id.answerButton);
		assertTrue(App.waitFor(() -> established[0] && App.top() instanceof CallScreenActivity, 10000));
		bob.terminate();
	}
}
