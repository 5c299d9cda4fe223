package com.ixvidex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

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

/** Events and tips: nothing in the code adds their rows to the home list, so they start as Android would. */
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

	@Test
	public void eventsListAndTapRunsAction() {
		App.signUp("13800001111", "Alice");
		Activity a = App.launch(EventAcitivity.class);
		assertTrue(App.waitFor(() -> App.shows(a, "New stickers") && App.shows(a, "Welcome"), 10000));
		tap(a, R.id.lvEvent, 1);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		tap(a, R.id.lvEvent, 0);
		assertTrue(App.follow() instanceof StickerMainActivity);
	}

	@Test
	public void tipsListAndTapOpensLink() {
		App.signUp("13800001111", "Alice");
		Activity a = App.launch(TipsAcitivity.class);
		assertTrue(App.waitFor(() -> App.shows(a, "Tip of the day"), 10000));
		tap(a, R.id.lvEvent, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://api.service.example/tips/1", i.getDataString());
	}
}
