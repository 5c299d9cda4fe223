package com.ixvidex.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.mechat.MeChatApp;

import com.ixvidex.start.App;
import com.ixvidex.stickers.StickerTypeInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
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

	/** Taps the entry screen's gift strip item at pos (0 ringtones, 1 stickers, 2 wallpaper, 3 chat background). */
	static void strip(Activity entry, int pos) {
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

	@Test
	public void setDownloadsUnpacksAndCountsHit() throws Exception {
		Activity entry = App.signUp("13800001111", "Alice");
		strip(entry, 1);
		assertTrue(App.waitFor(() -> App.shows(App.top(), "Tiles"), 10000));
		ListView lv = ((PullToRefreshListView) App.top().findViewById(R.id.lvRingtones)).getRefreshableView();
		row(lv, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof StickerDetailsActivity && App.shows(App.top(), "One plain tile"), 10000));
		Activity d = App.top();
		App.click(d, R.id.gifProgressBar);
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.isDownloadedSticker(1), 10000));
		assertTrue(App.shows(d, d.getString(R.string.STR_DOWNLLOADED)));
		StickerTypeInfo set = MeChatApp.mInstance.getStickerTypeInfos().get(0);
		assertTrue(set.InitStickerVaild());
		assertEquals(1, get("/chat/emotions/detail/1").getInt("hits"));
	}

	/** A catalogue answer of the stand-in, as the app would fetch it. */
	static JSONObject get(String path) throws Exception {
		try (InputStream in = new URL("http://webapi.chatservice.example" + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** A tap on the adapter's row i; the PullToRefresh list counts its loading header as row 0. */
	static void row(ListView lv, int i) {
		lv.performItemClick(lv.getChildAt(i), i + 1, i);
		App.follow();
	}
}
