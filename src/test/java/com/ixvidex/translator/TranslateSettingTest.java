/*
 * Checks that the translation settings screen stores a language and the auto flag for a friend.
 * Each test signs Tina up, has a Peer named Bob write to her, opens TranslateSetting from the
 * recent row's menu, then reads Bob's FriendInfo back from the app's SystemDB.
 */
package com.ixvidex.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.ixvidex.database.SystemDB;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TranslateSettingTest {
	private Peer bob;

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

	/** Bob writes first; the chat's row menu on the entry opens the translation settings. */
	private TranslateSetting openFromRecentRow() throws Exception {
		Activity entry = App.signUp("13800002215", "Tina");
		bob = Peer.register("13800002216", "Bob");
		// Bob sends to Tina's number as the app itself holds it (getUser_2().sNumber).
		bob.act("send", new JSONObject().put("type", 0).put("content", "hola amiga").put("id", 1)
				.put("receiver", MeChatApp.mInstance.getUser_2().sNumber));
		android.widget.ListView recent = (android.widget.ListView) entry.findViewById(R.id.lvHome);
		// The empty list holds a placeholder row until Bob's arrives; the user scrolls past the
		// header to whatever row stands first.
		assertTrue(App.waitFor(() -> {
			recent.setSelection(1);
			return App.shows(entry, "hola amiga");
		}, 15000));
		App.click(entry, R.id.btnMenuPopu);
		App.click(entry, R.id.btnMenuTran);
		// follow starts the screen the menu asked for and returns the newest activity, which the
		// cast requires to be TranslateSetting.
		return (TranslateSetting) App.follow();
	}

	private static FriendInfo bobInDb() {
		// systemDB is read by reflection from MeChatApp, then searched linearly for Bob's number;
		// null when he is not stored.
		SystemDB db = ReflectionHelpers.getField(MeChatApp.mInstance, "systemDB");
		for (FriendInfo f : db.getFriends())
			if (f.getPhoneNumber().equals("13800002216"))
				return f;
		return null;
	}

	@Test
	public void languageAndAutoAreStoredForTheFriend() throws Exception {
		TranslateSetting t = openFromRecentRow();
		((WheelView) t.findViewById(R.id.wvCountry)).setCurrentItem(3);
		((CheckBox) t.findViewById(R.id.chAuto)).setChecked(true);
		// Wheel item 3 maps to zh-TW, "Chinese Traditional"; with auto checked, the confirm
		// finishes the screen directly.
		App.click(t, R.id.btnConfirmSet);
		assertTrue(t.isFinishing());
		FriendInfo f = bobInDb();
		assertEquals("zh-TW", f.getLangCode());
		assertEquals("Chinese Traditional", f.getLangName());
		assertTrue(f.isAuto());
	}

	@Test
	public void withoutAutoTheDialogAsksAndNoKeepsItOff() throws Exception {
		TranslateSetting t = openFromRecentRow();
		((WheelView) t.findViewById(R.id.wvCountry)).setCurrentItem(2);
		App.click(t, R.id.btnConfirmSet);
		// Without auto, a dialog showing STR_AUTO_TRAS_TIPS appears; its cancel stores item 2's
		// zh-CN with auto left off.
		App.clickDialog(t.getString(R.string.STR_AUTO_TRAS_TIPS), R.id.btnPopuCancel);
		FriendInfo f = bobInDb();
		assertEquals("zh-CN", f.getLangCode());
		assertEquals(false, f.isAuto());
	}
}
