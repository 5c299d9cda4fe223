/*
 * Tests voice calls between the signed-up user and a second party whose SinchClient runs inside
 * the test itself. It covers outgoing calls from a chat, incoming calls declined or answered, the
 * native phone-call signal, stopping and recreating the calling client, and a number taken over
 * elsewhere. The class is its own MessageClientListener, so texts sent to the second party land in
 * got, while the call listener adds each ringing call to rang. Four of the five tests start with
 * chatWithBob, which builds bobPhone. Results are checked on the call screens and on the call
 * entries stored with the chat records.
 */
package com.ixvidex.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.RegeditActivity;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.RecentInfo;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.messaging.Message;
import com.sinch.android.rtc.messaging.MessageClient;
import com.sinch.android.rtc.messaging.MessageClientListener;
import com.sinch.android.rtc.messaging.MessageDeliveryInfo;
import com.sinch.android.rtc.messaging.MessageFailureInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallScreenActivityTest implements MessageClientListener {
	/**
	 * ALICE is the number that calls and texts from bobPhone are addressed to, so it must be the
	 * one the app registered for the signed-up user.
	 */
	private static final String ALICE = "6281200001111", BOB = "6281200002222";
	private final Context app = RuntimeEnvironment.getApplication();
	private Peer bob;
	/** Bob's phone on the calling service, the calls that rang it and the texts it got. */
	private SinchClient bobPhone;
	private final List<Call> rang = new ArrayList<Call>();
	private final List<String> got = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		App.boot();
		// Gives ShadowMediaPlayer media info for the default ringtone, with a 3000 ms duration and
		// no preparation delay, so the ringtone can be prepared when a call rings.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@After
	public void tearDown() throws Exception {
		// The peer and the calling client are shut down before App.shutdown; each is null when a
		// test never created it.
		if (bob != null)
			bob.closeBlocking();
		if (bobPhone != null)
			bobPhone.terminate();
		App.shutdown();
	}

	public void onIncomingMessage(MessageClient c, Message m) {
		// Only incoming texts are kept. The other callbacks are required by the interface and do
		// nothing.
		got.add(m.getTextBody());
	}

	public void onMessageSent(MessageClient c, Message m, String r) {
	}

	public void onMessageFailed(MessageClient c, Message m, MessageFailureInfo f) {
	}

	public void onMessageDelivered(MessageClient c, MessageDeliveryInfo d) {
	}

	public void onShouldSendPushData(MessageClient c, Message m, List<PushPair> p) {
	}

	/** Alice signs up; Bob, with his calling client on, writes to her; she opens his chat. */
	private ChatActivity chatWithBob() throws Exception {
		Activity entry = App.signUp("81200001111", "Alice");
		bob = Peer.register(BOB, "Bob");
		// Bob's message puts a recent entry for him on Alice's home list, which is then clicked to
		// open the chat.
		bob.act("send", new JSONObject().put("receiver", ALICE).put("type", 0).put("content", "call me").put("id", 1));
		bobPhone = Sinch.getSinchClientBuilder().context(app).userId(BOB).build();
		// Each call that rings Bob's client is recorded, so rang.size() counts rings.
		bobPhone.getCallClient().addCallClientListener((client, call) -> rang.add(call));
		bobPhone.getMessageClient().addMessageClientListener(this);
		bobPhone.start();
		ListView lv = entry.findViewById(R.id.lvHome);
		// The outer wait retries until a RecentInfo row for BOB appears. When the row is found, it
		// is clicked, and the lambda returns whether the chat opened within 5 seconds, so a failed
		// open lets the outer wait try again.
		assertTrue(App.waitFor(() -> {
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (lv.getAdapter().getItem(i) instanceof RecentInfo && BOB.equals(((RecentInfo) lv.getAdapter().getItem(i)).sNumber)) {
					lv.performItemClick(null, i, 0);
					return App.waitFor(() -> App.top() instanceof ChatActivity, 5000);
				}
			return false;
		}, 10000));
		return (ChatActivity) App.top();
	}

	/** The chat's call button; the call screen it opened. */
	private static CallScreenActivity call(ChatActivity chat) {
		App.click(chat, R.id.btnCall);
		App.follow();
		// The last activity reached is taken as the call screen, and the cast fails if it is
		// anything else.
		return (CallScreenActivity) App.reached.get(App.reached.size() - 1);
	}

	/** The call entries (type 9999) of Bob's conversation in the app's database, oldest first. */
	private static List<String> callEntries() {
		ArrayList<ChatInfo> ls = new ArrayList<ChatInfo>();
		// Fills ls from the chat record database for BOB. Only rows of type 9999 count as call
		// entries.
		MeChatApp.mInstance.getChatRecord().getChatRecordDB(ls, BOB, 0);
		List<String> s = new ArrayList<String>();
		for (ChatInfo c : ls)
			if (c.iType == 9999)
				s.add(c.sContent);
		return s;
	}

	private static String lastCallEntry() {
		// Reads the database twice, and throws IndexOutOfBoundsException when there is no call
		// entry.
		return callEntries().get(callEntries().size() - 1);
	}

	/** Waits until the call screen shows a running duration. */
	private static void connected(Activity screen) {
		TextView state = screen.findViewById(R.id.callState);
		// Matches 00:00 through 00:09, so the call must be connected and still within its first
		// ten seconds.
		assertTrue(App.waitFor(() -> state.getText().toString().matches("00:0\\d"), 5000));
	}

	/** Bob calls; Alice's phone rings with his name. */
	private Call bobCalls() {
		Call c = bobPhone.getCallClient().callUser(ALICE);
		App.follow();
		// The incoming screen must name the caller.
		assertTrue(App.top() instanceof IncomingCallScreenActivity && App.shows(App.top(), "Bob"));
		return c;
	}

	@Test
	public void callToFriendIsAnsweredMutedOnSpeakerAndHungUp() throws Exception {
		CallScreenActivity screen = call(chatWithBob());
		assertEquals("Bob", ((TextView) screen.findViewById(R.id.remoteUser)).getText().toString());
		assertTrue(App.waitFor(() -> rang.size() == 1, 5000));
		// Bob's client must have rung exactly once, with Alice as the remote user.
		assertEquals(ALICE, rang.get(0).getRemoteUserId());
		rang.get(0).answer();
		connected(screen);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		App.click(screen, R.id.btnMute);
		// Mute toggles the microphone both ways, and the speaker button turns the speakerphone on.
		assertTrue(am.isMicrophoneMute());
		App.click(screen, R.id.btnMute);
		assertFalse(am.isMicrophoneMute());
		App.click(screen, R.id.btn_speaker);
		assertTrue(am.isSpeakerphoneOn());
		App.click(screen, R.id.hangupButton);
		assertTrue(App.waitFor(screen::isFinishing, 5000));
		assertEquals(CallEndCause.HUNG_UP, rang.get(0).getDetails().getEndCause());
		// Hanging up from Alice's side ends Bob's call with HUNG_UP. The stored entry is the
		// duration label followed by 00:0, meaning a call under ten seconds.
		assertTrue(lastCallEntry().startsWith(screen.getString(R.string.STR_CALL_DURATION) + "00:0"));
	}

	@Test
	public void callEndsUnansweredOrRejected() throws Exception {
		ChatActivity chat = chatWithBob();
		// With Bob's client stopped, the call goes unanswered and the screen closes.
		// bobPhone.start then brings him back for the second call, which he rejects by hanging up
		// while it rings.
		bobPhone.terminate();
		CallScreenActivity screen = call(chat);
		assertTrue(App.waitFor(screen::isFinishing, 5000));
		assertEquals(screen.getString(R.string.STR_CALL_NO_ANSWER), lastCallEntry());
		bobPhone.start();
		CallScreenActivity again = call(chat);
		assertTrue(App.waitFor(() -> rang.size() == 1, 5000));
		rang.get(0).hangup();
		assertTrue(App.waitFor(again::isFinishing, 5000));
		assertEquals(again.getString(R.string.STR_CALL_REJECTED), lastCallEntry());
	}

	@Test
	public void incomingCallIsDeclinedThenAnswered() throws Exception {
		chatWithBob();
		Call first = bobCalls();
		Activity ring = App.top();
		App.click(ring, R.id.declineButton);
		assertTrue(App.waitFor(() -> first.getDetails().getEndCause() == CallEndCause.DENIED && ring.isFinishing(), 5000));
		// (The stand-in ends the call at once, before the finishing screen pauses and drops its
		// listener, so a "cancelled" entry follows; the real service answers later.)
		assertTrue(callEntries().contains(ring.getString(R.string.STR_CALL_REJECTED)));
		// A second call is answered from the incoming screen, which opens a CallScreenActivity
		// that connects, and Bob's hangup then closes it.
		Call second = bobCalls();
		App.click(App.top(), R.id.answerButton);
		Activity screen = App.follow();
		assertTrue(screen instanceof CallScreenActivity);
		connected(screen);
		second.hangup();
		assertTrue(App.waitFor(screen::isFinishing, 5000));
	}

	@Test
	public void nativeCallIsToldToPeerAndLogoutEndsClient() throws Exception {
		chatWithBob();
		Call c = bobCalls();
		App.click(App.top(), R.id.answerButton);
		App.follow();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Going off-hook in a native call sends Bob a text whose call.status is 2 and mutes the
		// microphone. Returning to idle sends status 0 and unmutes it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(App.waitFor(() -> got.size() == 1, 5000) && am.isMicrophoneMute());
		assertEquals(2, new JSONObject(got.get(0)).getJSONObject("call").getInt("status"));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(App.waitFor(() -> got.size() == 2, 5000) && !am.isMicrophoneMute());
		assertEquals(0, new JSONObject(got.get(1)).getJSONObject("call").getInt("status"));
		c.hangup();
		App.pump(100);
		// The end broadcast stops Alice's calling client, so a fresh call from Bob ends with
		// NO_ANSWER. The create broadcast starts the client again, and the next call rings.
		app.sendBroadcast(new Intent(SinchService.SINCH_ACTION_END));
		App.pump(50);
		assertEquals(CallEndCause.NO_ANSWER, bobPhone.getCallClient().callUser(ALICE).getDetails().getEndCause());
		app.sendBroadcast(new Intent(SinchService.SINCH_ACTION_CREATE));
		App.pump(50);
		bobCalls();
	}

	@Test
	public void callToTheNumberTakenOverElsewhereNoLongerRingsHereAfterANewSignUp() throws Exception {
		App.signUp("81200001111", "Alice");
		// Registering Alice's number again as a new peer takes it over, and the app must go back
		// to RegeditActivity.
		Peer.register(ALICE, null);
		assertTrue(App.waitFor(() -> App.top() instanceof RegeditActivity, 10000));
		App.signUp("81200003333", "Carol");
		bobPhone = Sinch.getSinchClientBuilder().context(app).userId(BOB).build();
		bobPhone.start();
		// After Carol signs up on this device, calls to Alice's number end with NO_ANSWER.
		assertEquals(CallEndCause.NO_ANSWER, bobPhone.getCallClient().callUser(ALICE).getDetails().getEndCause());
	}
}
