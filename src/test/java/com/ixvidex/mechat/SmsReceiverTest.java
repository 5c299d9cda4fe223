/*
 * Covers the app's SMS paths. Incoming verification codes are fed through SMS_RECEIVED and
 * SMS_DELIVER broadcasts built from hand-made PDUs, and an MMS WAP push must only be received. The
 * compose screen checks a typed number or a friend picked from a list before opening a chat.
 * register() has to come first in the code tests, since it returns the SMS text that the later
 * broadcast carries.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** A GSM SMS-DELIVER PDU from an international number, text in the 7-bit alphabet. */
	private static byte[] pdu(String from, String text) {
		// The PDU is written octet by octet following GSM 03.40 SMS-DELIVER. A zero SMSC length
		// means no service-centre address, 0x04 is a first octet with message type DELIVER, and
		// 0x91 marks an international number.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(0x04);
		b.write(from.length());
		b.write(0x91);
		// Digits go in as swapped semi-octets, with F as padding for an odd count; "6281200001111"
		// has 13 digits, so its first octet is 0x26 and its last is 0xF1.
		for (int i = 0; i < from.length(); i += 2)
			b.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | from.charAt(i) - '0');
		// Protocol identifier 0 and data coding scheme 0, which selects the default 7-bit
		// alphabet.
		b.write(0);
		b.write(0);
		// Seven octets fill the service-centre timestamp; the receiver only parses them.
		for (int i = 0; i < 7; i++)
			b.write(0x11);
		// For 7-bit text the user data length counts characters (septets), not octets.
		b.write(text.length());
		int acc = 0, bits = 0;
		// Septets are packed low bits first: for "hi", 'h' (0x68) waits in acc, then 'i' shifted
		// by 7 makes 0x34E8, so 0xE8 is written and 0x34 is left over for the trailing write.
		for (char c : text.toCharArray()) {
			acc |= (c & 0x7f) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8)
				b.write(acc & 0xff);
		}
		if (bits > 0)
			b.write(acc & 0xff);
		return b.toByteArray();
	}

	/**
	 * The radio hands an incoming SMS to the app under that action: to the receivers the app
	 * registered (the system holds BROADCAST_SMS) and to those of its manifest, which Android
	 * creates for the broadcast.
	 */
	private static void receive(String action, String from, String text) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The permission is granted before sending, since the broadcasts are sent under SMS
		// actions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BROADCAST_SMS");
		Intent i = new Intent(action).putExtra("pdus", new Object[] { pdu(from, text) }).putExtra("format", "3gpp");
		app.sendBroadcast(i);
		// Each manifest receiver is built through its no-arg constructor and gets the same intent,
		// in addition to any receivers that sendBroadcast reached.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(i, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, i);
		App.follow();
	}

	/** The text of the app's own toast shown last. */

	/** Registration from the launcher up to the code step; returns the code the app texted to itself. */
	private static String register() {
		App.launch(MainActivity.class);
		assertTrue(App.waitFor(() -> App.top() instanceof RegeditActivity, 5000));
		Activity a = App.top();
		App.type(a, R.id.etPhone, "81200001111");
		((CheckBox) a.findViewById(R.id.chUsage)).setChecked(true);
		App.type(a, R.id.edNickName, "Alice");
		App.click(a, R.id.btnContinue);
		App.clickDialog(a.getString(R.string.STR_SEND_VERI_TITLE), R.id.btnPopuOk);
		App.pump(100);
		// The code is read from the last text the app sent through SmsManager, which is the SMS a
		// real device would get back.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
	}

	@Test
	public void verificationSmsFillsCodeAndRegisters() throws Exception {
		String sms = register();
		Activity a = App.top();
		// A message from a different number with no digits leaves the code field empty, so only
		// the matching SMS fills it.
		receive("android.provider.Telephony.SMS_RECEIVED", "6281200009999", "no code here");
		assertEquals("", ((EditText) a.findViewById(R.id.etVeri)).getText().toString());
		receive("android.provider.Telephony.SMS_RECEIVED", "6281200001111", sms);
		// The code is taken as the first run of four or more digits in the sent text, the same
		// value the app must put into etVeri.
		Matcher code = Pattern.compile("\\d{4,}").matcher(sms);
		assertTrue(code.find());
		assertEquals(code.group(), ((EditText) a.findViewById(R.id.etVeri)).getText().toString());
		assertTrue(App.waitFor(() -> App.top() instanceof MechatEntry, 15000));
		assertEquals("Alice", MeChatApp.mInstance.getUser_2().sNickname);
	}

	@Test
	public void deliveredSmsReachesRegistrationAsDefaultSmsApp() throws Exception {
		String sms = register();
		// SMS_DELIVER is the action only the default SMS app gets, and it must complete
		// registration just as SMS_RECEIVED does.
		receive("android.provider.Telephony.SMS_DELIVER", "6281200001111", sms);
		assertTrue(App.waitFor(() -> App.top() instanceof MechatEntry, 15000));
		// Once registered, an SMS is not kept as a chat message: the app only reads codes from SMS.
		receive("android.provider.Telephony.SMS_DELIVER", "6281200002222", "hello");
		ArrayList<ChatInfo> ls = new ArrayList<ChatInfo>();
		// The stored records between the new user and the sender are read back and the database
		// closed, so the count below shows the SMS was not saved as a chat.
		ChatRecord db = new ChatRecord(MeChatApp.mInstance.getUser_2().sNumber, "6281200002222");
		db.getChatRecordDB(ls, "6281200002222", 0);
		db.Close();
		assertEquals(0, ls.size());
	}

	@Test
	public void mmsPushIsOnlyLogged() {
		App.signUp("81200001111", "Alice");
		Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message");
		// Exactly one manifest receiver must match the MMS push type, so the broadcast below
		// reaches it.
		assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(push, 0).size());
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		App.pump(50);
		// Receiving the push must start no service; if it did, the queue would not be empty.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
	}

	@Test
	public void composeChecksNumberThenOpensChat() {
		App.signUp("81200001111", "Alice");
		// Nothing in the app opens it (its menu row is missing): started as Android would.
		Activity a = App.launch(ComposeSMSActivity.class);
		// Blank input gets the enter-a-number toast; "0812*3456" is refused for the asterisk, and
		// "0812 3456" goes on with the space dropped and "62" in front, giving "6208123456".
		App.type(a, R.id.etFriend, "  ");
		App.click(a, R.id.btnConfirm);
		assertEquals(a.getString(R.string.STR_INPUT_A_PHONENUMBER), App.toast());
		App.type(a, R.id.etFriend, "0812*3456");
		App.click(a, R.id.btnConfirm);
		assertTrue(App.toast().startsWith(a.getString(R.string.STR_NUMBER_NOT_ALLOW)));
		App.type(a, R.id.etFriend, "0812 3456");
		App.click(a, R.id.btnConfirm);
		assertTrue(App.follow() instanceof ChatActivity);
		assertEquals("6208123456", MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
	}

	@Test
	public void composePicksFriendThenOpensHisChat() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		App.signUp("81200001111", "Alice");
		Peer bob = Peer.register("6281200002222", "Bob");
		try {
			bob.act("send", new JSONObject().put("receiver", "6281200001111").put("type", 0).put("content", "hi").put("id", 1));
			// Bob's first message puts him in the friend list; the picker is opened only after the
			// wait, so his row is there.
			assertTrue(App.waitFor(() -> MeChatApp.mInstance.getFriendList().stream().anyMatch(f -> "Bob".equals(f.getName())), 10000));
			Activity a = App.launch(ComposeSMSActivity.class);
			App.click(a, R.id.btnSelectFromContacts);
			Activity pick = App.follow();
			ListView lv = pick.findViewById(R.id.lvFriend);
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if ("Bob".equals(((FriendInfo) lv.getAdapter().getItem(i)).getName()))
					lv.performItemClick(null, i, i);
			// The pick goes back to the compose screen.
			assertTrue(App.follow() == a);
			// The picked number is only used once Confirm is tapped, and the chat then opens with
			// Bob's number.
			App.click(a, R.id.btnConfirm);
			assertTrue(App.follow() instanceof ChatActivity);
			assertEquals("6281200002222", MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
		} finally {
			// closeBlocking runs in finally so Bob's connection is closed even when an assertion
			// fails.
			bob.closeBlocking();
		}
	}
}
