/*
 * One Robolectric test of the change-password screen. After sign-up, the screen is launched on its
 * own, and fill() types the old password, the new one and its repeat, then presses update. Three
 * refused attempts each leave a toast, an open screen and the MD5 of the sign-up password still
 * stored. The fourth attempt is awaited until the success toast; the screen then finishes and the
 * stored hash matches abc123.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	private static void fill(Activity a, String old, String pass, String again) {
		App.type(a, R.id.etSrcPassword, old);
		App.type(a, R.id.etDesPassword, pass);
		App.type(a, R.id.etDesPasswordAgain, again);
		App.click(a, R.id.btnUpdate);
	}

	/**
	 * Nothing in the app opens this screen: it is started as Android would from the manifest.
	 * A wrong old password, two different new ones or a new one shorter than six characters is refused.
	 */
	@Test
	public void theServerTakesTheNewPasswordOnlyAfterTheOldOneAndTwoEqualNewOnes() {
		App.signUp("13800009999", "Lea");
		Activity a = App.launch(ChangePassword.class);
		// The stored hash checked below shows sign-up leaves 123456 as the password, so 654321 is
		// the wrong old one.
		fill(a, "654321", "abc123", "abc123");
		assertEquals(a.getString(R.string.STR_SRC_DIFFERENT_PASSWORD), App.toast());
		fill(a, "123456", "abc123", "abc124");
		assertEquals(a.getString(R.string.STR_DIFFERENT_PASSWORD), App.toast());
		fill(a, "123456", "a", "a");
		assertEquals(a.getString(R.string.STR_PASSWORD_LIMIT), App.toast());
		assertEquals(Common.EncryptMd5("123456"), MeChatApp.mInstance.getUser_2().sPassword);
		assertFalse(a.isFinishing());
		fill(a, "123456", "abc123", "abc123");
		// Only this attempt is awaited, because its toast comes after the change is accepted
		// rather than at once.
		assertTrue(App.waitFor(() -> a.getString(R.string.STR_CHANGE_PASSWORD_SUCC).equals(App.toast()), 10000));
		assertTrue(a.isFinishing());
		assertEquals(Common.EncryptMd5("abc123"), MeChatApp.mInstance.getUser_2().sPassword);
	}
}
