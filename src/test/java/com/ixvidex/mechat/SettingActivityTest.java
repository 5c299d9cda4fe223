/*
 * Drives the settings screen the way a user reaches it, from the entry's right menu, and checks
 * three of its rows: the update check, the chat background and the group list. Each test signs up
 * a fresh user, opens settings and taps a row by its item id. update() writes the reply the update
 * check will get, so it has to run before that row is tapped.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.ixvidex.gift.CataBgMain;
import com.ixvidex.group.GroupsActivity;
import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** Opens the settings screen from the entry's right menu. */
	private static SettingActivity openSettings() {
		Activity entry = App.signUp("13800002211", "Setter");
		App.click(entry, R.id.menu_btn);
		ListView lv = (ListView) entry.findViewById(R.id.lvRightMenu);
		RightMenuAdpter a = (RightMenuAdpter) lv.getAdapter();
		// The settings row is found by its icon resource, not by position, so a reordered menu
		// still works; if no row matches, App.top() stays on the entry and the cast on return
		// fails.
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItemRes(i) == R.drawable.icon_setting)
				lv.performItemClick(null, i, i);
		App.follow();
		return (SettingActivity) App.top();
	}

	private static void row(SettingActivity s, int id) {
		ListView lv = (ListView) s.findViewById(R.id.lvSetting);
		// The row is matched on the adapter item's id field rather than its index, the same way
		// the menu row is found by icon above.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((SettingAdpter) lv.getAdapter()).getItem(i).id == id)
				lv.performItemClick(null, i, i);
		App.follow();
	}

	/** What the update host answers next. */
	static void update(int ver, String log) throws Exception {
		// The catalog is a static JSONObject read through reflection; put replaces any earlier
		// "update" entry, so each test sets the reply it needs.
		JSONObject cat = ReflectionHelpers.getStaticField(Standin.class, "catalog");
		cat.put("update", new JSONObject().put("versionCode", ver).put("downUrl", "http://update.example/files/tile.png")
				.put("forceUpdate", false).put("changeLog", log));
	}

	@Test
	public void updateCheckAsksTheUpdateHostAndSaysLatest() throws Exception {
		// Version code 1 counts as not newer here, so the check must end in the latest-version
		// toast and offer no download.
		update(1, "Same");
		SettingActivity s = openSettings();
		row(s, SettingAdpter.SETTING_CHECK_UPDATE);
		String latest = s.getString(R.string.STR_LASTEST_VERSION);
		assertTrue(App.waitFor(() -> App.toast().equals(latest), 10000));
	}

	@Test
	public void newerVersionOnServerIsOffered() throws Exception {
		update(7, "Seven is here");
		SettingActivity s = openSettings();
		row(s, SettingAdpter.SETTING_CHECK_UPDATE);
		// The app records the newer version as its ApkInfo; waiting for that keeps the dialog
		// click below from running before the reply has arrived.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getApkInfo() != null, 10000));
		assertEquals(7, MeChatApp.mInstance.getApkInfo().iVer);
		// Accepting downloads the package named by the update host.
		App.clickDialog("Seven is here", R.id.btnPopuOk);
		org.robolectric.shadows.ShadowDownloadManager dm = org.robolectric.Shadows.shadowOf(
				(android.app.DownloadManager) s.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
		assertEquals(1, dm.getRequestCount());
		assertEquals("http://update.example/files/tile.png", org.robolectric.Shadows.shadowOf(dm.getRequest(0)).getUri().toString());
	}

	@Test
	public void rowsOpenBackgroundsAndGroups() {
		SettingActivity s = openSettings();
		row(s, SettingAdpter.SETTING_CHAT_BG);
		assertTrue(App.top() instanceof CataBgMain);
		// Finishing the background screen brings settings back to the top, so App.top() after the
		// next row is the groups screen.
		App.top().finish();
		row(s, SettingAdpter.SETTING_CHAT_GROUP_LIST);
		assertTrue(App.top() instanceof GroupsActivity);
	}
}
