/*
 * Starts the SMS compose entry screen with SENDTO smsto: intents resolved through the manifest. It
 * checks how the number in the URI is handled: a valid number becomes a friend whose chat opens,
 * and a number with a forbidden character leaves the entry screen with an error toast.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Only other apps start this screen, with SENDTO smsto: as its manifest filter says. */
@RunWith(RobolectricTestRunner.class)
public class SmsEntryActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	private static void smsto(String uri) {
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
		i.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).getComponentInfo().getComponentName());
		App.launch(i);
	}

	@Test
	public void unknownNumberBecomesAFriendAndItsChatOpens() {
		App.signUp("13800002230", "Ray");
		// The dash is dropped and "62" is put in front of the digits, so "0811-2345" becomes
		// "6208112345", as the assertion below checks.
		smsto("smsto:0811-2345");
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 10000));
		FriendInfo f = MeChatApp.mInstance.getCurrFriend();
		assertEquals("6208112345", f.getPhoneNumber());
		assertTrue(MeChatApp.mInstance.getFriendList().contains(f));
	}

	@Test
	public void aNumberWithForbiddenCharactersIsRefused() {
		App.signUp("13800002231", "Ray");
		// The URI is percent-decoded, so %3A gives "12:34"; the colon is what gets the number
		// refused.
		smsto("smsto:12%3A34");
		// Both checks are needed: the entry must be on top and also be the last screen reached, so
		// no chat was opened after it.
		assertTrue(App.waitFor(() -> App.top() instanceof MechatEntry && App.reached.get(App.reached.size() - 1) instanceof MechatEntry, 10000));
		assertEquals(App.top().getString(R.string.STR_NUMBER_ERROR), App.toast());
	}
}
