package com.ixvidex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.start.Contacts;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendProfileTest {
	private Peer bob;
	private Activity entry;

	@Before
	public void setUp() throws Exception {
		App.boot();
		Contacts.install();
		front("com.ixvidex.talk1");
		bob = Peer.register("6281200002222", "Bob");
		bob.act("signature", new JSONObject().put("signature", "At the beach"));
		Contacts.add("Bobby", "+6281200002222");
		entry = App.signUp("81200001111", "Alice");
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** The package of the task in front, as the device's activity manager reports it. */
	static void front(String pkg) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(t));
	}

	/** The friends tab, then the avatar of its first row. */
	private Activity profile() {
		GridView tabs = (GridView) entry.findViewById(R.id.gvBottom);
		tabs.performItemClick(tabs.getChildAt(1), 1, 1);
		ListView list = (ListView) entry.findViewById(R.id.lvFriend);
		App.waitFor(() -> list.getChildCount() > 0, 5000);
		list.getChildAt(0).findViewById(R.id.imgvFriend).performClick();
		App.waitFor(() -> App.top() instanceof PersonInfoActivity, 5000);
		return App.top();
	}

	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void friendProfileShowsStatusThenDialsAndChats() throws Exception {
		Activity p = profile();
		assertTrue(App.shows(p, "Bobby"));
		assertTrue(App.shows(p, "At the beach"));
		App.click(p, R.id.btnAction2);
		Intent dial = shadowOf(p).getNextStartedActivity();
		assertEquals("tel:+6281200002222", dial.getDataString());
		App.click(p, R.id.btnAction1);
		assertEquals(ChatActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertEquals("6281200002222", MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
	}
}
