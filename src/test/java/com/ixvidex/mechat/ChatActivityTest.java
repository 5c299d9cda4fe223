package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.ListView;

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
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		App.boot();
		runningTasks();
	}

	private static final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();

	/** As on a device, the top task shows the app's screen in front (ChatNotify reads it). */
	private static void runningTasks() {
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** App.waitFor, keeping the top task up to date. */
	private static boolean until(BooleanSupplier cond, long ms) {
		return App.waitFor(() -> {
			if (App.top() != null)
				task.topActivity = App.top().getComponentName();
			return cond.getAsBoolean();
		}, ms);
	}

	private static final String ALICE = "6281200001111", BOB = "6281200002222";

	/** The list position of the conversation with a number, or -1. */
	private static int row(ListView lv, String number) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof RecentInfo && number.equals(((RecentInfo) o).sNumber))
				return i;
		}
		return -1;
	}

	private static JSONObject text(String to, String s) throws Exception {
		return new JSONObject().put("receiver", to).put("type", 0).put("content", s).put("id", 1);
	}

	/** Bob writes first; Alice opens his conversation from the recent list. */
	private ChatActivity openFromRecent() throws Exception {
		Activity entry = App.signUp("81200001111", "Alice");
		bob = Peer.register(BOB, "Bob");
		bob.act("send", text(ALICE, "hi alice"));
		ListView lv = entry.findViewById(R.id.lvHome);
		assertTrue(until(() -> row(lv, BOB) > 0, 10000));
		lv.performItemClick(null, row(lv, BOB), 0);
		assertTrue(until(() -> App.top() instanceof ChatActivity, 5000));
		return (ChatActivity) App.top();
	}

	@Test
	public void typedTextReachesPeerAndReplyShows() throws Exception {
		ChatActivity chat = openFromRecent();
		assertTrue(App.shows(chat, "hi alice"));
		App.type(chat, R.id.etSend, "hello bob");
		App.click(chat, R.id.btnSend);
		JSONObject p = bob.await("push", 10000);
		assertEquals("hello bob", p.getString("content"));
		assertEquals(ALICE, p.getString("sender"));
		bob.act("send", text(ALICE, "reply from bob"));
		assertTrue(until(() -> App.shows(chat, "reply from bob"), 10000));
	}
}
