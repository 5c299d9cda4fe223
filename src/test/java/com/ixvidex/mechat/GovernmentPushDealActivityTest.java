package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixvidex.channel.ChannelSettingActivity;
import com.ixvidex.channel.ChannelSettingActivityTest;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatNotify;

import java.io.File;

import watchme.StreamerService;
import watchme.util.YouTubeApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GovernmentPushDealActivityTest {
	private Peer owner;

	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		if (owner != null)
			owner.close();
		App.shutdown();
	}

	/** The in-app popup of the push; its "View" button. */
	private static View viewButton() {
		ChatNotify notify = ReflectionHelpers.getField(App.service(), "chatNotify");
		View b = ReflectionHelpers.getField(notify, "btnRequestLeft");
		assertTrue(App.waitFor(b::isAttachedToWindow, 10000));
		return b;
	}

	/** Pulls the push screen's list down, which fetches the pushed item again. */
	private static void pull(Activity deal) {
		View lv = deal.findViewById(R.id.outline_lv);
		long t = SystemClock.uptimeMillis();
		int[] ys = { 10, 200, 200 }, acts = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, acts[i], 50, ys[i], 0));
		App.pump(50);
	}

	/** A live stream (the broadcast with that id) posted to the channel's wall by the user with that id. */
	private static void postLive(int uid, int channel, String broadcast) throws Exception {
		ChannelSettingActivityTest.multipart("/imes/wall/post", new String[][] { { "uid", "" + uid }, { "epubId", "" + channel },
				{ "text", "Regatta live" }, { "living_id", broadcast }, { "living_image", "http://img.example/c.png" } });
	}

	/** A follower signed up in the app, the owner's channel, and the owner posting to its wall. */
	private int follow(String title) throws Exception {
		int id = ChannelSettingActivityTest.ownChannel(owner(), title);
		App.signUp("13800009701", "Fan");
		ChannelSettingActivityTest.backend("/imes/channel/join?uid=" + MeChatApp.mInstance.getUser_2().iId + "&epubid=" + id);
		return id;
	}

	private int owner() throws Exception {
		if (owner == null)
			owner = Peer.register("13900009701", "Skipper");
		return owner.id;
	}

	@Test
	public void channelPostPushOpensThePost() throws Exception {
		int id = follow("Harbour");
		ChannelSettingActivityTest.multipart("/imes/wall/post",
				new String[][] { { "uid", "" + owner.id }, { "epubId", "" + id }, { "text", "Ferry times changed" } }, "upload");
		viewButton().performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof GovermentOutlineMomentActivity, 10000));
		Activity post = App.top();
		assertTrue(App.reached.stream().anyMatch(a -> a instanceof GovernmentPushDealActivity && a.isFinishing()));
		assertTrue(App.waitFor(() -> App.shows(post, "Ferry times changed"), 3000));
		// The post shows under the channel's name, with its one photo.
		assertTrue(App.shows(post, "Harbour"));
		assertEquals(1, MeChatApp.mInstance.getCurrChannelInfo().img_list.size());
	}

	@Test
	public void followersLivePushOffersTheLibraryThenOpensTheViewer() throws Exception {
		postLive(owner(), follow("Harbour"), "bc-97");
		viewButton().performClick();
		// Without the live-stream library the push screen offers it.
		String offer = RuntimeEnvironment.getApplication().getString(R.string.STR_DOWNLOAD_SO_TIPS);
		App.dialog(offer);
		Activity deal = App.top();
		assertTrue(deal instanceof GovernmentPushDealActivity);
		// "Download" fetches the library in the channel settings; back, a pull fetches the push again.
		App.clickDialog(offer, R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> App.top() instanceof ChannelSettingActivity, 3000));
		Activity set = App.top();
		assertTrue(App.waitFor(() -> new File(set.getDir("lib", 0), "libffmpeg.so").exists(), 10000));
		App.click(set, R.id.imgvBack);
		assertTrue(App.follow() == deal);
		pull(deal);
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentLivestreamActivity, 10000));
		assertEquals("bc-97", App.top().getIntent().getStringExtra("id"));
	}

	@Test
	public void ownLivePushAsksForTheAccountThenOpensThePublisher() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		StreamerService s = Robolectric.buildService(StreamerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, StreamerService.class),
				new ComponentName(app, StreamerService.class), s.onBind(null));
		App.signUp("13800009702", "Skipper");
		int uid = MeChatApp.mInstance.getUser_2().iId;
		// The owner's broadcast, made on YouTube before it was posted.
		String broadcast = YouTubeApi.createLiveEvent(null, "Regatta", "Harbour").getId();
		postLive(uid, ChannelSettingActivityTest.ownChannel(uid, "Harbour"), broadcast);
		viewButton().performClick();
		// The screen is hosted here, not followed, so that the account chooser it asks the system
		// for (no Google account yet) can be answered as the system would.
		Activity deal = Robolectric.buildActivity(GovernmentPushDealActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		for (int i = 0; i < 200 && shadowOf(app).peekNextStartedActivity() == null; i++)
			App.pump(50);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertTrue(chooser.getComponent().getClassName().contains("Choose"));
		shadowOf(deal).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "skipper@example.com"));
		pull(deal);
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentLivestreamPublisherActivity, 10000));
		assertEquals(broadcast, App.top().getIntent().getStringExtra("broadcastId"));
	}
}
