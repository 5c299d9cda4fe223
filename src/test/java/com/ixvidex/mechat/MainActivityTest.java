/*
 * Checks MainActivity's side effects and entry points: the launcher shortcut broadcast, the
 * account-login action that an AccountAuthenticatorResponse answers, and contact rows from the
 * system Contacts app that open the own profile or a chat. The nested Contacts provider stands in
 * for the system one. It serves the single data row that the tapped intent points at, so
 * MainActivity can read the number back. The helpers broadcasts, opened and openRow filter
 * recorded broadcasts, find the last screen of a class, and build the intent a contact-row tap
 * would send.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	private static List<Intent> broadcasts(String action) {
		List<Intent> out = new ArrayList<Intent>();
		// This reads every broadcast the application sent during the test, in order, and keeps
		// those with the exact action.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				out.add(i);
		return out;
	}

	@Test
	public void firstLaunchAddsOneShortcutAndStartsTracking() {
		Application app = RuntimeEnvironment.getApplication();
		App.launch(MainActivity.class);
		List<Intent> s = broadcasts("com.android.launcher.action.INSTALL_SHORTCUT");
		assertEquals(1, s.size());
		// The shortcut carries the app's name and an intent aimed at MainActivity itself, so
		// tapping it relaunches this screen.
		assertEquals(app.getString(R.string.app_name), s.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = s.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
		// Launching a second time must not send another shortcut broadcast; the count stays at 1.
		App.launch(MainActivity.class);
		assertEquals(1, broadcasts("com.android.launcher.action.INSTALL_SHORTCUT").size());
	}

	@Test
	public void loginActionFromSettingsAnswersAndCloses() {
		App.signUp("13800002220", "Lou");
		String[] result = new String[1];
		// The stub records the account name on success, or "code message" on error, in a one-slot
		// array the lambda-like inner class can write to.
		AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) {
				result[0] = value.getString(AccountManager.KEY_ACCOUNT_NAME);
			}

			public void onRequestContinued() {
			}

			public void onError(int code, String message) {
				result[0] = code + " " + message;
			}
		});
		Intent login = new Intent("com.maxitech.zippi.LOGIN").setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("accountAuthenticatorResponse", response);
		App.launch(login);
		// The last screen reached is the one this launch created. It handles the request and
		// finishes at once.
		Activity main = App.reached.get(App.reached.size() - 1);
		assertTrue(main instanceof MainActivity && main.isFinishing());
		String name = main.getString(R.string.app_name);
		// Exactly one account exists, named after the app; the service added it at sign-up.
		Account[] accounts = AccountManager.get(main).getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE);
		assertEquals(1, accounts.length);
		assertEquals(name, accounts[0].name);
		// The service added the account after registration, so this one is refused.
		assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST + " account not added", result[0]);
		assertFalse(App.top() instanceof MainActivity);
	}

	/** The device's Contacts provider: no contacts listed; a data row holds the number in its path. */
	public static class Contacts extends android.content.ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(android.net.Uri uri, String[] cols, String sel, String[] args, String order) {
			// The cursor has the columns the caller asked for. A path ending in digits, such as
			// .../data/6213800002235, gives one row whose first column is that number; any other
			// path gives an empty cursor.
			android.database.MatrixCursor c = new android.database.MatrixCursor(cols);
			if (uri.getLastPathSegment().matches("\\d+"))
				c.addRow(new Object[] { uri.getLastPathSegment() });
			return c;
		}

		public String getType(android.net.Uri uri) {
			// Every URI reports the app's own profile MIME type, the same one openRow puts on its
			// intent, so the row resolves to this app.
			return "vnd.android.cursor.item/vnd.com.maxitech.zippi.profile";
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) {
			return null;
		}

		public int delete(android.net.Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The screen of that class started last (the entry screen starts as well). */
	private static Activity opened(Class<?> cls) {
		// The list is scanned from the end, so when a screen of that class was opened twice the
		// newer one wins. It returns null if none was reached.
		for (int i = App.reached.size() - 1; i >= 0; i--)
			if (cls.isInstance(App.reached.get(i)))
				return App.reached.get(i);
		return null;
	}

	/** Tapping the app's row of a contact in the Contacts app. */
	private static Activity openRow(String number) {
		Intent row = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("content://com.android.contacts/data/" + number),
				"vnd.android.cursor.item/vnd.com.maxitech.zippi.profile");
		// The component comes from the package manager's match for the data and MIME type, so the
		// test opens whatever activity the manifest declares for these rows.
		row.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(row, 0).getComponentInfo().getComponentName());
		return App.launch(row);
	}

	@Test
	public void contactRowsOpenTheOwnProfileOrTheFriendsChat() throws Exception {
		org.robolectric.Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		App.signUp("13800002234", "Rho");
		com.ixvidex.start.Peer bob = com.ixvidex.start.Peer.register("6213800002235", "Bob");
		try {
			// Bob's message is what makes him a friend. Without it, his row would not resolve to a
			// chat.
			bob.act("send", new org.json.JSONObject().put("type", 0).put("content", "hey").put("id", 1)
					.put("receiver", MeChatApp.mInstance.getUser_2().sNumber));
			assertTrue(App.waitFor(() -> MeChatApp.mInstance.getFriendList().size() > 0, 10000));
			openRow(MeChatApp.mInstance.getUser_2().sNumber);
			// A row with the user's own number opens the profile with action 1.
			assertEquals(1, opened(com.ixvidex.user.PersonInfoActivity.class).getIntent().getIntExtra("action", 0));
			openRow("6213800002235");
			assertTrue(opened(ChatActivity.class) != null);
			// A friend's row opens ChatActivity and sets him as the current friend.
			assertEquals("6213800002235", MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
		} finally {
			bob.close();
		}
	}
}
