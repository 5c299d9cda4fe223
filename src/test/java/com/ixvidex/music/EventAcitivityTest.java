package com.ixvidex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.gift.StickerMainActivity;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events and tips: the backend's tips message after a login puts their rows in the chats list. */
@RunWith(RobolectricTestRunner.class)
public class EventAcitivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** Taps adapter row i of the screen's pull-to-refresh list (its loading header is row 0). */
	private static void tap(Activity a, int list, int i) {
		ListView lv = ((PullToRefreshListView) a.findViewById(list)).getRefreshableView();
		lv.performItemClick(lv.getChildAt(i), i + 1, i);
	}

	/** The chats-list row of that name, or null. */
	private static View row(ListView lv, String name) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.tvRecentName);
			if (t != null && t.getText().toString().equals(name))
				return lv.getChildAt(i);
		}
		return null;
	}

	/** Taps the chats-list row of that name once it shows the badge; returns the screen it opens. */
	private static Activity open(String name, String badge) throws Exception {
		ListView lv = App.signUp("13800001111", "Alice").findViewById(R.id.lvHome);
		// The app logs in again when the phone's language changes; the backend answers the login with its tips.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		assertTrue(App.waitFor(() -> row(lv, name) != null
				&& badge.equals(((TextView) row(lv, name).findViewById(R.id.tvUnread)).getText().toString()), 15000));
		App.shot(App.top(), "chats-" + name.replace(' ', '-'));
		lv.performItemClick(row(lv, name), lv.getPositionForView(row(lv, name)), 0);
		return App.follow();
	}

	@Test
	public void eventsListAndTapRunsAction() throws Exception {
		Activity a = open("Music events", "2");
		assertTrue(a instanceof EventAcitivity);
		assertTrue(App.waitFor(() -> App.shows(a, "New stickers") && App.shows(a, "Welcome"), 10000));
		tap(a, R.id.lvEvent, 1);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		tap(a, R.id.lvEvent, 0);
		assertTrue(App.follow() instanceof StickerMainActivity);
	}

	@Test
	public void tipsListAndTapOpensLink() throws Exception {
		Activity a = open("Music", "1");
		assertTrue(a instanceof TipsAcitivity);
		assertTrue(App.waitFor(() -> App.shows(a, "Tip of the day"), 10000));
		tap(a, R.id.lvEvent, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://api.service.example/tips/1", i.getDataString());
	}
}
