package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.ixvidex.start.App;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MechatEntryTest {
	private Activity entry;

	@Before
	public void setUp() throws Exception {
		App.boot();
		// On a device the app's own task is the running one while it is in front.
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MechatEntry.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(t));
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** Alice signs up; Bob, another user, writes to her; her chats tab shows him. */
	private Peer chatFromBob() throws Exception {
		entry = App.signUp("13800001111", "Alice");
		Peer bob = Peer.register("6213800002222", "Bob");
		bob.act("send", new JSONObject().put("receiver", MeChatApp.mInstance.getUser_2().sNumber).put("id", 1)
				.put("type", 0).put("content", "hi alice"));
		assertTrue(App.waitFor(() -> App.shows(entry, "hi alice"), 10000));
		return bob;
	}

	/** The shown row of the chats list (after the header). */
	private View row() {
		ListView lv = entry.findViewById(R.id.lvHome);
		return lv.getChildAt(1 - lv.getFirstVisiblePosition());
	}

	private static String get(String path) throws Exception {
		try (InputStream in = new URL("http://webapi.chatservice.example" + path).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void incomingChatIsListedAndOpens() throws Exception {
		chatFromBob();
		assertTrue(App.shows(entry, "Bob"));
		ListView lv = entry.findViewById(R.id.lvHome);
		lv.performItemClick(row(), 1, 1);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		assertEquals(MeChatApp.mInstance.getUser_2().sNumber.replace("13800001111", "13800002222"),
				MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
	}

	@Test
	public void avatarOfChatOpensProfile() throws Exception {
		chatFromBob();
		row().findViewById(R.id.imgvRecent).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof PersonInfoActivity, 5000));
		assertEquals("6213800002222", MeChatApp.mInstance.getRequestFriend().getPhoneNumber());
	}

	@Test
	public void rowMenuBlocksAtBackendThenDeletesChat() throws Exception {
		chatFromBob();
		row().findViewById(R.id.btnMenuPopu).performClick();
		App.pump(50);
		row().findViewById(R.id.btnMenuBlock).performClick();
		App.clickDialog(R.id.btnPopuOk);
		int me = MeChatApp.mInstance.getUser_2().iId;
		assertTrue(App.waitFor(() -> {
			try {
				return get("/social/blacklist/get?userid=" + me).contains("6213800002222");
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		assertTrue(App.waitFor(() -> row().findViewById(R.id.imgvRecentBlcok).isShown(), 3000));

		row().findViewById(R.id.btnMenuPopu).performClick();
		App.pump(50);
		row().findViewById(R.id.btnMenuDel).performClick();
		App.clickDialog(R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> !App.shows(entry, "hi alice"), 3000));
		assertEquals(1, MeChatApp.mInstance.getRecentList().size()); // only the spacer row is left
	}
}
