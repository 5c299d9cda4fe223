/*
 * Checks that a follower can go from the follow list to an owner's channel wall, open the viewer
 * for a live post, and send a comment that is stored against that post. The owner is a registered
 * peer. The channel, the live post and the signed-in user's membership are all created directly on
 * the backend before any screen is driven.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.ixvidex.channel.ChannelSettingActivityTest;
import com.ixvidex.channel.ChannelSettingAdpter;
import com.ixvidex.channel.MyFollowActivity;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GovernmentLivestreamActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void followerWatchesOwnersLiveStreamAndComments() throws Exception {
		Peer owner = Peer.register("13900002222", "Mayor");
		int id = ChannelSettingActivityTest.ownChannel(owner.id, "Stadium");
		// The living_id value sent here is the text the viewer screen is later expected to show.
		ChannelSettingActivityTest.multipart("/imes/wall/post", new String[][] { { "uid", "" + owner.id }, { "epubId", "" + id },
				{ "text", "Match live" }, { "living_id", "bc-42" }, { "living_image", "http://img.example/c.png" } });
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		// Joins the channel on the backend for the signed-in user, so the follow list has the
		// channel without any UI step.
		ChannelSettingActivityTest.backend("/imes/channel/join?uid=" + MeChatApp.mInstance.getUser_2().iId + "&epubId=" + id);
		Activity f = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_FOLLOW, MyFollowActivity.class);
		assertTrue(App.waitFor(() -> App.shows(f, "Stadium"), 5000));
		ListView lv = f.findViewById(R.id.lvChannel);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Waits for the wall screen and also for its comment image, since the wall's posts load
		// asynchronously; the 15 s bound covers that load.
		assertTrue(App.waitFor(() -> App.top() instanceof GovermentNextActivity && ChannelSettingActivityTest.find(App.top().getWindow().getDecorView(), R.id.comment_img) != null, 15000));
		ChannelSettingActivityTest.find(App.top().getWindow().getDecorView(), R.id.comment_img).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentLivestreamActivity, 3000));
		Activity live = App.top();
		assertTrue(App.waitFor(() -> App.shows(live, "bc-42"), 3000));
		App.type(live, R.id.etSend, "Goal!");
		App.click(live, R.id.btnSend);
		// Only one post was made, so the first timeline entry is the live post, and its id is the
		// one whose comments are read.
		int post = new JSONObject(ChannelSettingActivityTest.backend("/imes/wall/timeline?uid=" + owner.id + "&epubid=" + id))
				.getJSONArray("timeline").getJSONObject(0).getInt("id");
		// A failing backend call counts as not yet found, so only the 5 s timeout fails the wait.
		assertTrue(App.waitFor(() -> {
			try {
				return ChannelSettingActivityTest.backend("/imes/comment/list?msgid=" + post).contains("Goal!");
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		owner.close();
	}
}
