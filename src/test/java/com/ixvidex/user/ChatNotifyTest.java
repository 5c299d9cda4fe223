/*
 * Checks how an incoming chat message is announced, depending on which task the device reports in
 * front. A system notification is expected when another app or no task is in front, and an in-app
 * strip when the app itself is. Each test signs up a user, sets the ActivityManager shadow's task
 * list, and then has a Peer registered as Bob send a message through act. Because delivery is
 * asynchronous, results are polled with App.waitFor. The bob peer and the sent counter are
 * per-test state, and tearDown closes the peer before App.shutdown.
 */
package com.ixvidex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.TextView;

import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatNotifyTest {
	/**
	 * Created lazily by bobWrites on the first message. It stays null when a test never sends,
	 * which is why tearDown checks it.
	 */
	private Peer bob;
	/**
	 * Message id counter. It is pre-incremented, so the first message carries id 1 and the second
	 * id 2.
	 */
	private int sent;

	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		if (bob != null)
			bob.close();
		App.shutdown();
	}

	/** The task the device lists in front. */
	private static void inFront(ComponentName top) {
		// Replaces the whole task list with a single entry, so the app sees exactly one task whose
		// top activity is the given component.
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = top;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(t));
	}

	private void bobWrites(String text) throws Exception {
		if (bob == null)
			bob = Peer.register("6213800002229", "Bob");
		// A type 0 message with a content field, addressed to the sNumber of the user MeChatApp
		// holds after sign-up, so it is meant for the user under test.
		bob.act("send", new JSONObject().put("type", 0).put("content", text).put("id", ++sent)
				.put("receiver", MeChatApp.mInstance.getUser_2().sNumber));
	}

	@Test
	public void inAnotherAppTheMessageIsNotifiedAndTappingItOpensTheChat() throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		App.signUp("13800002225", "Nia");
		inFront(new ComponentName("com.android.launcher", "com.android.launcher.Home"));
		bobWrites("see you at noon");
		// Exactly one notification must appear within 10 seconds.
		assertTrue(App.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("see you at noon", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the content PendingIntent does what tapping the notification would. A
		// ChatActivity must then be reached, with Bob's phone as the current friend.
		n.contentIntent.send();
		assertTrue(App.waitFor(() -> App.reached.stream().anyMatch(a -> a instanceof ChatActivity), 10000));
		assertEquals(bob.phone, MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
	}

	/** With no task listed in front, Bob's message is notified, and his next one reaches the chat the notice opened. */
	@Test
	public void withNoTaskListedTheMessageIsNotifiedAndTheNextReachesTheOpenChat() throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		App.signUp("13800002227", "Nia");
		// An empty task list means no top activity is reported at all.
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.emptyList());
		bobWrites("are you there");
		assertTrue(App.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 10000));
		bobWrites("hello again");
		// The second message must show up in whatever activity is on top, which is the chat the
		// notification opened.
		assertTrue(App.waitFor(() -> App.shows(App.top(), "hello again"), 10000));
	}

	@Test
	public void insideTheAppAStripShowsTheMessage() throws Exception {
		App.signUp("13800002226", "Nia");
		// Reports the app's own top activity as the front task, which is the case where a strip is
		// expected instead of a notification.
		inFront(App.top().getComponentName());
		bobWrites("quick hello");
		// The strip's text view is read through the service's private chatNotify field. The wait
		// below checks that the view is attached to a window and holds the text.
		ChatNotify notify = ReflectionHelpers.getField(App.service(), "chatNotify");
		TextView content = ReflectionHelpers.getField(notify, "tvNotifyContent");
		assertTrue(App.waitFor(() -> content.isAttachedToWindow() && content.getText().toString().contains("quick hello"), 10000));
	}
}
