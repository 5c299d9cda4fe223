/*
 * Checks the text-sharing entry point in two cases. With a signed-up user, the shared title and
 * text reach the friend picked from the share list and are pushed to that peer. Without a user,
 * the share screen hands over to registration and keeps a static flag set.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		// bob is only created by the first test, so the null check keeps teardown from failing in
		// the second.
		if (bob != null)
			bob.close();
		App.shutdown();
	}

	/** What another app sends: SEND text/plain, matched by the manifest's filter. */
	private static Intent shareText(String title, String text) {
		Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TITLE, title)
				.putExtra(Intent.EXTRA_TEXT, text).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The component is resolved through the package manager so the test goes through the
		// manifest's intent filter; if nothing matches, resolveActivity returns null and the test
		// stops here.
		i.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).getComponentInfo().getComponentName());
		return i;
	}

	@Test
	public void sharedTextGoesToTheChosenFriend() throws Exception {
		App.signUp("13800002227", "Sam");
		bob = Peer.register("6213800002228", "Bob");
		// Bob's message is what makes him an app user on Sam's side, so the share list has exactly
		// one row once the wait below succeeds.
		bob.act("send", new JSONObject().put("type", 0).put("content", "hi Sam").put("id", 1)
				.put("receiver", MeChatApp.mInstance.getUser_2().sNumber));
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getZippiList() != null && !MeChatApp.mInstance.getZippiList().isEmpty(), 10000));
		Activity share = App.launch(shareText("Link", "Look at this"));
		assertTrue(share instanceof ShareActivity);
		ListView friends = (ListView) share.findViewById(R.id.lvFriend);
		assertEquals(1, friends.getCount());
		friends.performItemClick(null, 0, 0);
		assertTrue(App.waitFor(() -> App.reached.stream().anyMatch(a -> a instanceof ChatActivity), 5000));
		ChatActivity chat = (ChatActivity) App.reached.stream().filter(a -> a instanceof ChatActivity).findFirst().get();
		assertEquals("com.maxitech.entry.share.text", chat.getIntent().getAction());
		assertEquals(bob.phone, MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
		// The pushed content joins title and text with CRLF, so "Link" and "Look at this" arrive
		// as "Link\r\nLook at this".
		assertEquals("Link\r\nLook at this", bob.await("push", 10000).getString("content"));
	}

	@Test
	public void withoutAUserTheShareWaitsForRegistration() {
		// With no user signed up, the first reached screen is the share screen, already finishing,
		// and ShareActivity.isShare stays true while registration is on top.
		assertTrue(App.launch(shareText("Link", "Later")) instanceof RegeditActivity);
		assertTrue(App.reached.get(0) instanceof ShareActivity && App.reached.get(0).isFinishing());
		assertTrue(ShareActivity.isShare);
	}
}
