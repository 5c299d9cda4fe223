package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.ixvidex.entity.DiscoveryPagerInfo;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.start.Contacts;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MatchMainActivityTest {
	@Before
	public void setUp() throws Exception {
		// A new process on a device: the Matchie folder is under this test's storage, not the last one's.
		ReflectionHelpers.setStaticField(MatchFriendInfo.class, "fileDirString", Environment.getExternalStorageDirectory() + "/Zippi/.Match");
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** The first shown view under v whose tag is a discovery item of that action. */
	private static View discovery(View v, int action) {
		// Depth-first in child order. The view itself is checked first, so the first match in that
		// order is returned, or null.
		if (v.getTag() instanceof DiscoveryPagerInfo && ((DiscoveryPagerInfo) v.getTag()).action == action)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = discovery(((ViewGroup) v).getChildAt(i), action);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Alice opens Matchie from the discovery banner and asks Bob, its suggestion, to be friends. */
	private static Activity requestFromMatchie(Peer bob) throws Exception {
		// The server's discovery banner offers Matchie (action 3).
		JSONObject cat = ReflectionHelpers.getStaticField(Standin.class, "catalog");
		// The entry goes into the server catalog before sign-up, so the discovery fetch after
		// login already includes it. Its action 3 is what the search below looks for.
		cat.getJSONObject("discovery").getJSONArray("banner").put(new JSONObject("{id:3,title:Matchie,image:'tile.png',action:{action:3,param:''}}"));
		Activity entry = App.signUp("81200001111", "Alice");
		GridView tabs = (GridView) entry.findViewById(R.id.gvBottom);
		// Child 2 of the bottom bar is the discover tab.
		tabs.performItemClick(tabs.getChildAt(2), 2, 2);
		assertTrue(App.waitFor(() -> discovery(entry.getWindow().getDecorView(), 3) != null, 5000));
		discovery(entry.getWindow().getDecorView(), 3).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof MatchMainActivity, 5000));
		Activity m = App.top();
		// The banner opens the match screen, whose suggestion is Bob; his name must show before
		// his icon is tapped.
		assertTrue(App.waitFor(() -> App.shows(m, "Bob"), 5000));
		m.findViewById(R.id.match_icon_upon).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof PersonInfoActivity, 5000));
		Activity p = App.top();
		assertTrue(App.shows(p, "Add as friend"));
		App.click(p, R.id.btnAction1);
		JSONObject req = bob.await("push", 5000);
		// Type 31 is the request push. The sender is Alice's local number with the 62 prefix:
		// "81200001111" becomes "6281200001111".
		assertEquals(31, req.getInt("type"));
		assertEquals("6281200001111", req.getString("sender"));
		return p;
	}

	@Test
	public void matchieFromDiscoverySendsThenCancelsFriendRequest() throws Exception {
		Peer bob = Peer.register("6281200002222", "Bob");
		Activity p = requestFromMatchie(bob);
		Button add = (Button) p.findViewById(R.id.btnAction1);
		// After sending, the add button stays disabled, so a second request can't be sent from the
		// same screen.
		assertFalse(add.isEnabled());
		// Sent requests: no row of Manage friends opens them, so from the manifest.
		Activity sent = App.launch(new Intent(p, RequestFriendsActivity.class).putExtra("type", 0));
		ListView list = (ListView) sent.findViewById(R.id.lvFriend);
		assertEquals(1, list.getAdapter().getCount());
		// The list is measured and laid out at 480 by 800 by hand, because a ListView makes no
		// child rows until layout and getChildAt(0) would be null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.getChildAt(0).findViewById(R.id.btnCancel).performClick();
		App.clickDialog(list.getContext().getString(R.string.STR_CANCEL_REQUEST_TIPS), R.id.btnPopuOk);
		// Cancelling sends Bob a push of type 34 and removes the only row.
		assertEquals(34, bob.await("push", 5000).getInt("type"));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void acceptedRequestMakesAnAppUserFriend() throws Exception {
		Contacts.install();
		Peer bob = Peer.register("6281200002222", "Bob");
		requestFromMatchie(bob);
		// Type 32 from Bob, carrying his id, is the acceptance of Alice's request.
		bob.act("send", new JSONObject().put("sender", bob.phone).put("name", "Bob").put("type", 32).put("content", "")
				.put("receiver", "6281200001111").put("id", bob.id));
		// Acceptance writes Bob into the device phone book under his number with a plus sign.
		assertTrue(App.waitFor(() -> "Bob".equals(Contacts.name("+6281200002222")), 5000));
		// the contact sync that the phone-book write sets off keeps him an app user, with his id, in every list
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getContactList().stream().anyMatch(f -> f.getPhoneNumber().equals(bob.phone)), 5000));
		// Lets the sync that the phone-book write started finish, so the lists checked below are
		// in their final state.
		App.pump(500);
		FriendInfo f = MeChatApp.mInstance.FindFriendByNumber(bob.phone);
		// The friend found by number must be marked as an app user and carry Bob's server id, not
		// a plain phone contact.
		assertTrue(f.isZippiUser() && f.getCustomerID() == bob.id);
		assertTrue(MeChatApp.mInstance.getZippiList().contains(f) && MeChatApp.mInstance.getContactList().contains(f));
		// in the Contacts tab his row opens a chat, not the SMS invite
		Activity entry = App.reached.stream().filter(e -> e instanceof MechatEntry).findFirst().get();
		GridView tabs = (GridView) entry.findViewById(R.id.gvBottom);
		// Child 1 of the bottom bar is the contacts tab.
		tabs.performItemClick(tabs.getChildAt(1), 1, 1);
		ListView list = (ListView) entry.findViewById(R.id.lvFriend);
		assertTrue(App.waitFor(() -> list.getChildCount() > 0 && App.shows(entry, "Bob"), 5000));
		// Bob is the only contact, so row 0 is his. Tapping it must open a chat.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
	}
}
