/*
 * Drives the tutorial activity under Robolectric after a sign-up and checks that its single text
 * button pages the ViewPager forward, then hands off to MechatEntry. App.boot and App.shutdown
 * bracket each test so that each test starts from a freshly booted App.
 */
package com.ixvidex.tuitorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ixvidex.mechat.MechatEntry;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuitorialActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** Nothing in the app opens the tutorial: it is started as Android would from the manifest. */
	@Test
	public void fourPagesThenTheLastButtonOpensTheEntryScreen() {
		App.signUp("13800001212", "Max");
		Activity t = App.launch(TuitorialActivity.class);
		ViewPager pager = t.findViewById(R.id.vpImage);
		TextView next = t.findViewById(R.id.tvCurrent);
		// Pages 0, 1 and 2 each show the next label. Each click moves the pager on by one, so
		// after three clicks it sits on the fourth page, index 3, where the label changes.
		for (int page = 0; page < 3; page++) {
			assertEquals(page, pager.getCurrentItem());
			assertEquals(t.getString(R.string.STR_NEXT), next.getText().toString());
			App.click(t, R.id.tvCurrent);
		}
		assertEquals(3, pager.getCurrentItem());
		assertEquals(t.getString(R.string.STR_GO_CHAT_NOW), next.getText().toString());
		App.click(t, R.id.tvCurrent);
		assertTrue(t.isFinishing());
		// App.follow returns the activity that the last click started, and the last entry of
		// App.reached confirms that MechatEntry was the most recent activity reached.
		assertTrue(App.follow() instanceof MechatEntry);
		assertTrue(App.reached.get(App.reached.size() - 1) instanceof MechatEntry);
	}
}
