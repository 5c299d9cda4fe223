/*
 * Covers group chats end to end, with Alice signed in and Bob and Carol as registered peers. It
 * tests creating a group, adding members, the profile's admin and member lists, removal, leaving,
 * renaming and banner upload. It also tests the group list with its filter, blocking and
 * unblocking, and the profile of a channel. Setup registers a contacts provider that returns Bob
 * and Carol and waits until the app counts both as users. The helpers act on App's activity stack
 * from the shared entry screen: menu opens a right-menu screen, openGroupList and groupList reach
 * the group list, and the two profile overloads reach a group profile from the list or from a chat
 * title. Server state is checked through the peers' own requests (groupsOf, await) or plain GETs
 * (backend).
 */
package com.ixvidex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvidex.channel.ChannelSettingAdpter;
import com.ixvidex.channel.MyChannelActivity;
import com.ixvidex.mechat.AlbumsPreviewActivity;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.RightMenuAdpter;
import com.ixvidex.mechat.SettingAdpter;
import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Groups: Alice's phone book holds Bob and Carol, both app users. */
@RunWith(RobolectricTestRunner.class)
public class GroupsActivityTest {
	/**
	 * Full numbers with the 62 prefix; signUp receives Alice's number with the first two
	 * characters dropped, "81200001111".
	 */
	static final String ALICE = "6281200001111", BOB = "6281200002222", CAROL = "6281200003333";

	/** The phone's contacts as the device's contacts provider gives them. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
			// Builds a cursor over the requested columns; a null projection gives an empty column
			// set.
			MatrixCursor c = new MatrixCursor(cols == null ? new String[0] : cols);
			// Only a four-column projection gets rows, each holding a name, a number and two more
			// values in the order the app asked for; any other query sees an empty cursor.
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

	/**
	 * Peer connections opened in setUp and closed, blocking, in tearDown before the app shuts
	 * down.
	 */
	private Peer bob, carol;
	/**
	 * Alice's entry screen from sign-up; menu, createGroup and the recents test act on it.
	 */
	private Activity entry;

	@Before
	public void setUp() throws Exception {
		App.boot();
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		bob = Peer.register(BOB, "Bob");
		carol = Peer.register(CAROL, "Carol");
		entry = App.signUp(ALICE.substring(2), "Alice");
		// isZippiUser marks contacts that have an account; both must be known before a group can
		// be built from them.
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
		// getView builds a fresh row for each position, so a row can be ticked without being laid
		// out on screen.
		for (int i : rows)
			((CheckBox) lv.getAdapter().getView(i, null, lv).findViewById(R.id.checkBox)).performClick();
	}

	private static JSONArray groupsOf(Peer p) throws Exception {
		// Sends the request and waits up to 5 s for the matching reply, whose "data" array lists
		// the peer's groups.
		p.act("mygrouplist", new JSONObject());
		return p.await("mygrouplist", 5000).getJSONArray("data");
	}

	/** The popup window shown last (a long-press menu). */
	private static View popup() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Fails the test if the last popup has already closed.
		assertTrue(w.isShowing());
		return w.getContentView();
	}

	private static void longPress(ListView lv, int i) {
		// Calls the listener directly with a freshly built row for position i, then pumps briefly
		// so the popup can show.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, i);
		App.pump(20);
	}

	/** Bob's group with Alice (and Carol): Alice finds it in Settings, Group list. */
	private GroupsActivity groupList(boolean aliceAdmin) throws Exception {
		// Bob creates "Climb" with Alice and Carol; the reply's groupid is needed to make Alice an
		// admin.
		bob.act("groupnew", new JSONObject().put("name", "Climb").put("phones", new JSONArray().put(ALICE).put(CAROL)));
		String id = bob.await("groupnew", 5000).getString("groupid");
		if (aliceAdmin)
			bob.act("groupadminadd", new JSONObject().put("groupid", id).put("phones", new JSONArray().put(ALICE)));
		// The group must exist before the list opens, so the list loads it.
		return openGroupList();
	}

	/** Settings, Group list, once its one group shows. */
	private GroupsActivity openGroupList() {
		ListView rows = menu(R.drawable.icon_setting).findViewById(R.id.lvSetting);
		// Finds the row by setting id rather than position, so the menu order does not matter.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((SettingAdpter) rows.getAdapter()).getItem(i).id == SettingAdpter.SETTING_CHAT_GROUP_LIST)
				rows.performItemClick(null, i, i);
		GroupsActivity g = (GroupsActivity) App.follow();
		ListView lv = g.findViewById(R.id.lvFriend);
		// Waits for exactly one group; every caller creates just one.
		assertTrue(App.waitFor(() -> lv.getAdapter().getCount() == 1, 10000));
		return g;
	}

	/** Alice blocks the first group of the list and confirms; its block icon shows. */
	private static void block(GroupsActivity g) {
		ListView lv = g.findViewById(R.id.lvFriend);
		longPress(lv, 0);
		popupItem("Block");
		// Confirms the dialog found by the block tip text.
		App.clickDialog(g.getString(R.string.STR_BLOCK_TIPS), R.id.btnPopuOk);
		// The block icon on a freshly built row shows that the adapter's data changed.
		assertTrue(App.waitFor(() -> lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgvBlock).getVisibility() == View.VISIBLE, 10000));
	}

	/** The profile of the first group of the list, from its icon. */
	private static GroupMemberListActivity profile(GroupsActivity g) {
		ListView lv = g.findViewById(R.id.lvFriend);
		// The icon opens the profile, while a row tap opens the chat, as
		// groupListFiltersAndOpensTheGroupChat checks.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgvFriend).performClick();
		// The exit button becomes enabled once the profile is synced with the server.
		assertTrue(App.waitFor(() -> App.top() instanceof GroupMemberListActivity
				&& App.top().findViewById(R.id.btnExitGroup).isEnabled(), 10000));
		return (GroupMemberListActivity) App.top();
	}

	/** Clicks the item of the quick-action menu shown last that bears the title. */
	private static void popupItem(String title) {
		android.view.ViewGroup items = (android.view.ViewGroup) popup();
		// Menu children are matched by their text, and every item bearing that title is clicked.
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i)).getText().toString().equals(title))
				items.getChildAt(i).performClick();
		App.pump(20);
	}

	/** The row of the entry's right menu with that icon; the screen it opens. */
	private Activity menu(int icon) {
		App.click(entry, R.id.menu_btn);
		ListView menu = entry.findViewById(R.id.lvRightMenu);
		// Matches rows by icon resource so that their order does not matter.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((RightMenuAdpter) menu.getAdapter()).getItemRes(i) == icon)
				menu.performItemClick(null, i, i);
		return App.follow();
	}

	/** A GET to the stand-in backend, as another device would send it. */
	private static String backend(String path) {
		// Requests the same host the app talks to and returns the body as text; I/O errors become
		// unchecked so the call fits inside waitFor lambdas.
		try (java.io.InputStream in = new URL("http://webapi.chatservice.example" + path).openStream()) {
			return new String(in.readAllBytes());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Name, pick Bob (the first row), confirm; the group's chat opens. */
	private ChatActivity createGroup(String name) {
		// recent_img opens the group-naming screen.
		App.click(entry, R.id.recent_img);
		Activity a = App.follow();
		App.type(a, R.id.edtGroupName, name);
		App.click(a, R.id.btnConfirm);
		Activity add = App.follow();
		// Row 0 of the picker is Bob.
		tick(add, 0);
		App.click(add, R.id.btnComfirm);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 10000));
		return (ChatActivity) App.top();
	}

	/** The group's profile, from the title of its chat, once synced with the server. */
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
		// Bob's own list shows the group with two users, him and Alice.
		JSONObject g = groupsOf(bob).getJSONObject(0);
		assertEquals("Hiking", g.getString("group_title"));
		assertEquals(2, g.getJSONArray("userlist").length());
		// Carol was not picked, so she has no group.
		assertEquals(0, groupsOf(carol).length());
	}

	@Test
	public void addMoreMembersOffersOnlyNonMembersAndProfileListsThem() throws Exception {
		GroupMemberListActivity p = profile(createGroup("Hiking"));
		App.click(p, R.id.tvAddMoreMembers);
		Activity add = App.follow();
		assertTrue(add instanceof GroupAddActivity);
		ListView lv = add.findViewById(R.id.lvFriend);
		// Only Carol, the one friend not yet in the group, is offered.
		assertEquals(1, lv.getAdapter().getCount());
		tick(add, 0);
		App.click(add, R.id.btnComfirm);
		assertTrue(App.waitFor(() -> add.isFinishing(), 10000));
		assertEquals("Hiking", groupsOf(carol).getJSONObject(0).getString("group_title"));
		// Back on the profile, the member count rises to 2, Bob and Carol.
		assertTrue(App.waitFor(() -> App.top() == p && App.shows(p, "Members (2)"), 10000));
		assertEquals(2, ((ListView) p.findViewById(R.id.lvMembers)).getAdapter().getCount());
	}

	@Test
	public void profileListsAdminsAndMembersAndOpensMemberChat() throws Exception {
		GroupMemberListActivity p = profile(createGroup("Hiking"));
		// Bob is the one member, while Alice as creator is the one admin.
		assertTrue(App.shows(p, "Members (1)"));
		ListView admins = p.findViewById(R.id.lvAdmin), members = p.findViewById(R.id.lvMembers);
		assertEquals(1, admins.getAdapter().getCount());
		assertEquals(1, members.getAdapter().getCount());
		// Tapping a member opens a one-to-one chat with that member.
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
		// Confirms the removal through the dialog found by its tip text.
		App.clickDialog(p.getString(R.string.STR_ASK_MEMBER), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> App.shows(p, "Members (0)"), 10000));
		assertEquals("Member removed from the group.", App.toast());
		// Bob's list is empty once he is removed.
		assertEquals(0, groupsOf(bob).length());
	}

	@Test
	public void soleMasterPicksSuccessorToLeaveThenClearsHistory() throws Exception {
		GroupMemberListActivity p = profile(createGroup("Hiking"));
		App.click(p, R.id.btnExitGroup);
		// Confirming before choosing a successor is refused with a toast.
		popup().findViewById(R.id.btnGroupSelectOk).performClick();
		assertEquals("Choose a new group admin before you leave.", App.toast());
		App.click(p, R.id.btnExitGroup);
		ListView pick = popup().findViewById(R.id.lvSelectGroup);
		// Picks the only candidate, Bob, as the new admin.
		pick.getAdapter().getView(0, null, pick).findViewById(R.id.itembg).performClick();
		popup().findViewById(R.id.btnGroupSelectOk).performClick();
		assertTrue(App.waitFor(() -> "You left the group.".equals(App.toast()), 10000));
		// After leaving, a prompt offers to delete the group's history; confirming it closes the
		// profile.
		App.clickDialog(p.getString(R.string.STR_DELETE_GROUP_HISTORY_TIPS), R.id.btnPopuOk);
		assertTrue(p.isFinishing());
		JSONObject g = groupsOf(bob).getJSONObject(0);
		// Bob alone remains, and he is now the master.
		assertEquals(1, g.getJSONArray("userlist").length());
		assertTrue(g.getJSONArray("userlist").getJSONObject(0).getBoolean("master"));
	}

	@Test
	public void groupListFiltersAndOpensTheGroupChat() throws Exception {
		GroupsActivity g = groupList(false);
		ListView lv = g.findViewById(R.id.lvFriend);
		// "xyz" matches nothing, while "cli" matches "Climb" regardless of case.
		App.type(g, R.id.etFriend, "xyz");
		assertEquals(0, lv.getAdapter().getCount());
		App.type(g, R.id.etFriend, "cli");
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		assertTrue(App.shows(App.top(), "Climb"));
	}

	@Test
	public void blockedGroupIsRefusedUntilUnblocked() throws Exception {
		GroupsActivity g = groupList(false);
		ListView lv = g.findViewById(R.id.lvFriend);
		block(g);
		// The backend blacklist records the group with a "grp_" prefix.
		String blocked = "/social/blacklist/get?userid=" + MeChatApp.mInstance.getUser_2().iId;
		assertTrue(backend(blocked).contains("grp_"));
		// A tap on a blocked group gives a toast instead of opening the chat.
		lv.performItemClick(null, 0, 0);
		assertEquals("You blocked this chat. Unblock it to continue.", App.toast());
		longPress(lv, 0);
		popupItem("Unblock");
		assertTrue(App.waitFor(() -> !backend(blocked).contains("grp_"), 10000));
	}

	@Test
	public void unblockedGroupChatOpensAgainFromRecents() throws Exception {
		ChatActivity chat = createGroup("Hiking");
		// The current friend's number is the group's address, which Bob later uses as the
		// receiver.
		String grp = MeChatApp.mInstance.getCurrFriend().getPhoneNumber();
		chat.finish();
		App.follow();
		ListView home = entry.findViewById(R.id.lvHome);
		// The group's recents row is at list position 1; subtracting the first visible position
		// gives its child index, which is 1 when the list starts at 0.
		home.getChildAt(1 - home.getFirstVisiblePosition()).findViewById(R.id.btnMenuPopu).performClick();
		App.pump(50);
		home.getChildAt(1 - home.getFirstVisiblePosition()).findViewById(R.id.btnMenuDel).performClick();
		// The chat is deleted from the recents first, so the group can only come back there when a
		// message arrives after the unblock.
		App.clickDialog(entry.getString(R.string.STR_DELETE_GROUP_CHAT), R.id.btnPopuOk);
		GroupsActivity g = openGroupList();
		ListView lv = g.findViewById(R.id.lvFriend);
		block(g);
		// A second dialog with the blocked tip shows after the block and is dismissed with OK.
		App.clickDialog(g.getString(R.string.STR_BLOCKED_TIPS), R.id.btnPopuOk);
		longPress(lv, 0);
		popupItem("Unblock");
		assertTrue(App.waitFor(() -> lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgvBlock).getVisibility() != View.VISIBLE, 10000));
		g.finish();
		// Closes the settings screen under the list too, which leaves the entry on top.
		App.follow().finish();
		App.follow();
		// Bob posts to the group's address.
		bob.act("send", new JSONObject().put("receiver", grp).put("id", 2).put("type", 0).put("content", "see you there"));
		assertTrue(App.waitFor(() -> App.shows(entry, "see you there"), 10000));
		// Position 1 of the recents is the group again.
		home.performItemClick(null, 1, 1);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		assertEquals(grp, MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
	}

	@Test
	public void blockedNoticeIsNotShownAfterLeavingTheGroupList() throws Exception {
		GroupsActivity g = groupList(false);
		block(g);
		// Leaves the list right after blocking.
		App.click(g, R.id.imgvBack);
		App.follow();
		assertTrue(g.isDestroyed());
		// Waits 600 ms; no blocked notice may show for the destroyed screen.
		App.pump(600);
		assertEquals(null, App.shownDialog(g.getString(R.string.STR_BLOCKED_TIPS)));
	}

	@Test
	public void adminRemovesAnotherAdmin() throws Exception {
		GroupMemberListActivity p = profile(groupList(true));
		ListView admins = p.findViewById(R.id.lvAdmin);
		assertEquals(2, admins.getAdapter().getCount());
		// Bob's row is found by phone number because the order of the admins is not fixed.
		int i = BOB.equals(((com.ixvidex.friend.FriendInfo) admins.getAdapter().getItem(0)).getPhoneNumber()) ? 0 : 1;
		longPress(admins, i);
		View menu = popup();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.flGroupRemoveAdmin).getVisibility());
		menu.findViewById(R.id.btnGroupRemoveAdmin).performClick();
		App.clickDialog(menu.getContext().getString(R.string.STR_REMOVE_GROUP_ADMIN_TIPS), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> admins.getAdapter().getCount() == 1, 5000));
		JSONArray users = bob.await("groupadmindel", 5000).getJSONArray("userlist");
		// In Bob's reply only Alice is still master; Bob and Carol are not.
		for (int k = 0; k < users.length(); k++)
			assertEquals(users.getJSONObject(k).getString("phone").equals(ALICE), users.getJSONObject(k).getBoolean("master"));
	}

	@Test
	public void memberLeavesAfterConfirming() throws Exception {
		GroupMemberListActivity p = profile(groupList(false));
		App.click(p, R.id.btnExitGroup);
		App.clickDialog(p.getString(R.string.STR_GROUP_EXIT_TIP), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> "You left the group.".equals(App.toast()), 10000));
		// Alice has left, and Bob and Carol remain.
		assertEquals(2, groupsOf(bob).getJSONObject(0).getJSONArray("userlist").length());
	}

	@Test
	public void masterRenamesGroupButNotToBlank() throws Exception {
		GroupMemberListActivity p = profile(createGroup("Hiking"));
		App.click(p, R.id.tvName);
		Activity m = App.follow();
		// A name made of spaces counts as blank and is refused.
		App.type(m, R.id.etModify, "  ");
		App.click(m, R.id.btnUpdate);
		assertEquals("Please enter a group name.", App.toast());
		App.type(m, R.id.etModify, "Summit");
		App.click(m, R.id.btnUpdate);
		assertTrue(App.waitFor(m::isFinishing, 10000));
		assertTrue(App.follow() == p);
		assertTrue(App.shows(p, "Summit"));
		assertEquals("Summit", groupsOf(bob).getJSONObject(0).getString("group_title"));
	}

	@Test
	public void bannerFromGalleryIsCroppedAndUploaded() throws Exception {
		GroupMemberListActivity p = profile(createGroup("Hiking"));
		File pic = new File(Environment.getExternalStorageDirectory(), "beach.jpg");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			// An 800 x 400 JPEG in external storage for the gallery to return.
			Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		App.click(p, R.id.imageEdit);
		popup().findViewById(R.id.btnFromAlbums).performClick();
		// The gallery answers with the picture; the crop screen follows and its result comes back.
		App.answer(p, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		Activity c = App.follow();
		App.click(c, R.id.btnSave);
		assertTrue(App.follow() == p);
		assertTrue(App.waitFor(() -> "Group banner updated.".equals(App.toast()), 10000));
		// The server's banner field now holds a web address.
		assertTrue(groupsOf(bob).getJSONObject(0).getString("group_banner").startsWith("http"));
	}

	/** Alice's channel (approved by the operator) with an icon, that Bob follows; its group profile. */
	private GroupMemberListActivity channelProfile() throws Exception {
		int uid = MeChatApp.mInstance.getUser_2().iId;
		// Applies for a channel as another device would, with a multipart POST holding one part
		// named icon.
		HttpURLConnection c = (HttpURLConnection) new URL("http://webapi.chatservice.example/imes/channel/apply?uid=" + uid
				+ "&title=Harbour&cateId=24").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
		// The boundary "b" matches the Content-Type header, and "--b--" below ends the body.
		c.getOutputStream().write("--b\r\nContent-Disposition: form-data; name=\"icon\"; filename=\"i.png\"\r\n\r\n".getBytes());
		c.getOutputStream().write(icon.toByteArray());
		c.getOutputStream().write("\r\n--b--\r\n".getBytes());
		// Reading the response is what sends the request.
		c.getInputStream().close();
		// Approves the first application in the history so the channel exists, then opens the
		// MY_CHANNEL row of the channel settings.
		Standin.review(new JSONArray(backend("/imes/channel/myhistory?uid=" + uid)).getJSONObject(0).getInt("id"), true, "");
		((ListView) menu(R.drawable.icon_channel_setting).findViewById(R.id.lvSetting)).performItemClick(null, ChannelSettingAdpter.MY_CHANNEL, 0);
		Activity my = App.follow();
		ListView lv = my.findViewById(R.id.lvChannel);
		assertTrue(App.waitFor(() -> my instanceof MyChannelActivity && lv.getAdapter() != null, 10000));
		// Bob follows the first channel of getChannelList(1).
		backend("/imes/channel/join?uid=" + bob.id + "&epubid=" + MeChatApp.mInstance.getChannelList(1).get(0).iId);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgvChannel).performClick();
		// A single member, Bob, marks the profile as loaded.
		assertTrue(App.waitFor(() -> App.top() instanceof GroupMemberListActivity
				&& ((ListView) App.top().findViewById(R.id.lvMembers)).getAdapter().getCount() == 1, 10000));
		return (GroupMemberListActivity) App.top();
	}

	@Test
	public void channelOwnerMakesFollowerAdmin() throws Exception {
		GroupMemberListActivity p = channelProfile();
		longPress(p.findViewById(R.id.lvMembers), 0);
		View menu = popup();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.flUpgradAdmin).getVisibility());
		menu.findViewById(R.id.btnGroupSetAdmin).performClick();
		App.clickDialog(menu.getContext().getString(R.string.STR_SET_CHANNEL_ADMIN_TIPS), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> ((ListView) p.findViewById(R.id.lvAdmin)).getAdapter().getCount() == 2, 10000));
		JSONArray users = bob.await("groupadminadd", 5000).getJSONArray("userlist");
		// The second user in Bob's reply is now master.
		assertTrue(users.getJSONObject(1).getBoolean("master"));
	}

	@Test
	public void channelIconOpensFullScreen() throws Exception {
		GroupMemberListActivity p = channelProfile();
		App.click(p, R.id.imgvGroupIcon);
		popup().findViewById(R.id.imgvPopu).performClick();
		Activity a = App.follow();
		assertTrue(a instanceof AlbumsPreviewActivity);
		assertTrue(App.shows(a, "Profile image"));
		ImageView img = a.findViewById(R.id.gimPreview);
		// The icon comes from the server, cut to 300 x 300.
		assertTrue(App.waitFor(() -> img.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 300, 10000));
	}
}
