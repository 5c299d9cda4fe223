/*
 * Checks that the invite screen lists only those address-book contacts whose number has no
 * account, and that inviting them sends a fixed SMS text. setUp boots the harness and then calls
 * Contacts.install and PersonInfoFriendTest.front before each test.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ixvidex.start.App;
import com.ixvidex.start.Contacts;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoFriendTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
		Contacts.install();
		PersonInfoFriendTest.front("com.ixvidex.talk1");
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void contactsWithoutTheAppAreInvitedBySms() throws Exception {
		// One contact's number belongs to this registered peer and the other contact's number has
		// no account, so only the second should be offered.
		Peer.register("6281200002222", "Bob");
		Contacts.add("Bobby", "+6281200002222");
		Contacts.add("Erin", "081200005555");
		Activity entry = App.signUp("81200001111", "Alice");
		// Waits until the zippi list holds exactly one entry, the matched contact, before the
		// invite screen is opened.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getZippiList().size() == 1, 5000));
		ListView menu = (ListView) entry.findViewById(R.id.lvRightMenu);
		// The first row of the right-hand menu opens the invite screen.
		menu.performItemClick(null, 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof InviteActivity, 5000));
		Activity a = App.top();
		ListView list = (ListView) a.findViewById(R.id.lvFriend);
		// Only Erin, who has no account, is offered; the invite button waits for a choice.
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(a.findViewById(R.id.btnComfirm).isEnabled());
		((CheckBox) a.findViewById(R.id.cbAll)).setChecked(true);
		App.click(a, R.id.btnComfirm);
		App.clickDialog(a.getString(R.string.STR_INVITE_TIP), R.id.btnPopuOk);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// The SMS is sent asynchronously. The destination is compared with contains, so a number
		// with an added prefix still matches.
		assertTrue(App.waitFor(() -> sms.getLastSentTextMessageParams() != null
				&& sms.getLastSentTextMessageParams().getDestinationAddress().contains("81200005555"), 5000));
		assertEquals("Let's chat on Talk! Install the Talk app and add me as a friend.", sms.getLastSentTextMessageParams().getText());
	}
}
