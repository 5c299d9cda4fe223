/*
 * UI tests for a channel's wall screen. Each test calls wall(), which uses the backend helpers of
 * ChannelSettingActivityTest to create a channel holding one photo post. wall() then opens that
 * channel from the "My channels" row and waits until GovermentNextActivity shows the post. The
 * tests then drive liking, the group-chat menu, writing, deleting, commenting, photo preview and a
 * rotated gallery photo. Results are checked against the backend timeline or the activity on top.
 * wall() sets uid and id, which timeline() needs, so it must run first.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AdapterView;
import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.channel.ChannelSettingActivityTest;
import com.ixvidex.channel.ChannelSettingAdpter;
import com.ixvidex.channel.MyChannelActivity;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GovermentNextActivityTest {
	/**
	 * uid is the signed-in user's id and id is the channel created in wall().
	 */
	private int id, uid;

	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** The owner's wall of a new channel holding one post, opened from "My channels". */
	private Activity wall() throws Exception {
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		uid = MeChatApp.mInstance.getUser_2().iId;
		id = ChannelSettingActivityTest.ownChannel(uid, "Harbour");
		// The post is created directly at the backend as a multipart request with a photo part, so
		// it exists before the wall opens.
		ChannelSettingActivityTest.multipart("/imes/wall/post", new String[][] { { "uid", "" + uid }, { "epubId", "" + id },
				{ "text", "Ferry leaves at nine" } }, "photo");
		Activity my = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_CHANNEL, MyChannelActivity.class);
		assertTrue(App.waitFor(() -> App.shows(my, "Harbour"), 15000));
		ListView lv = my.findViewById(R.id.lvChannel);
		// The click goes to the first child of the channel list, which is the new channel once
		// "Harbour" is shown.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Waits up to 20 seconds for both the wall on top and a laid-out post row.
		assertTrue(App.waitFor(() -> App.top() instanceof GovermentNextActivity && post(App.top()) != null, 20000));
		return App.top();
	}

	/** The first post's row on the wall, or null. */
	private static View post(Activity w) {
		ListView lv = ((PullToRefreshListView) w.findViewById(R.id.government_next_lv)).getRefreshableView();
		// Scans only the laid-out children and returns the first one that holds a comment_img
		// view; rows without it are skipped.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getChildAt(i).findViewById(R.id.comment_img) != null)
				return lv.getChildAt(i);
		return null;
	}

	private JSONObject timeline() throws Exception {
		// The backend's JSON timeline for this user and channel.
		return new JSONObject(ChannelSettingActivityTest.backend("/imes/wall/timeline?uid=" + uid + "&epubid=" + id));
	}

	@Test
	public void wallShowsPostsAndLikeReachesBackend() throws Exception {
		Activity w = wall();
		assertTrue(App.shows(w, "Ferry leaves at nine"));
		App.shot(w, "h17-wallpost");
		post(w).findViewById(R.id.like_img).performClick();
		// The like is sent asynchronously, so this polls for 5 seconds; any request or parse error
		// counts as not yet.
		assertTrue(App.waitFor(() -> {
			try {
				return timeline().getJSONArray("timeline").getJSONObject(0).getInt("likes") == 1;
			} catch (Exception e) {
				return false;
			}
		}, 5000));
	}

	@Test
	public void menuButtonOpensOwnersChannelGroupChat() throws Exception {
		Activity w = wall();
		App.click(w, R.id.menu_btn);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 3000));
		// The group chat is found by the channel's group id, which becomes the current friend's
		// phone number with a "grp_" prefix.
		assertEquals(MeChatApp.mInstance.getCurrChannelInfo().sGroupId, MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
		assertTrue(MeChatApp.mInstance.getCurrFriend().getPhoneNumber().startsWith("grp_"));
	}

	@Test
	public void writtenPostReachesWall() throws Exception {
		Activity w = wall();
		App.click(w, R.id.refresh);
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentPostActivity, 3000));
		Activity p = App.top();
		// An empty post only shows the STR_INPUT_STH toast and keeps the screen open; after
		// typing, the post is sent and the screen finishes.
		App.click(p, R.id.post_btn);
		assertEquals(p.getString(R.string.STR_INPUT_STH), App.toast());
		App.type(p, R.id.wall_content_et, "Market on Sunday");
		App.click(p, R.id.post_btn);
		assertTrue(App.waitFor(p::isFinishing, 5000));
		// The check expects the new post at index 0 of the timeline.
		assertEquals("Market on Sunday", timeline().getJSONArray("timeline").getJSONObject(0).getString("text"));
	}

	@Test
	public void ownerDeletesPostByLongPress() throws Exception {
		Activity w = wall();
		ListView lv = ((PullToRefreshListView) w.findViewById(R.id.government_next_lv)).getRefreshableView();
		// The listener is called directly, with position equal to the header count, which is the
		// first data row after the headers.
		lv.getOnItemLongClickListener().onItemLongClick(lv, post(w), lv.getHeaderViewsCount(), 0);
		// The confirm dialog is found by the post's text and accepted with its OK button.
		App.clickDialog("Ferry leaves at nine", R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> {
			try {
				return timeline().getJSONArray("timeline").length() == 0;
			} catch (Exception e) {
				return false;
			}
		}, 5000));
	}

	@Test
	public void postDetailSendsComment() throws Exception {
		Activity w = wall();
		post(w).findViewById(R.id.comment_img).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof GovermentOutlineMomentActivity, 3000));
		Activity d = App.top();
		App.type(d, R.id.etSend, "See you there");
		App.click(d, R.id.btnSend);
		// The post's backend id is needed to look up its comments.
		int msg = timeline().getJSONArray("timeline").getJSONObject(0).getInt("id");
		assertTrue(App.waitFor(() -> {
			try {
				return ChannelSettingActivityTest.backend("/imes/comment/list?msgid=" + msg).contains("See you there");
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		// The comment is listed under the post (the list's rows are not laid out in this layout).
		ListView lv = ((PullToRefreshListView) d.findViewById(R.id.outline_lv)).getRefreshableView();
		assertTrue(App.waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount(), 5000));
	}

	@Test
	public void postPhotoOpensFullScreenAndDownloads() throws Exception {
		Activity w = wall();
		ViewGroup nine = post(w).findViewById(R.id.nineimg);
		// The photo grid fills asynchronously, so it is polled before clicking.
		assertTrue(App.waitFor(() -> nine.getChildCount() > 0, 3000));
		nine.getChildAt(0).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentPreviewActivity, 3000));
		String url = timeline().getJSONArray("timeline").getJSONObject(0).getJSONArray("photos").getString(0);
		// The full-screen preview saves the picture under external storage in
		// imes/.Government/Pic, named by Common.getNameFromeUrl from the photo URL.
		File pic = new File(Environment.getExternalStorageDirectory(), "imes/.Government/Pic/" + Common.getNameFromeUrl(url));
		assertTrue(App.waitFor(pic::exists, 5000));
	}

	/** The device's media store: a picked picture's row gives its file path. */
	public static class Media extends ContentProvider {
		/**
		 * Set by the test before the provider is created and queried.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void galleryPhotoForAPostIsTurnedInTheDegreeStepAndJoinsIt() throws Exception {
		Activity w = wall();
		App.click(w, R.id.refresh);
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentPostActivity, 3000));
		Activity p = App.top();
		File pic = new File(p.getExternalFilesDir(null), "dock.jpg");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			// A 40 by 20 picture, so a quarter turn is visible as swapped width and height.
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Media.path = pic.getPath();
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(Media.class).create(info);
		AdapterView<?> photos = p.findViewById(R.id.photo_select);
		// Clicking the first photo slot opens a popup whose album button starts an ACTION_PICK
		// request.
		photos.getOnItemClickListener().onItemClick(photos, null, 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnFromAlbums).performClick();
		// The picked URI is answered as if chosen from the gallery, and the provider turns it into
		// the file path.
		assertEquals(Intent.ACTION_PICK, App.answer(p, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1"))).getAction());
		Activity d = App.follow();
		assertTrue(d instanceof GovernmentDegreeActivity);
		// The rotate screen receives the file path resolved from the media row.
		assertEquals(pic.getPath(), d.getIntent().getStringExtra("path"));
		App.click(d, R.id.btnRotate);
		App.click(d, R.id.btnConfirm);
		assertTrue(d.isFinishing());
		Intent back = shadowOf(d).getResultIntent();
		assertTrue(App.follow() == p);
		Bitmap turned = BitmapFactory.decodeFile(back.getStringExtra("path"));
		// One rotate turns the 40 by 20 picture so that its height becomes 40.
		assertEquals(40, turned.getHeight());
		// After confirming, the editor's photo list holds two entries.
		assertEquals(2, photos.getAdapter().getCount());
	}
}
