/*
 * Checks contact sync when a phone-book contact turns out to have an account. The matching contact
 * raises a notification, while a contact without an account only lands in the non-user list.
 * notice reads the text of the first posted notification, or null while none is posted, and the
 * test polls it until it appears.
 */
package com.ixvidex.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.start.Contacts;
import com.ixvidex.start.Peer;
import com.ixvidex.user.PersonInfoFriendTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SynContactTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
		Contacts.install();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	private static String notice() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns on the first notification found; only one is expected here.
		for (Notification n : shadowOf(nm).getAllNotifications())
			return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
		return null;
	}

	@Test
	public void contactWhoUsesTheAppIsAnnounced() throws Exception {
		Contacts.add("Erin", "081200005555");
		App.signUp("81200001111", "Alice");
		PersonInfoFriendTest.front("com.android.launcher");
		Peer.register("6281200004444", "Dave");
		// The contact is added with a local leading 0; the registered number 6281200004444 matches
		// it once 0 is replaced by 62.
		Contacts.add("Dave Phone", "081200004444");
		assertTrue(App.waitFor(() -> notice() != null, 8000));
		// Erin, who has no account, stays a plain contact and is not announced.
		assertEquals("Dave Phone joined Talk.", notice());
		// Both phone-book entries count in the contact list, with or without an account.
		assertEquals(2, MeChatApp.mInstance.getContactList().size());
		// Erin's local 081200005555 shows up normalised to 6281200005555 in the non-user list, the
		// same leading-0 to 62 swap.
		assertEquals("6281200005555", MeChatApp.mInstance.getNotZippiList().get(0).getPhoneNumber());
	}
}
