/*
 * Tests a friend's profile opened from the friends tab: the contact name and status it shows,
 * dialling, chatting, reporting, blocking and unblocking, and renaming in the phone's contacts.
 * setUp runs in order: it moves the clock forward, boots the app, installs Contacts, reports the
 * app's package as the front task, registers a peer with a signature, adds that peer to the
 * address book, and finally signs up. profile drives the entry screen to the first friend's
 * profile and waits until the friend requested there is the registered peer. front, clickPopup and
 * windowView are public static helpers.
 */
package com.ixvidex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.start.Contacts;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PersonInfoFriendTest {
	/**
	 * Registered peer. Its id is what the profile's request must carry.
	 */
	private Peer bob;
	/**
	 * Entry screen returned by sign-up; profile drives its tabs.
	 */
	private Activity entry;

	@Before
	public void setUp() throws Exception {
		// A phone that has been up a while (the profile reloads 5 minutes after boot at the earliest).
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		App.boot();
		Contacts.install();
		front("com.ixvidex.talk1");
		bob = Peer.register("6281200002222", "Bob");
		// The status that the profile must show later.
		bob.act("signature", new JSONObject().put("signature", "At the beach"));
		// Stored with a leading + although the peer registered without it. The dial intent and the
		// contact rename both use this + form.
		Contacts.add("Bobby", "+6281200002222");
		entry = App.signUp("81200001111", "Alice");
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** The package of the task in front, as the device's activity manager reports it. */
	public static void front(String pkg) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		// The activity class is the package plus .Main, so "com.ixvidex.talk1" gives
		// com.ixvidex.talk1.Main.
		t.topActivity = new ComponentName(pkg, pkg + ".Main");
		// Replaces any earlier task list with this single task.
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(t));
	}

	/** The friends tab, then the avatar of its first row. */
	private Activity profile() {
		GridView tabs = (GridView) entry.findViewById(R.id.gvBottom);
		// Position 1 of the bottom grid is the friends tab, and its child view at index 1 is
		// passed as the clicked view.
		tabs.performItemClick(tabs.getChildAt(1), 1, 1);
		ListView list = (ListView) entry.findViewById(R.id.lvFriend);
		assertTrue(App.waitFor(() -> list.getChildCount() > 0, 5000));
		// The first row's avatar image, not the row itself, is what opens the profile.
		list.getChildAt(0).findViewById(R.id.imgvFriend).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof PersonInfoActivity, 5000));
		// The profile comes from the server (GET /social/profile/get) with the user's id.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getRequestFriend().getCustomerID() == bob.id, 5000));
		return App.top();
	}

	@Test
	public void friendProfileShowsStatusThenDialsAndChats() throws Exception {
		Activity p = profile();
		// The profile shows the address-book name Bobby rather than the registered Bob, plus the
		// status set in setUp.
		assertTrue(App.shows(p, "Bobby"));
		assertTrue(App.shows(p, "At the beach"));
		App.click(p, R.id.btnAction2);
		// The second action starts a dial intent whose data is tel: followed by the contact's +
		// number.
		Intent dial = shadowOf(p).getNextStartedActivity();
		assertEquals("tel:+6281200002222", dial.getDataString());
		App.click(p, R.id.btnAction1);
		assertEquals(ChatActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		// The chat's current friend carries the number without the +.
		assertEquals("6281200002222", MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
	}

	/** Clicks a view of the popup window shown last. */
	public static void clickPopup(int id) {
		// Robolectric's latest popup window is the one opened by the caller's preceding click.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		App.pump(20);
	}

	@Test
	public void reportAsksThenSends() throws Exception {
		Activity p = profile();
		App.click(p, R.id.imgvReport);
		App.clickDialog(p.getString(R.string.STR_REPORT_TIPS), R.id.btnPopuCancel);
		// Cancelling sends nothing, so no toast has been shown at all.
		assertEquals(null, ShadowToast.getLatestToast());
		App.click(p, R.id.imgvReport);
		App.clickDialog(p.getString(R.string.STR_REPORT_TIPS), R.id.btnPopuOk);
		assertEquals("Thank you. Your report has been sent.", App.toast());
	}

	@Test
	public void blockThenUnblockFromProfileMenu() throws Exception {
		Activity p = profile();
		App.click(p, R.id.imageMusicMoment);
		clickPopup(R.id.btnListChange);
		App.clickDialog(p.getString(R.string.STR_BLOCK_TIPS), R.id.btnPopuOk);
		// Blocking is asynchronous, and the blocked list must reach exactly one entry.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getBlockedList().size() == 1, 5000));
		App.dialog(p.getString(R.string.STR_BLOCKED_TIPS));
		App.click(p, R.id.btnAction1);
		// While the friend is blocked, the chat button starts no activity.
		assertEquals(null, shadowOf(p).getNextStartedActivity());
		App.click(p, R.id.imageMusicMoment);
		clickPopup(R.id.btnListChange);
		// The same menu item now leads to the unblock dialog.
		App.clickDialog(p.getString(R.string.STR_UNBLOCK_FRIEND), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getBlockedList().isEmpty(), 5000));
		// The unblock toast uses the contact name, not the registered one.
		assertTrue(App.waitFor(() -> "Bobby is unblocked.".equals(App.toast()), 5000));
	}

	@Test
	public void renameInPhoneContacts() throws Exception {
		Activity p = profile();
		App.click(p, R.id.imageMusicMoment);
		clickPopup(R.id.btnListSet);
		App.follow();
		Activity m = App.top();
		assertTrue(m instanceof ModifyContactNameActivity);
		assertTrue(App.shows(m, "Edit"));
		// The rename screen opens showing "Edit", with Confirm disabled.
		assertFalse(m.findViewById(R.id.btnConfirm).isEnabled());
		App.type(m, R.id.etModify, "  ");
		App.click(m, R.id.btnConfirm);
		// Whitespace-only input is refused with a prompt toast.
		assertEquals("Please enter a nickname.", App.toast());
		App.type(m, R.id.etModify, "Bob Smith");
		App.click(m, R.id.btnConfirm);
		// The new name is written to the phone's contacts under the + number.
		assertEquals("Bob Smith", Contacts.name("+6281200002222"));
		assertEquals("Contact name changed.", App.toast());
	}

	/**
	 * Bob is renamed in the phone's address book to a name longer than the field takes; his rename
	 * screen opens with the name cut to the limit and the cursor at its end.
	 */
	@Test
	public void renameOpensALongContactNameCut() throws Exception {
		String name = "Robert Bartholomew Fitzgerald";
		// The name is 29 characters long, four more than the 25 that the field keeps.
		Contacts.rename("+6281200002222", name);
		// Waits until the app's friend list has picked up the renamed contact before the profile
		// is opened.
		assertTrue(App.waitFor(() -> name.equals(MeChatApp.mInstance.getFriendList().get(0).getName()), 5000));
		Activity p = profile();
		App.click(p, R.id.imageMusicMoment);
		clickPopup(R.id.btnListSet);
		App.follow();
		EditText field = (EditText) App.top().findViewById(R.id.etModify);
		// substring(0, 25) gives "Robert Bartholomew Fitzge", and the cursor sits at 25, its end.
		assertEquals(name.substring(0, 25), field.getText().toString());
		assertEquals(25, field.getSelectionStart());
	}

	/** A view of the windows the app added (ChatNotify's strips). */
	public static View windowView(int id) {
		// Scans every view held by the window manager shadow and returns the first match for the
		// id, or null when none contains it.
		ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews())
			if (v.findViewById(id) != null)
				return v.findViewById(id);
		return null;
	}
}
