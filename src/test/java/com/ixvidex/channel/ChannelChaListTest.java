/*
 * An owner signs up and gets an approved "Cafe" channel. A second peer joins it and sends a
 * message addressed to "epub_" plus the channel id. The owner's home list should show a recent row
 * for "channel_" plus the id, dated today. Opening it shows the channel chat with the message, and
 * tapping the message opens a ChatActivity.
 */
package com.ixvidex.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.RecentInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelChaListTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void subscribersMessageReachesOwnersInbox() throws Exception {
		Activity entry = App.signUp("13800001717", "Owner");
		int id = ChannelSettingActivityTest.ownChannel(MeChatApp.mInstance.getUser_2().iId, "Cafe");
		Peer fan = Peer.register("13900003333", "Fan");
		ChannelSettingActivityTest.backend("/imes/channel/join?uid=" + fan.id + "&epubId=" + id);
		fan.act("send", new JSONObject().put("sender", fan.phone).put("name", "Fan").put("type", 0).put("content", "Open on Sunday?")
				.put("receiver", "epub_" + id).put("id", 1).put("time", "2026-01-01 10:00:00"));
		// The server acknowledges the send with result 1 before the owner's side is checked.
		assertEquals(1, fan.await("send", 5000).getInt("result"));
		ListView home = entry.findViewById(R.id.lvHome);
		assertTrue(App.waitFor(() -> row(home, "channel_" + id) > 0, 5000));
		int pos = row(home, "channel_" + id);
		// Today's date in MM/dd/yyyy, the form the recent row shows for a message from the same
		// day.
		assertEquals(new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date()), ((TextView) home.getAdapter().getView(pos, null, home).findViewById(R.id.tvRecentDate)).getText().toString());
		home.performItemClick(null, pos, pos);
		assertTrue(App.waitFor(() -> App.top() instanceof ChannelChaList, 3000));
		Activity a = App.top();
		// the sender shows by his name once the app has read it, by his number before
		assertTrue(App.waitFor(() -> App.shows(a, "Open on Sunday?") && (App.shows(a, "Fan") || App.shows(a, fan.phone)), 3000));
		ListView lv = a.findViewById(R.id.lvChannelChat);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 3000));
		fan.close();
	}

	/** The list position of the recent conversation with that number, or -1. */
	private static int row(ListView home, String number) {
		// The scan starts at position 1, and only RecentInfo items are compared by number.
		for (int i = 1; i < home.getCount(); i++)
			if (home.getItemAtPosition(i) instanceof RecentInfo && number.equals(((RecentInfo) home.getItemAtPosition(i)).sNumber))
				return i;
		return -1;
	}
}
