/*
 * Drives the login screen through a fake app runtime that App.boot starts, with server accounts
 * created through Peer. The login helper reaches the state each test needs: it signs up, logs out,
 * tears down the service and session as a process end would, opens LoginActivity and fills in the
 * fields. The tests then check three paths: a successful login to MechatEntry, the client-side
 * password checks followed by a server refusal, and a reset through ForgetPassword. The reset
 * reads the code from the SMS the shadow SmsManager recorded.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Before
	public void setUp() throws Exception {
		// Each test runs between this boot and the App.shutdown in tearDown, so static state such
		// as the token and the launch flag is set up again per test.
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/**
	 * Nothing in the app starts the login screen: it is opened as Android would from the manifest,
	 * on a phone that registered once and logged out (login uses the server config kept then).
	 */
	private static Activity login(String localNumber, String password) {
		// Sign-up and logout leave the server config that the login screen reads. The reset test
		// reuses this same number, so its new password applies to the account created here.
		Activity entry = App.signUp("13800008888", "Old");
		App.click(entry, R.id.recent_menu);
		App.click(entry, R.id.llLogout);
		// Logout ends the process; the next one starts without the service, with the launch
		// flag unset and no session token in memory.
		App.service().onDestroy();
		((Map<?, ?>) ReflectionHelpers.getStaticField(App.class, "services")).clear();
		MechatService.bSynLaunch = false;
		User.setToken(null);
		// The phone and password are typed only after launch, so the screen's views exist when
		// App.type looks them up.
		Activity a = App.launch(LoginActivity.class);
		App.type(a, R.id.etLoginPhone, localNumber);
		App.type(a, R.id.etLoginPassword, password);
		return a;
	}

	/** What the system does when the screen on top finishes: the one below resumes. */
	@SuppressWarnings("unchecked")
	private static void resume(Activity a) {
		// Only the controller whose activity is a gets paused and resumed. If none matches,
		// nothing happens.
		for (ActivityController<?> c : (List<ActivityController<?>>) ReflectionHelpers.getStaticField(App.class, "controllers"))
			if (c.get() == a)
				c.pause().resume();
	}

	private static String mcc(Activity a) {
		// substring(1) drops the leading character of the country-code label, so a label of "+62"
		// gives "62", the prefix that login adds to the local number.
		return ((TextView) a.findViewById(R.id.tvLoginMcc)).getText().toString().substring(1);
	}

	@Test
	public void aRegisteredNumberLogsInWithItsPassword() throws Exception {
		Activity a = login("81200001111", "123456");
		// The account is registered after the screen opens because its full number is built from
		// the prefix the screen shows, which makes it the number login will send.
		Peer peer = Peer.register(mcc(a) + "81200001111", "Kim");
		App.click(a, R.id.btnLogin);
		assertTrue(App.waitFor(() -> App.top() instanceof MechatEntry, 15000));
		User me = MeChatApp.mInstance.getUser_2();
		assertEquals(peer.id, me.iId);
		assertEquals("Kim", me.sNickname);
	}

	@Test
	public void badPasswordsAreRefused() throws Exception {
		// Five characters fail the length rule before any network call. "abc-def" then passes
		// length but fails the character rule.
		Activity a = login("81200002222", "12345");
		App.click(a, R.id.btnLogin);
		assertEquals(a.getString(R.string.STR_PASSWORD_LIMIT), App.toast());
		App.type(a, R.id.etLoginPassword, "abc-def");
		App.click(a, R.id.btnLogin);
		assertEquals(a.getString(R.string.STR_PASSWORD_CONSISTS), App.toast());
		// Only once the account exists does the well-formed "654321" reach the server, which
		// refuses it. So the wait below is for the server's failure toast, not a local check.
		Peer.register(mcc(a) + "81200002222", null);
		App.type(a, R.id.etLoginPassword, "654321");
		App.click(a, R.id.btnLogin);
		assertTrue(App.waitFor(() -> a.getString(R.string.STR_LOGIN_FAIL).equals(App.toast()), 10000));
		// After a refused login no other screen starts; the login screen stays on top.
		assertTrue(App.top() == a);
	}

	@Test
	public void aForgottenPasswordIsResetWithTheSmsCodeAndThenLogsIn() {
		// The password is left empty because the account gets a new one below before logging in.
		Activity a = login("13800008888", "");
		App.click(a, R.id.tvForget);
		Activity f = App.follow();
		assertTrue(f instanceof ForgetPassword);
		App.type(f, R.id.etForgetPhone, "13800008888");
		App.click(f, R.id.btnForgetSend);
		App.clickDialog(f.getString(R.string.STR_SEND_VERI_TITLE), R.id.btnPopuOk);
		// The first run of four or more digits in the last text the shadow SmsManager recorded is
		// taken as the verification code.
		Matcher m = Pattern.compile("\\d{4,}").matcher(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertTrue(m.find());
		App.type(f, R.id.etVeri, m.group());
		App.click(f, R.id.btnConfirm);
		App.type(f, R.id.etForgetNew1, "newpw1");
		App.type(f, R.id.etForgetNew2, "newpw1");
		App.click(f, R.id.btnForgetSend2);
		// The reset screen finishes by itself once the server accepts the new password. Only then
		// is the success toast checked.
		assertTrue(App.waitFor(() -> f.isFinishing(), 10000));
		assertEquals(f.getString(R.string.STR_CHANGE_PASSWORD_SUCC), App.toast());
		// The finishing ForgetPassword does not bring the login screen back here, so it is resumed
		// by hand before typing.
		resume(a);
		App.type(a, R.id.etLoginPassword, "newpw1");
		App.click(a, R.id.btnLogin);
		assertTrue(App.waitFor(() -> App.top() instanceof MechatEntry, 15000));
		// The stored number is the screen's prefix plus the local number, the same form used for
		// the account.
		assertEquals(mcc(a) + "13800008888", MeChatApp.mInstance.getUser_2().sNumber);
	}
}
