package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.start.App;
import com.ixvidex.start.Contacts;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.PersonInfoFriendTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestFriendsActivityTest {
	private Peer carol;
	private ListView list;

	/** Carol, a stranger, asks Alice to be friends; Alice opens the requests from the notice. */
	@Before
	public void setUp() throws Exception {
		App.boot();
		Contacts.install();
		PersonInfoFriendTest.front("com.ixvidex.talk1");
		App.signUp("81200001111", "Alice");
		carol = Peer.register("6281200003333", "Carol");
		carol.act("send", new JSONObject().put("sender", carol.phone).put("name", "Carol").put("type", 31).put("content", "")
				.put("receiver", "6281200001111").put("id", carol.id));
		assertTrue(App.waitFor(() -> PersonInfoFriendTest.windowView(R.id.btnRequestLeft) != null, 5000));
		PersonInfoFriendTest.windowView(R.id.btnRequestLeft).performClick();
		// The notice starts the entry screen and the list; the list is on top on a device.
		assertTrue(App.waitFor(() -> requests() != null, 5000));
		list = (ListView) requests().findViewById(R.id.lvFriend);
		// Under the harness the later entry screen covers the list: lay it out as the top window would be.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals("Carol", ((TextView) list.getChildAt(0).findViewById(R.id.tvFriend)).getText().toString());
	}

	private static Activity requests() {
		for (Activity a : App.reached)
			if (a instanceof RequestFriendsActivity && !a.isFinishing())
				return a;
		return null;
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void acceptFromProfileAddsPhoneContact() throws Exception {
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof PersonInfoActivity, 5000));
		Activity p = App.top();
		App.click(p, R.id.btnAction1);
		App.clickDialog(p.getString(R.string.STR_ACCEPT_TIPS), R.id.btnPopuOk);
		assertEquals(32, carol.await("push", 5000).getInt("type"));
		assertEquals("Carol", Contacts.name("+6281200003333"));
		assertTrue(p.isFinishing());
		// the contact sync that the phone-book write sets off keeps her an app user, in the contact and user lists
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getContactList().stream().anyMatch(f -> f.getPhoneNumber().equals(carol.phone)), 5000));
		com.ixvidex.friend.FriendInfo f = MeChatApp.mInstance.FindFriendByNumber(carol.phone);
		assertTrue(f.isZippiUser() && f.getCustomerID() == carol.id);
		assertTrue(MeChatApp.mInstance.getZippiList().contains(f) && MeChatApp.mInstance.getContactList().contains(f));
	}

	@Test
	public void declineFromList() throws Exception {
		list.getChildAt(0).findViewById(R.id.btnDeny).performClick();
		App.clickDialog(list.getContext().getString(R.string.STR_DENY_TIPS), R.id.btnPopuOk);
		assertEquals(33, carol.await("push", 5000).getInt("type"));
		assertEquals(null, Contacts.name("+6281200003333"));
		assertEquals(null, MeChatApp.mInstance.getFriendsByType(2));
	}
}
