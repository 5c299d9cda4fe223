/*
 * Covers a channel owner making a live-stream post. The live-stream library is first downloaded
 * from channel settings. Then the stream option is ticked on the post screen and an account is
 * chosen. Posting must store a broadcast id on the backend and close the screen. Back on the wall,
 * the owner's own live post must open the publisher with that same id. setUp registers a streamer
 * service instance so that a bind to it resolves under Robolectric.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.ixvidex.channel.ChannelSettingActivityTest;
import com.ixvidex.channel.ChannelSettingAdpter;
import com.ixvidex.channel.MyChannelActivity;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import java.io.File;

import watchme.StreamerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GovernmentPostActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
		// The system binds the camera streamer service when the publisher asks for it.
		android.app.Application app = RuntimeEnvironment.getApplication();
		// A created service instance is registered, together with its binder, as the answer to any
		// bind for the StreamerService intent.
		StreamerService s = Robolectric.buildService(StreamerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, StreamerService.class),
				new ComponentName(app, StreamerService.class), s.onBind(null));
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void liveStreamPostCreatesEventPostsItAndOpensPublisher() throws Exception {
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		int uid = MeChatApp.mInstance.getUser_2().iId, id = ChannelSettingActivityTest.ownChannel(uid, "Arena");
		// The live-stream library first, from its row.
		App.pump(200);
		((ListView) set.findViewById(R.id.lvSetting)).getChildAt(ChannelSettingAdpter.FFMPEG_DOWNLOAD).findViewById(R.id.imgvDownloadSo)
				.performClick();
		// The download counts as finished once the library file exists in the app's private lib
		// directory.
		assertTrue(App.waitFor(() -> new File(set.getDir("lib", 0), "libffmpeg.so").exists(), 5000));
		Activity my = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_CHANNEL, MyChannelActivity.class);
		assertTrue(App.waitFor(() -> App.shows(my, "Arena"), 10000));
		ListView lv = my.findViewById(R.id.lvChannel);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof GovermentNextActivity, 5000));
		Activity wall = App.top();
		App.click(wall, R.id.refresh);
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentPostActivity, 3000));
		Activity p = App.top();
		// Ticking "live stream" asks for a Google account: the system's account chooser answers with
		// the phone's account.
		shadowOf(AccountManager.get(p)).addAccount(new Account("owner@example.com", "com.google"));
		p.findViewById(R.id.stream_cb).performClick();
		// Delivers to the post screen the result the account chooser would return, naming the
		// account that was just added.
		App.answer(p, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@example.com"));
		App.type(p, R.id.wall_content_et, "Final tonight");
		App.click(p, R.id.post_btn);
		// The live event is made and posted; the screen closes.
		assertTrue(App.waitFor(p::isFinishing, 10000));
		// The success toast is read right after the screen finishes, before any later toast can
		// replace it.
		assertEquals(p.getString(R.string.STR_APPLAY_SUCC), App.toast());
		JSONObject post = new JSONObject(ChannelSettingActivityTest.backend("/imes/wall/timeline?uid=" + uid + "&epubid=" + id))
				.getJSONArray("timeline").getJSONObject(0);
		assertEquals("Final tonight", post.getString("text"));
		// The first timeline entry is the new post. A non-empty broadcast_id under livestreaming
		// shows that the live event was created before the post was sent.
		String broadcast = post.getJSONObject("livestreaming").getString("broadcast_id");
		assertTrue(broadcast.length() > 0);
		// Back on the wall, which reloads and takes the account picked; the owner's own live post opens
		// the publisher.
		assertTrue(App.follow() == wall);
		assertTrue(App.waitFor(() -> ChannelSettingActivityTest.find(wall.getWindow().getDecorView(), R.id.comment_img) != null, 10000));
		ChannelSettingActivityTest.find(wall.getWindow().getDecorView(), R.id.comment_img).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentLivestreamPublisherActivity, 10000));
		// The publisher must receive the posted broadcast id in its broadcastId extra.
		assertEquals(broadcast, App.top().getIntent().getStringExtra("broadcastId"));
	}
}
