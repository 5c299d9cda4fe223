package com.ixvidex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatEntry;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Groups, jobs 57–66: Alice's phone book holds Bob and Carol, both app users. */
@RunWith(RobolectricTestRunner.class)
public class GroupsActivityTest {
	static final String ALICE = "6281200001111", BOB = "6281200002222", CAROL = "6281200003333";

	/** The phone's contacts as the device's contacts provider gives them. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(cols == null ? new String[0] : cols);
			if (cols != null && cols.length == 4) {
				c.addRow(new Object[] { "Bob", BOB, 0, 1 });
				c.addRow(new Object[] { "Carol", CAROL, 0, 2 });
			}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private Peer bob, carol;
	private Activity entry;

	@Before
	public void setUp() throws Exception {
		App.boot();
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// A device always has a task in front (ChatNotify reads it): this app's.
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MechatEntry.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(t));
		bob = Peer.register(BOB, "Bob");
		carol = Peer.register(CAROL, "Carol");
		entry = App.signUp(ALICE.substring(2), "Alice");
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getContactList() != null
				&& MeChatApp.mInstance.getContactList().stream().filter(f -> f.isZippiUser()).count() == 2, 15000));
	}

	@After
	public void tearDown() throws Exception {
		bob.closeBlocking();
		carol.closeBlocking();
		App.shutdown();
	}

	/** Ticks the rows of a friend picker, by position. */
	private static void tick(Activity a, int... rows) {
		ListView lv = a.findViewById(R.id.lvFriend);
		for (int i : rows)
			((CheckBox) lv.getAdapter().getView(i, null, lv).findViewById(R.id.checkBox)).performClick();
	}

	private static JSONArray groupsOf(Peer p) throws Exception {
		p.act("mygrouplist", new JSONObject());
		return p.await("mygrouplist", 5000).getJSONArray("data");
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** The popup window shown last (a long-press menu). */
	private static View popup() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		return w.getContentView();
	}

	private static void longPress(ListView lv, int i) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, i);
		App.pump(20);
	}

	/** Job 57: name, pick Bob (the first row), confirm; the group's chat opens. */
	private ChatActivity createGroup(String name) {
		App.click(entry, R.id.recent_img);
		Activity a = App.follow();
		App.type(a, R.id.edtGroupName, name);
		App.click(a, R.id.btnConfirm);
		Activity add = App.follow();
		tick(add, 0);
		App.click(add, R.id.btnComfirm);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 10000));
		return (ChatActivity) App.top();
	}

	/** The group's profile, from the title of its chat, once synced with the server (job 61). */
	private GroupMemberListActivity profile(ChatActivity chat) {
		App.click(chat, R.id.tvTitle);
		assertTrue(App.waitFor(() -> App.top() instanceof GroupMemberListActivity
				&& App.top().findViewById(R.id.btnExitGroup).isEnabled(), 10000));
		return (GroupMemberListActivity) App.top();
	}

	@Test
	public void createdGroupHoldsPickedFriendAndOpensItsChat() throws Exception {
		ChatActivity chat = createGroup("Hiking");
		assertTrue(App.shows(chat, "Hiking"));
		JSONObject g = groupsOf(bob).getJSONObject(0);
		assertEquals("Hiking", g.getString("group_title"));
		assertEquals(2, g.getJSONArray("userlist").length());
		assertEquals(0, groupsOf(carol).length());
	}

	@Test
	public void addMoreMembersOffersOnlyNonMembers() throws Exception {
		GroupMemberListActivity p = profile(createGroup("Hiking"));
		App.click(p, R.id.tvAddMoreMembers);
		Activity add = App.follow();
		assertTrue(add instanceof GroupAddActivity);
		ListView lv = add.findViewById(R.id.lvFriend);
		assertEquals(1, lv.getAdapter().getCount());
		tick(add, 0);
		App.click(add, R.id.btnComfirm);
		assertTrue(App.waitFor(() -> add.isFinishing(), 10000));
		assertEquals("Hiking", groupsOf(carol).getJSONObject(0).getString("group_title"));
	}

	@Test
	public void profileListsAdminsAndMembersAndOpensMemberChat() throws Exception {
		GroupMemberListActivity p = profile(createGroup("Hiking"));
		assertTrue(App.shows(p, "Members (1)"));
		ListView admins = p.findViewById(R.id.lvAdmin), members = p.findViewById(R.id.lvMembers);
		assertEquals(1, admins.getAdapter().getCount());
		assertEquals(1, members.getAdapter().getCount());
		members.performItemClick(null, 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		assertEquals(BOB, MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
	}

	@Test
	public void masterRemovesMember() throws Exception {
		GroupMemberListActivity p = profile(createGroup("Hiking"));
		longPress(p.findViewById(R.id.lvMembers), 0);
		View menu = popup();
		// Bob is no admin: only removal is offered for a plain group.
		assertEquals(View.GONE, menu.findViewById(R.id.flGroupRemoveAdmin).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.flUpgradAdmin).getVisibility());
		menu.findViewById(R.id.btnGroupRemove).performClick();
		App.clickDialog(R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> App.shows(p, "Members (0)"), 10000));
		assertEquals("Group delete member succeeded", toast());
		assertEquals(0, groupsOf(bob).length());
	}

	@Test
	public void soleMasterPicksSuccessorToLeaveThenClearsHistory() throws Exception {
		GroupMemberListActivity p = profile(createGroup("Hiking"));
		App.click(p, R.id.btnExitGroup);
		popup().findViewById(R.id.btnGroupSelectOk).performClick();
		assertEquals("Select new admin", toast());
		App.click(p, R.id.btnExitGroup);
		ListView pick = popup().findViewById(R.id.lvSelectGroup);
		pick.getAdapter().getView(0, null, pick).findViewById(R.id.itembg).performClick();
		popup().findViewById(R.id.btnGroupSelectOk).performClick();
		assertTrue(App.waitFor(() -> "Exit group succeeded".equals(toast()), 10000));
		App.clickDialog(R.id.btnPopuOk);
		assertTrue(p.isFinishing());
		JSONObject g = groupsOf(bob).getJSONObject(0);
		assertEquals(1, g.getJSONArray("userlist").length());
		assertTrue(g.getJSONArray("userlist").getJSONObject(0).getBoolean("master"));
	}
}
