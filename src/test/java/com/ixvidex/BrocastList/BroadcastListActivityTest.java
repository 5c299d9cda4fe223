/*
 * Drives broadcast lists end to end through the screens. setUp boots the app and serves three
 * contacts through a contacts provider. It registers each contact as a peer, signs up, and waits
 * until all three count as users. It then opens the broadcast list from the right menu. Helpers
 * create a list through the name screen and member picker, then read the stored members back by
 * phone number. The tests cover the two-member minimum, select-all, filtering, opening the chat,
 * deleting, and editing members from the profile.
 */
package com.ixvidex.BrocastList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ixvidex.BrocastList.BroadcastListAdpter.BroadcastInfo;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.RightMenuAdpter;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Broadcast lists, kept on the phone, over Alice's contacts Bob, Carol and Dave. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastListActivityTest {
	/**
	 * Pairs of name then number: even indexes hold names, odd indexes their numbers.
	 */
	static final String[] PEOPLE = { "Bob", "6281200002222", "Carol", "6281200003333", "Dave", "6281200004444" };

	/** The phone's contacts as the device's contacts provider gives them. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
			// A null projection gets an empty cursor with no columns.
			MatrixCursor c = new MatrixCursor(cols == null ? new String[0] : cols);
			// Rows are added only for a four-column projection. Each row is name, number, 0, and i
			// + 1, so the three rows get ids 1, 3 and 5.
			for (int i = 0; cols != null && cols.length == 4 && i < PEOPLE.length; i += 2)
				c.addRow(new Object[] { PEOPLE[i], PEOPLE[i + 1], 0, i + 1 });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private final List<Peer> peers = new ArrayList<Peer>();
	private BroadcastListActivity list;

	@Before
	public void setUp() throws Exception {
		App.boot();
		// Registered under the contacts authority, so the app's contact queries reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// Peer.register takes the number first and the name second.
		for (int i = 0; i < PEOPLE.length; i += 2)
			peers.add(Peer.register(PEOPLE[i + 1], PEOPLE[i]));
		Activity entry = App.signUp("81200001111", "Alice");
		// Waits up to 15000 ms for the contact list to mark all three contacts as users; before
		// that the picker would not list them all.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getContactList() != null
				&& MeChatApp.mInstance.getContactList().stream().filter(f -> f.isZippiUser()).count() == 3, 15000));
		App.click(entry, R.id.menu_btn);
		ListView menu = entry.findViewById(R.id.lvRightMenu);
		// The broadcast row is found by its icon resource, not by its position in the menu.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((RightMenuAdpter) menu.getAdapter()).getItemRes(i) == R.drawable.icon_broadcast)
				menu.performItemClick(null, i, i);
		list = (BroadcastListActivity) App.follow();
	}

	@After
	public void tearDown() throws Exception {
		// Each peer's socket is closed and waited for before the app shuts down.
		for (Peer p : peers)
			p.closeBlocking();
		App.shutdown();
	}

	/** Ticks the rows of the member picker, by position, and confirms. */
	private static void pick(Activity a, int... rows) {
		ListView lv = a.findViewById(R.id.lvFriend);
		for (int i : rows)
			((CheckBox) lv.getAdapter().getView(i, null, lv).findViewById(R.id.checkBox)).performClick();
		App.click(a, R.id.btnComfirm);
	}

	/** The create button of the list, a name, then members. */
	private Activity create(String name) {
		App.click(list, R.id.imgvSingleRight);
		Activity c = App.follow();
		App.type(c, R.id.edtBroadcastName, name);
		App.click(c, R.id.btnConfirm);
		return App.follow();
	}

	/** A list of Bob, Carol (and Dave), then back from its chat to the list. */
	private BroadcastInfo created(int... rows) {
		// Always named "Family", so when it is the only list, get(0) in the return below is this
		// list.
		pick(create("Family"), rows);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		App.click(App.top(), R.id.imgvBack);
		// An identity check: back must return to the same list activity, not a new one.
		assertTrue(App.follow() == list);
		return MeChatApp.mInstance.getBroadcatList().get(0);
	}

	/** Long-presses the row and confirms the dialog that asks (it shows the text with that id). */
	private static void longPressOk(ListView lv, int i, int ask) {
		// The listener is called directly with a null view, the position serving as both position
		// and id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
		App.clickDialog(lv.getContext().getString(ask), R.id.btnPopuOk);
	}

	private static List<String> stored(BroadcastInfo b) {
		List<String> phones = new ArrayList<String>();
		// Phones come out in the order the app stores the members. With rows 0 and 1 this gives
		// the numbers at PEOPLE[1] and PEOPLE[3].
		for (com.ixvidex.friend.FriendInfo f : MeChatApp.mInstance.getBroadcastMemberById(b.iId))
			phones.add(f.getPhoneNumber());
		return phones;
	}

	@Test
	public void createdListNeedsTwoMembersThenOpensItsChat() throws Exception {
		Activity add = create("Family");
		pick(add, 0);
		assertEquals("Select at least two friends for a broadcast list.", App.toast());
		// Row 0 is still ticked from the first pick, so this makes two members and the list is
		// created.
		pick(add, 1);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		assertTrue(App.shows(App.top(), "Family"));
		BroadcastInfo b = MeChatApp.mInstance.getBroadcatList().get(0);
		assertEquals("Family", b.sTitle);
		assertEquals(List.of(PEOPLE[1], PEOPLE[3]), stored(b));
	}

	@Test
	public void selectAllThenUntickingOneKeepsTheOthers() throws Exception {
		Activity add = create("Family");
		App.click(add, R.id.cbAll);
		// Select-all ticks all three, and picking row 0 unticks the first, which leaves the
		// numbers at PEOPLE[3] and PEOPLE[5].
		pick(add, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		assertEquals(List.of(PEOPLE[3], PEOPLE[5]), stored(MeChatApp.mInstance.getBroadcatList().get(0)));
	}

	@Test
	public void listFiltersOpensAndDeletes() throws Exception {
		BroadcastInfo b = created(0, 1);
		ListView lv = list.findViewById(R.id.lvBroadcast);
		App.type(list, R.id.etBroadcast, "xyz");
		assertEquals(0, lv.getAdapter().getCount());
		// "fam" matches "Family" although the case differs, while "xyz" above hides every row.
		App.type(list, R.id.etBroadcast, "fam");
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		// The chat opened from the list uses the list's sId as the current friend's number.
		assertEquals(b.sId, MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
		App.click(App.top(), R.id.imgvBack);
		assertTrue(App.follow() == list);
		longPressOk(lv, 0, R.string.STR_DELETE_BROADCAST_TIPS);
		assertEquals(0, lv.getAdapter().getCount());
		// Once the only list is deleted, getBroadcatList returns null rather than an empty list.
		assertNull(MeChatApp.mInstance.getBroadcatList());
	}

	@Test
	public void profileRemovesKeepingTwoAddsAndDeletes() throws Exception {
		BroadcastInfo b = created(0, 1, 2);
		ListView rows = list.findViewById(R.id.lvBroadcast);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgvAvater).performClick();
		Activity p = App.follow();
		assertTrue(App.shows(p, "3 members"));
		ListView lv = p.findViewById(R.id.lvMembers);
		// Position 2 is the third member, so the first two remain.
		longPressOk(lv, 2, R.string.STR_DELETE_BROADCAST_MEMBER_TIPS);
		assertEquals(List.of(PEOPLE[1], PEOPLE[3]), stored(b));
		assertTrue(App.shows(p, "2 members"));
		// With two members left, a removal is refused and the stored count stays 2.
		longPressOk(lv, 1, R.string.STR_DELETE_BROADCAST_MEMBER_TIPS);
		assertEquals("A broadcast list must keep at least two members.", App.toast());
		assertEquals(2, stored(b).size());
		App.click(p, R.id.tvAddMoreMembers);
		Activity add = App.follow();
		// The add picker lists only the one contact not already in the list.
		assertEquals(1, ((ListView) add.findViewById(R.id.lvFriend)).getAdapter().getCount());
		pick(add, 0);
		assertTrue(add.isFinishing());
		// Confirming finishes the picker and brings the same profile back to the front.
		assertTrue(App.follow() == p);
		assertEquals(3, stored(b).size());
		App.click(p, R.id.btnDelete);
		App.clickDialog(p.getString(R.string.STR_DELETE_BROADCAST_TIPS), R.id.btnPopuOk);
		assertTrue(p.isFinishing());
		assertNull(MeChatApp.mInstance.getBroadcatList());
	}
}
