/*
 * Robolectric tests of registration through RegeditActivity: a new user signs up and reaches
 * MechatEntry, a short number is refused with a toast, a wrong self-sent code brings an error
 * popup, and without a SIM the server sends and checks the code. Registering the same number from
 * another peer sends the app back to registration and clears its user. Without a SIM, a third code
 * on the same day is refused while one is accepted again once MeChatApp's clock is a day on.
 * regedit launches MainActivity, waits for the registration screen and types the number and
 * nickname; twoCodesWithoutSim builds on it by sending two codes.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RegeditActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void newUserRegistersFromLaunchAndReachesEntry() throws Exception {
		// signUp returns the activity the flow ends on, which must be the entry screen.
		Activity entry = App.signUp("13800001111", "Alice");
		assertTrue(entry instanceof MechatEntry);
		User user = MeChatApp.mInstance.getUser_2();
		assertEquals("Alice", user.sNickname);
		// A positive id shows the user got one assigned rather than keeping a default.
		assertTrue(user.iId > 0);
		assertTrue(App.shows(entry, "Alice"));
	}

	/** The registration screen reached from the launcher, with the number and nickname typed. */
	private static Activity regedit(String phone, String nick) {
		App.launch(MainActivity.class);
		// The registration screen is reached asynchronously from MainActivity, so it is awaited
		// rather than read at once.
		assertTrue(App.waitFor(() -> App.top() instanceof RegeditActivity, 5000));
		Activity a = App.top();
		App.type(a, R.id.etPhone, phone);
		App.type(a, R.id.edNickName, nick);
		return a;
	}

	/** The app's toasts carry their text in a custom view. */

	@Test
	public void shortNumberIsRefusedWithAToast() {
		Activity a = regedit("1234567", "Eve");
		App.click(a, R.id.btnContinue);
		assertEquals(a.getString(R.string.STR_PHONE_NUMER_LIMIT), App.toast());
		// The first registration layout is still shown, so the refusal kept the user on the number
		// step.
		assertTrue(a.findViewById(R.id.lyRegedit1).isShown());
	}

	@Test
	public void wrongSelfSentCodeShowsTheErrorPopup() {
		Activity a = regedit("13800003333", "Carl");
		App.click(a, R.id.btnContinue);
		// Confirming the send-code dialog moves the screen to code entry.
		App.clickDialog(a.getString(R.string.STR_SEND_VERI_TITLE), R.id.btnPopuOk);
		App.type(a, R.id.etVeri, "1");
		App.click(a, R.id.btnConfirm);
		App.dialog(a.getString(R.string.STR_INVALID_CODE_TEXT));
		assertTrue(a.findViewById(R.id.lyRegedit2).isShown());
		// Identity comparison: no other activity was opened after the wrong code.
		assertTrue(App.top() == a);
	}

	@Test
	public void withoutSimTheServerSendsAndVerifiesTheCode() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// With the SIM absent, the code is expected from Standin instead of being sent by the
		// phone.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		Activity a = regedit("13800002222", "Bob");
		// Full number is the country label without its first character followed by the typed
		// digits; a label of "+44" would give "4413800002222".
		String number = ((TextView) a.findViewById(R.id.tvMcc)).getText().toString().substring(1) + "13800002222";
		App.click(a, R.id.btnContinue);
		App.clickDialog(a.getString(R.string.STR_SEND_VERI_TITLE), R.id.btnPopuOk);
		// Polled because the code is recorded only once the send request has been handled.
		assertTrue(App.waitFor(() -> Standin.sentCode(number) != null, 5000));
		String code = Standin.sentCode(number);
		// The wrong code is always different from the real one: "000000", or "111111" when the
		// real code is "000000".
		App.type(a, R.id.etVeri, code.equals("000000") ? "111111" : "000000");
		App.click(a, R.id.btnConfirm);
		// The error popup must be dismissed before the real code can be typed and confirmed.
		App.clickDialog(a.getString(R.string.STR_INVALID_CODE_TEXT), R.id.btnPopuOk);
		App.type(a, R.id.etVeri, code);
		App.click(a, R.id.btnConfirm);
		assertTrue(App.waitFor(() -> App.top() instanceof MechatEntry, 15000));
		User user = MeChatApp.mInstance.getUser_2();
		// The stored number is the full one with the country digits, not what was typed.
		assertEquals(number, user.sNumber);
		assertEquals("Bob", user.sNickname);
	}

	@Test
	public void registeringTheNumberOnAnotherPhoneSendsThisOneBackToRegistration() throws Exception {
		App.signUp("13800004444", "Dora");
		String number = MeChatApp.mInstance.getUser_2().sNumber;
		// Registering the same full number from a peer, with a null name, is what pushes this
		// device out.
		Peer.register(number, null);
		assertTrue(App.waitFor(() -> App.top() instanceof RegeditActivity, 10000));
		// Only checks that a dialog with this text is shown; nothing is clicked.
		App.dialog(App.top().getString(R.string.STR_LOGIN_ON_OTHER_DEVICE));
		assertNull(MeChatApp.mInstance.getUser_2());
	}

	/** With no SIM, the registration screen once the server has sent two codes today. */
	private static Activity twoCodesWithoutSim(String phone, String nick) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		Activity a = regedit(phone, nick);
		App.click(a, R.id.btnContinue);
		App.clickDialog(a.getString(R.string.STR_SEND_VERI_TITLE), R.id.btnPopuOk);
		// Each count is awaited before the next send, so the resend cannot race the first code and
		// the count reaches exactly 2.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getTodaySmsCount() == 1, 5000));
		App.click(a, R.id.tvResend);
		App.clickDialog(a.getString(R.string.STR_SEND_VERI_TITLE), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getTodaySmsCount() == 2, 5000));
		return a;
	}

	@Test
	public void withoutSimAThirdCodeTheSameDayIsRefused() {
		Activity a = twoCodesWithoutSim("13800005656", "Ria");
		App.click(a, R.id.tvResend);
		App.clickDialog(a.getString(R.string.STR_SEND_VERI_TITLE), R.id.btnPopuOk);
		// A third send on the same day brings the limit dialog instead of a code.
		App.dialog(a.getString(R.string.STR_SMS_LIMITE_TIP));
	}

	@Test
	public void withoutSimCodesCanBeSentAgainTheNextDay() {
		Activity a = twoCodesWithoutSim("13800005757", "Ida");
		// The phone's clock a day on (Robolectric's clock does not reach System.currentTimeMillis).
		ReflectionHelpers.setField(MeChatApp.mInstance, "dtTime", new DateTime() {
			@Override
			public long getNow() {
				return super.getNow() + Duration.ofDays(1).toMillis();
			}
		});
		App.click(a, R.id.tvResend);
		App.clickDialog(a.getString(R.string.STR_SEND_VERI_TITLE), R.id.btnPopuOk);
		// Waiting for a non-zero count and then asserting 1 shows that the day's count restarted,
		// rather than rising from 2 to 3.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getTodaySmsCount() != 0, 5000));
		assertEquals(1, MeChatApp.mInstance.getTodaySmsCount());
	}
}
