/*
 * Tests PersonActivity, launched with an explicit Intent, and the ModifyPersonActivity that its
 * nickname and status buttons open. Edits are checked on Standin's usersById record for the
 * signed-up user. The waits allow 20 seconds because the update has to be stored and the editor
 * has to finish before the check passes. A last test checks that leaving the profile does not
 * recycle the shared default avatar bitmap.
 */
package com.ixvidex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Nothing in the app starts PersonActivity; it is started here as Android would start it. */
@RunWith(RobolectricTestRunner.class)
public class PersonActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/**
	 * Signs up as "Old", launches the profile, clicks the given button and returns the editor it
	 * started. The assert fails early if any other screen opened.
	 */
	private static Activity modify(int button) {
		App.signUp("13800002217", "Old");
		Activity p = App.launch(new Intent(RuntimeEnvironment.getApplication(), PersonActivity.class));
		App.click(p, button);
		Activity m = App.follow();
		assertTrue(m instanceof ModifyPersonActivity);
		return m;
	}

	private static String standin(String field) {
		Map<Integer, ?> users = ReflectionHelpers.getStaticField(Standin.class, "usersById");
		// Reads a named private field of the signed-up user's Standin record, keyed by the iId
		// MeChatApp holds.
		return ReflectionHelpers.getField(users.get(MeChatApp.mInstance.getUser_2().iId), field);
	}

	@Test
	public void nicknameGoesToTheServerOverTheSocket() {
		Activity m = modify(R.id.btnChangeNickname);
		App.type(m, R.id.etModify, " Neo ");
		App.click(m, R.id.btnUpdate);
		// " Neo " must be stored trimmed, and the editor must be finishing, before the toast is
		// checked.
		assertTrue(App.waitFor(() -> "Neo".equals(standin("name")) && m.isFinishing(), 20000));
		assertEquals(m.getString(R.string.STR_UPDATE_SUCC), App.toast());
	}

	@Test
	public void emptyNicknameIsRefused() {
		Activity m = modify(R.id.btnChangeNickname);
		App.type(m, R.id.etModify, "  ");
		App.click(m, R.id.btnUpdate);
		// A blank nickname is refused at once: the prompt toast is present right after the click,
		// with no wait, and the local sNickname stays "Old".
		assertEquals(m.getString(R.string.STR_INPUT_NICKNAME), App.toast());
		assertEquals("Old", MeChatApp.mInstance.getUser_2().sNickname);
	}

	@Test
	public void statusGoesToTheServer() {
		Activity m = modify(R.id.btnUpdateState);
		App.type(m, R.id.etModify, "At work");
		App.click(m, R.id.btnUpdate);
		assertTrue(App.waitFor(() -> "At work".equals(standin("signature")) && m.isFinishing(), 20000));
	}

	@Test
	public void leavingTheProfileKeepsTheDefaultAvatar() {
		App.signUp("13800002217", "Old");
		// The default friend bitmap is captured before the profile opens, so the test can tell
		// afterwards whether leaving the profile recycled it.
		Bitmap avatar = MeChatApp.mInstance.getFriendDefaultBg();
		Activity p = App.launch(new Intent(RuntimeEnvironment.getApplication(), PersonActivity.class));
		App.click(p, R.id.imgvBack);
		App.follow();
		assertTrue(p.isDestroyed());
		assertFalse(avatar.isRecycled());
	}
}
