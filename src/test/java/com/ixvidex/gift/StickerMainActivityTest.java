package com.ixvidex.gift;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerMainActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** Opens the discover tab and taps its gift strip item at pos (0 ringtones, 1 stickers, 2 wallpaper, 3 chat background). */
	static void strip(Activity entry, int pos) {
		((AdapterView<?>) entry.findViewById(R.id.gvBottom)).performItemClick(null, 2, 2);
		App.pump(100);
		AdapterView<?> hl = (AdapterView<?>) entry.findViewById(R.id.hlSlide);
		View v = hl.getChildAt(pos);
		hl.performItemClick(v, pos, pos);
		App.follow();
	}

	@Test
	public void storeListsSets() throws Exception {
		Activity entry = App.signUp("13800001111", "Alice");
		strip(entry, 1);
		assertTrue(App.waitFor(() -> App.top() instanceof StickerMainActivity && App.shows(App.top(), "Tiles"), 10000));
	}

	/** A tap on the adapter's row i; the PullToRefresh list counts its loading header as row 0. */
	public static void row(ListView lv, int i) {
		lv.performItemClick(lv.getChildAt(i), i + 1, i);
		App.follow();
	}
}
