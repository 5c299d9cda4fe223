/*
 * Tests the followed-channels screen in two states. When a channel is followed, the screen lists
 * it. When none is followed, the screen shows a join panel whose button returns to the entry
 * screen on its Discover tab. In the first test a second user is registered as the channel's
 * owner. The backend join call then makes the signed-in user a follower before the screen opens,
 * so the screen must pick up the follow when it loads.
 */
package com.ixvidex.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatEntry;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFollowActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void followedChannelsListed() throws Exception {
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		Peer owner = Peer.register("13900002222", "Mayor");
		int id = ChannelSettingActivityTest.ownChannel(owner.id, "Museum");
		// The follow is made directly on the backend, not through the app.
		ChannelSettingActivityTest.backend("/imes/channel/join?uid=" + MeChatApp.mInstance.getUser_2().iId + "&epubId=" + id);
		Activity a = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_FOLLOW, MyFollowActivity.class);
		assertTrue(App.waitFor(() -> App.shows(a, "Museum"), 5000));
		// Closes the owner's peer connection opened by Peer.register.
		owner.close();
	}

	@Test
	public void noFollowsOffersJoinWhichOpensDiscover() throws Exception {
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		Activity a = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_FOLLOW, MyFollowActivity.class);
		// Lets the empty load settle before checking that the join panel is shown.
		App.pump(500);
		assertTrue(a.findViewById(R.id.lyJoinFollow).isShown());
		// App.reached records the activities visited; the first MechatEntry among them is the
		// screen the join button should return to.
		Activity entry = App.reached.stream().filter(e -> e instanceof MechatEntry).findFirst().get();
		App.click(a, R.id.btnJoinChannel);
		// The entry screen the user came from comes back on its Discover tab.
		assertTrue(App.waitFor(() -> App.top() == entry, 3000));
		// The entry's title reads STR_GIF when its Discover tab is selected.
		assertEquals(entry.getString(R.string.STR_GIF), ((TextView) entry.findViewById(R.id.tvTitle)).getText().toString());
	}
}
