package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixvidex.start.App;
import com.ixvidex.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		Activity entry = App.signUp("13800001111", "Alice");
		assertTrue(entry instanceof MechatEntry);
		User user = MeChatApp.mInstance.getUser_2();
		assertEquals("Alice", user.sNickname);
		assertTrue(user.iId > 0);
		assertTrue(App.shows(entry, "Alice"));
	}
}
