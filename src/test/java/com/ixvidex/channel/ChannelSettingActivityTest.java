package com.ixvidex.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvidex.mechat.RightMenuAdpter;

import java.io.File;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelSettingActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** Signs up and taps the right menu's "channel settings" row. */
	static Activity openChannelSettings() {
		Activity entry = App.signUp("13800001717", "Owner");
		ListView menu = entry.findViewById(R.id.lvRightMenu);
		RightMenuAdpter a = (RightMenuAdpter) menu.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItemRes(i) == R.drawable.icon_channel_setting)
				menu.performItemClick(null, i, i);
		App.waitFor(() -> App.top() instanceof ChannelSettingActivity, 3000);
		return App.top();
	}

	/** The text of the app's last toast (MeChatApp.show_define_Toast puts it in its own view). */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void rightMenuOpensChannelSettingsRows() throws Exception {
		Activity a = openChannelSettings();
		assertTrue(a instanceof ChannelSettingActivity);
		App.pump(200);
		assertTrue(App.shows(a, a.getString(R.string.STR_MY_CHANNEL)));
		assertTrue(App.shows(a, a.getString(R.string.STR_UNAVAILABEL)));
		App.shot(a, "h17-chset");
	}

	@Test
	public void downloadRowFetchesLiveStreamLibrary() throws Exception {
		Activity a = openChannelSettings();
		App.pump(200);
		ListView lv = a.findViewById(R.id.lvSetting);
		lv.getChildAt(ChannelSettingAdpter.FFMPEG_DOWNLOAD).findViewById(R.id.imgvDownloadSo).performClick();
		File so = new File(a.getDir("lib", 0), "libffmpeg.so");
		assertTrue(App.waitFor(so::exists, 5000));
		App.pump(100);
		assertEquals(a.getString(R.string.STR_DOWNLLOAD_SUCC), toast());
		assertTrue(App.shows(a, a.getString(R.string.STR_AVAILABEL)));
		assertEquals(-1, ChannelSettingAdpter.iDownloadSoId);
	}
}
