package com.ixvidex.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvidex.mechat.RightMenuAdpter;

import java.io.File;
import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
	public static Activity openChannelSettings() {
		Activity entry = App.signUp("13800001717", "Owner");
		ListView menu = entry.findViewById(R.id.lvRightMenu);
		RightMenuAdpter a = (RightMenuAdpter) menu.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItemRes(i) == R.drawable.icon_channel_setting)
				menu.performItemClick(null, i, i);
		assertTrue(App.waitFor(() -> App.top() instanceof ChannelSettingActivity, 3000));
		return App.top();
	}

	/** A request to the stand-in backend as another device of a user would send it; returns the reply. */
	public static String backend(String pathAndQuery) throws Exception {
		java.net.URLConnection c = new java.net.URL("http://webapi.chatservice.example" + pathAndQuery).openConnection();
		try (java.io.InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The user's application for a channel, with an icon and banner, not reviewed yet; returns its id. */
	public static int apply(int uid, String title) throws Exception {
		multipart("/imes/channel/apply", new String[][] { { "uid", "" + uid }, { "title", title }, { "description", "About " + title },
				{ "cateId", "24" }, { "welcome_msg", "Hi" }, { "siteurl", "http://site.example/" } }, "icon", "banner");
		org.json.JSONArray a = new org.json.JSONArray(backend("/imes/channel/myhistory?uid=" + uid));
		return a.getJSONObject(a.length() - 1).getInt("id");
	}

	/** The user's channel, applied for and approved by the operator; returns its id. */
	public static int ownChannel(int uid, String title) throws Exception {
		int id = apply(uid, title);
		Standin.review(id, true, "");
		return id;
	}

	/** A multipart POST to the backend with the text fields and a small PNG under each file field. */
	public static void multipart(String path, String[][] fields, String... files) throws Exception {
		String b = "----h17", form = "";
		for (String[] f : fields)
			form += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n";
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(form.getBytes("UTF-8"));
		byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
		for (String f : files) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f + "\"; filename=\"" + f + ".png\"\r\n\r\n").getBytes("UTF-8"));
			body.write(png);
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + b + "--\r\n").getBytes("UTF-8"));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://webapi.chatservice.example" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.getOutputStream().write(body.toByteArray());
		c.getInputStream().readAllBytes();
	}

	/** Taps a row of the channel settings list and returns the screen it opens. */
	public static Activity row(Activity set, int id, Class<? extends Activity> cls) {
		((ListView) set.findViewById(R.id.lvSetting)).performItemClick(null, id, 0);
		assertTrue(App.waitFor(() -> cls.isInstance(App.top()), 3000));
		return App.top();
	}

	/** The first view with that id under v, or null. */
	public static View find(View v, int id) {
		if (v.getId() == id)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), id);
			if (f != null)
				return f;
		}
		return null;
	}

	/** The text of the app's last toast (MeChatApp.show_define_Toast puts it in its own view). */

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
		assertEquals(a.getString(R.string.STR_DOWNLLOAD_SUCC), App.toast());
		assertTrue(App.shows(a, a.getString(R.string.STR_AVAILABEL)));
		assertEquals(-1, ChannelSettingAdpter.iDownloadSoId);
	}
}
