/*
 * Blocks a friend from his profile during setup, then checks that the blocked-friends screen can
 * unblock him one at a time or all at once. Both tests wait until the app's blocked list and the
 * screen's adapter are empty. Each step in setup waits for the screen or state the next step
 * needs, so reordering them breaks it.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.start.App;
import com.ixvidex.start.Contacts;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.PersonInfoFriendTest;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UnblockActivityTest {
	private Activity unblock;
	private ListView list;

	/** Alice blocks her friend Bob from his profile, then opens Manage friends → Blocked friends. */
	@Before
	public void setUp() throws Exception {
		// The system clock is moved ten minutes ahead before the app boots.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		App.boot();
		Contacts.install();
		PersonInfoFriendTest.front("com.ixvidex.talk1");
		Peer.register("6281200002222", "Bob");
		// Bob is saved in the phone book as "Bobby", and the blocked list must show that contact
		// name, not the name he registered with.
		Contacts.add("Bobby", "+6281200002222");
		Activity entry = App.signUp("81200001111", "Alice");
		GridView tabs = (GridView) entry.findViewById(R.id.gvBottom);
		// Bottom tab 1 holds the friends list; tapping a row's avatar opens that friend's profile.
		tabs.performItemClick(tabs.getChildAt(1), 1, 1);
		ListView friends = (ListView) entry.findViewById(R.id.lvFriend);
		assertTrue(App.waitFor(() -> friends.getChildCount() > 0, 5000));
		friends.getChildAt(0).findViewById(R.id.imgvFriend).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof PersonInfoActivity, 5000));
		Activity p = App.top();
		// The profile's customer id has to be loaded before the block menu is used, which is why
		// the test waits for it to be positive.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getRequestFriend().getCustomerID() > 0, 5000));
		// The block action sits in a popup opened from this button, and the confirmation dialog is
		// matched by its block prompt.
		App.click(p, R.id.imageMusicMoment);
		PersonInfoFriendTest.clickPopup(R.id.btnListChange);
		App.clickDialog(p.getString(R.string.STR_BLOCK_TIPS), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getBlockedList().size() == 1, 5000));
		// The profile is finished so the entry's menu row can open the next screen on top.
		p.finish();
		ListView menu = (ListView) entry.findViewById(R.id.lvRightMenu);
		// The manage-friends row is found by its icon, not its position; row 0 of that screen
		// opens the blocked-friends list.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((RightMenuAdpter) menu.getAdapter()).getItemRes(i) == R.drawable.icon_grpchat)
				menu.performItemClick(null, i, i);
		assertTrue(App.waitFor(() -> App.top() instanceof ManageFriendsActivity, 5000));
		ListView rows = (ListView) App.top().findViewById(R.id.lvSetting);
		rows.performItemClick(null, 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof UnblockActivity, 5000));
		unblock = App.top();
		list = (ListView) unblock.findViewById(R.id.lvFriend);
		assertEquals("Bobby", ((FriendInfo) list.getAdapter().getItem(0)).getName());
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void unblockOne() throws Exception {
		list.performItemClick(null, 0, 0);
		// Tapping a row asks for confirmation first; nothing is unblocked until OK is pressed.
		App.clickDialog(unblock.getString(R.string.STR_UNBLOCK_FRIEND), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getBlockedList().isEmpty(), 5000));
		assertTrue(App.waitFor(() -> list.getAdapter().getCount() == 0, 5000));
	}

	@Test
	public void unblockAll() throws Exception {
		App.click(unblock, R.id.btnUnBlockAll);
		App.clickDialog(unblock.getString(R.string.STR_UNLOCK_ALL), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getBlockedList().isEmpty(), 5000));
		// Both the stored blocked list and the adapter must empty, so the screen refreshes after
		// the server-side change.
		assertTrue(App.waitFor(() -> list.getAdapter().getCount() == 0, 5000));
	}
}
