/*
 * Exercises the group-profile screen for channels the user owns. Editing the description from the
 * profile must reach both the backend and the app's channel list. A message arriving in another
 * owned channel must not change which channel is current. The channels are created and followed
 * through backend endpoints via ChannelSettingActivityTest helpers. A registered peer posts the
 * message over its own connection.
 */
package com.ixvidex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.channel.ChannelSettingActivityTest;
import com.ixvidex.channel.ChannelSettingAdpter;
import com.ixvidex.channel.MyChannelActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ModifyPersonActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupMemberListActivityChannelTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void ownerEditsChannelDescriptionFromItsProfile() throws Exception {
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		int id = ChannelSettingActivityTest.ownChannel(MeChatApp.mInstance.getUser_2().iId, "Library");
		Activity my = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_CHANNEL, MyChannelActivity.class);
		// Once Library is listed, its row's channel icon, not the row itself, is tapped to open
		// the profile.
		assertTrue(App.waitFor(() -> App.shows(my, "Library"), 5000));
		((ListView) my.findViewById(R.id.lvChannel)).getChildAt(0).findViewById(R.id.imgvChannel).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof GroupMemberListActivity, 5000));
		Activity p = App.top();
		// The heading "About " plus the channel name shows once the profile has loaded.
		assertTrue(App.waitFor(() -> App.shows(p, "About Library"), 3000));
		App.click(p, R.id.tvDiscription);
		assertTrue(App.waitFor(() -> App.top() instanceof ModifyPersonActivity, 3000));
		Activity m = App.top();
		App.type(m, R.id.etModify, "Books for everyone");
		App.click(m, R.id.btnUpdate);
		assertTrue(App.waitFor(m::isFinishing, 5000));
		// Reads the profile straight from the backend to confirm that the edit reached the server.
		JSONObject ch = new JSONObject(ChannelSettingActivityTest.backend("/imes/channel/profile?epubId=" + id));
		assertEquals("Books for everyone", ch.getString("description"));
		// The app's cached channel entry carries the new description as well.
		assertEquals("Books for everyone", MeChatApp.mInstance.getChannelList(1).get(0).sDescript);
	}

	@Test
	public void openedChannelStaysCurrentWhenAnotherOfMyChannelsGetsAMessage() throws Exception {
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		int uid = MeChatApp.mInstance.getUser_2().iId;
		int library = ChannelSettingActivityTest.ownChannel(uid, "Library");
		int cafe = ChannelSettingActivityTest.ownChannel(uid, "Cafe");
		Activity my = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_CHANNEL, MyChannelActivity.class);
		assertTrue(App.waitFor(() -> App.shows(my, "Library") && App.shows(my, "Cafe"), 5000));
		ListView lv = my.findViewById(R.id.lvChannel);
		// The list order is not fixed, so the row is chosen by item id: row 0 if item 0 is
		// Library, otherwise row 1.
		lv.getChildAt(((ChannelInfo) lv.getAdapter().getItem(0)).iId == library ? 0 : 1).findViewById(R.id.imgvChannel).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof GroupMemberListActivity, 5000));
		Activity p = App.top();
		assertTrue(App.waitFor(() -> App.shows(p, "About Library"), 3000));
		Peer fan = Peer.register("13900003333", "Fan");
		// Fan joins Cafe before sending to it.
		ChannelSettingActivityTest.backend("/imes/channel/join?uid=" + fan.id + "&epubId=" + cafe);
		// The receiver "epub_" plus Cafe's id addresses the channel; an id of 7 would give
		// "epub_7".
		fan.act("send", new JSONObject().put("sender", fan.phone).put("name", "Fan").put("type", 0).put("content", "Open on Sunday?")
				.put("receiver", "epub_" + cafe).put("id", 1).put("time", "2026-01-01 10:00:00"));
		// The message has arrived once the recents hold an entry named "channel_" plus Cafe's id.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getRecentList().stream().anyMatch(r -> r.sNumber.equals("channel_" + cafe)), 5000));
		fan.close();
		// Library, opened before the message, must still be the current channel.
		assertEquals(library, MeChatApp.mInstance.getCurrChannelInfo().iId);
	}
}
