package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvidex.channel.ChannelChaList;
import com.ixvidex.costom.HorizontalListView;
import com.ixvidex.entity.DiscoveryPagerInfo;
import com.ixvidex.gift.RingtonsAcitivity;

import com.ixvidex.group.GroupMemberListActivity;
import com.ixvidex.network.CheckApk;
import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.start.Contacts;
import com.ixvidex.translator.TranslateSetting;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MechatEntryTest {
	/**
	 * Set by each test from its sign-up. The tab and row helpers read it, so it must be assigned
	 * before they are called.
	 */
	private Activity entry;

	@Before
	public void setUp() throws Exception {
		App.boot();
		Contacts.install();
	}

	/** Opens a tab of the bottom bar: 0 chats, 1 contacts, 2 discover. */
	private void tab(int i) {
		GridView g = entry.findViewById(R.id.gvBottom);
		// The bottom bar's item listener is called with a null view. The pump lets the tab switch
		// run before the caller looks up views.
		g.performItemClick(null, i, i);
		App.pump(100);
	}

	/** The shown contact row whose name is the text. */
	private View friend(String name) {
		ListView lv = entry.findViewById(R.id.lvFriend);
		// Only rows currently laid out are searched. A contact scrolled off screen, or a list not
		// yet drawn, gives null.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (((TextView) lv.getChildAt(i).findViewById(R.id.tvFriend)).getText().toString().equals(name))
				return lv.getChildAt(i);
		return null;
	}

	private void tapFriend(String name) {
		ListView lv = entry.findViewById(R.id.lvFriend);
		View v = friend(name);
		lv.performItemClick(v, lv.getPositionForView(v), 0);
		App.pump(50);
	}

	private static boolean blocked(int me, String phone) {
		try {
			// The blacklist is fetched for the user id and the phone is looked for as a substring.
			// Any exception counts as not blocked, so waitFor keeps polling.
			return get("/social/blacklist/get?userid=" + me).contains(phone);
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether a dialog that holds the text is up. */
	private static boolean dialogSays(String text) {
		return App.shownDialog(text) != null;
	}

	/** Clicks the view with that text in the popup window shown last. */
	private static void clickPopup(String text) {
		// The most recent popup is used, so this must run right after the one meant to be clicked
		// appears.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		clickText(w.getContentView(), text);
		App.pump(50);
	}

	private static boolean clickText(View v, String text) {
		// Depth-first: the first TextView with exactly this text is clicked, and its performClick
		// result tells the callers above to stop.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (clickText(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** Alice signs up; Bob, another user, writes to her; her chats tab shows him. */
	private Peer chatFromBob() throws Exception {
		entry = App.signUp("13800001111", "Alice");
		Peer bob = Peer.register("6213800002222", "Bob");
		bob.act("send", new JSONObject().put("receiver", MeChatApp.mInstance.getUser_2().sNumber).put("id", 1)
				.put("type", 0).put("content", "hi alice"));
		// Both the message and Bob's name must show, so the row is complete before a test touches
		// it.
		assertTrue(App.waitFor(() -> App.shows(entry, "hi alice") && App.shows(entry, "Bob"), 10000));
		return bob;
	}

	/** The shown chat row with that name. */
	private View rowOf(String name) {
		ListView lv = entry.findViewById(R.id.lvHome);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.tvRecentName);
			if (t != null && t.getText().toString().equals(name))
				return lv.getChildAt(i);
		}
		return null;
	}

	/** The shown row of the chats list (after the header). */
	private View row() {
		ListView lv = entry.findViewById(R.id.lvHome);
		// Row 1 is the first chat after the header. Its child index is 1 minus the first visible
		// position: 1 when unscrolled, 0 when the header has scrolled off.
		return lv.getChildAt(1 - lv.getFirstVisiblePosition());
	}

	private static String get(String path) throws Exception {
		try (InputStream in = new URL("http://webapi.chatservice.example" + path).openStream()) {
			// The "\A" delimiter makes next() return the whole body as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void incomingChatIsListedAndOpens() throws Exception {
		chatFromBob();
		ListView lv = entry.findViewById(R.id.lvHome);
		lv.performItemClick(row(), 1, 1);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		// Bob's number is Alice's full number with the local part swapped, so it has the same
		// prefix: "6213800001111" becomes "6213800002222".
		assertEquals(MeChatApp.mInstance.getUser_2().sNumber.replace("13800001111", "13800002222"),
				MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
	}

	@Test
	public void avatarOfChatOpensProfile() throws Exception {
		chatFromBob();
		row().findViewById(R.id.imgvRecent).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof PersonInfoActivity, 5000));
		// The avatar opens Bob's profile, so he is the requested friend, not the current one.
		assertEquals("6213800002222", MeChatApp.mInstance.getRequestFriend().getPhoneNumber());
	}

	@Test
	public void rowMenuBlocksAtBackendThenDeletesChat() throws Exception {
		chatFromBob();
		row().findViewById(R.id.btnMenuPopu).performClick();
		App.pump(50);
		// The row menu buttons exist only once the popup is opened, so each tap follows a menu
		// click and a pump.
		row().findViewById(R.id.btnMenuBlock).performClick();
		App.clickDialog(entry.getString(R.string.STR_BLOCK_TIPS), R.id.btnPopuOk);
		int me = MeChatApp.mInstance.getUser_2().iId;
		assertTrue(App.waitFor(() -> blocked(me, "6213800002222"), 5000));
		// The block icon on the row appears only after the server has accepted the block.
		assertTrue(App.waitFor(() -> row().findViewById(R.id.imgvRecentBlcok).isShown(), 3000));

		row().findViewById(R.id.btnMenuPopu).performClick();
		App.pump(50);
		row().findViewById(R.id.btnMenuDel).performClick();
		App.clickDialog(entry.getString(R.string.STR_RECENT_DEL), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> !App.shows(entry, "hi alice"), 3000));
		// Deleting the only chat leaves one entry in the recent list.
		assertEquals(1, MeChatApp.mInstance.getRecentList().size()); // only the spacer row is left
	}

	@Test
	public void contactsTabSearchesJumpsByLetterAndOpensChatWithUser() throws Exception {
		Contacts.add("Bob", "013800002222");
		Contacts.add("Carol", "081200003333");
		Peer.register("6213800002222", "Bob");
		entry = App.signUp("13800001111", "Alice");
		tab(1);
		assertTrue(App.waitFor(() -> friend("Bob") != null && friend("Carol") != null, 5000));
		// "car" matches Carol and not Bob. Clearing the field brings back the full list before the
		// letter bar is used.
		App.type(entry, R.id.etFriend, "car");
		App.pump(50);
		assertTrue(friend("Carol") != null && friend("Bob") == null);
		App.type(entry, R.id.etFriend, "");
		App.pump(50);
		View bar = entry.findViewById(R.id.sbFriend);
		// The bar is split into 27 equal slots, and the touch lands in the middle of slot index 2,
		// expected to be "C". For a height of 540 that gives y = 50.
		float y = bar.getHeight() * 2.5f / 27; // "C"
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("C", ((TextView) entry.findViewById(R.id.tvDlgFriend)).getText().toString());
		// The list of app users must be filled before tapping Bob; otherwise his avatar would not
		// open a profile.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getZippiList() != null && !MeChatApp.mInstance.getZippiList().isEmpty(), 5000));
		friend("Bob").findViewById(R.id.imgvFriend).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof PersonInfoActivity, 5000));
		assertEquals("6213800002222", MeChatApp.mInstance.getRequestFriend().getPhoneNumber());
		// The profile is closed so the contacts list is on top again for the row tap.
		App.top().finish();
		tapFriend("Bob");
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
	}

	@Test
	public void contactNotOnAppGetsSmsInvite() throws Exception {
		Contacts.add("Carol", "081200003333");
		entry = App.signUp("13800001111", "Alice");
		tab(1);
		assertTrue(App.waitFor(() -> friend("Carol") != null, 5000));
		// The last SMS is cleared first, so the check below sees only the invite sent by this tap.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		tapFriend("Carol");
		App.clickDialog(entry.getString(R.string.STR_INVITE_TIP), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 5000));
		// The invite goes to Carol's number exactly as stored in the phone book, without a country
		// prefix.
		assertEquals("081200003333", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void contactLongPressBlocksAtBackend() throws Exception {
		Contacts.add("Bob", "013800002222");
		Peer.register("6213800002222", "Bob");
		entry = App.signUp("13800001111", "Alice");
		tab(1);
		assertTrue(App.waitFor(() -> friend("Bob") != null, 5000));
		ListView lv = entry.findViewById(R.id.lvFriend);
		View v = friend("Bob");
		// The long-click listener is called directly with Bob's position, which opens the popup
		// with the block entry.
		lv.getOnItemLongClickListener().onItemLongClick(lv, v, lv.getPositionForView(v), 0);
		clickPopup(entry.getString(R.string.STR_FORBID));
		App.clickDialog(entry.getString(R.string.STR_BLOCK_TIPS), R.id.btnPopuOk);
		int me = MeChatApp.mInstance.getUser_2().iId;
		assertTrue(App.waitFor(() -> blocked(me, "6213800002222"), 5000));
	}

	@Test
	public void refreshFindsContactWhoJoinedLater() throws Exception {
		Contacts.add("Bob", "013800002222");
		entry = App.signUp("13800001111", "Alice");
		tab(1);
		assertTrue(App.waitFor(() -> friend("Bob") != null, 5000));
		App.pump(500);
		// Before Bob registers, the sync finds no app users, so the list is null or empty.
		assertTrue(MeChatApp.mInstance.getZippiList() == null || MeChatApp.mInstance.getZippiList().isEmpty());
		Peer.register("6213800002222", "Bob");
		// Refresh runs the sync again, which now finds Bob.
		App.click(entry, R.id.refresh);
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getZippiList() != null && !MeChatApp.mInstance.getZippiList().isEmpty(), 5000));
		assertEquals("6213800002222", MeChatApp.mInstance.getZippiList().get(0).getPhoneNumber());
	}

	@Test
	public void addedPhoneContactNotOnAppIsInvitedBySms() throws Exception {
		Contacts.add("Bob", "013800002222");
		entry = App.signUp("13800001111", "Alice");
		tab(1);
		App.click(entry, R.id.imgvBack);
		// The add button only starts the system insert screen. Dave is written to the phone book
		// as if saved there, then RESULT_OK is delivered.
		assertEquals(Intent.ACTION_INSERT, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getAction());
		App.pump(100);
		Contacts.add("Dave", "081200004444"); // saved on the system's new-contact screen
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		App.answer(entry, Activity.RESULT_OK, null);
		assertTrue(App.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 5000));
		// The new contact is not an app user, so returning from the insert screen sends him an SMS
		// invite.
		assertEquals("081200004444", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void startChatHelperLeadsToContacts() throws Exception {
		entry = App.signUp("13800001111", "Alice");
		assertTrue(entry.findViewById(R.id.bt_startChat).isShown());
		App.click(entry, R.id.bt_startChat);
		PopupWindow chat = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The albums button in the start-chat popup switches to the contacts tab and opens a
		// prompt popup. That popup is fetched separately below.
		chat.getContentView().findViewById(R.id.btnFromAlbums).performClick();
		App.pump(50);
		assertFalse(chat.isShowing());
		assertTrue(entry.findViewById(R.id.lyFriend).isShown());
		assertTrue(App.shows(entry, entry.getString(R.string.STR_FRIENDS)));
		PopupWindow prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(prompt.isShowing());
		prompt.getContentView().findViewById(R.id.close_prompt).performClick();
		assertFalse(prompt.isShowing());
	}

	@Test
	public void discoverTabFetchesBannersAndOpensChannelCategory() throws Exception {
		entry = App.signUp("13800001111", "Alice");
		tab(2);
		// The discover tab saves the fetched banner JSON to a file. Its existence shows the fetch
		// finished before the grid is tapped.
		assertTrue(App.waitFor(() -> new java.io.File(DiscoveryPagerInfo.fileDirString, DiscoveryPagerInfo.jsonFileName).exists(), 5000));
		assertTrue(App.shows(entry, entry.getString(R.string.STR_E_GOVERNMENT)));
		GridView grid = entry.findViewById(R.id.banner_grid);
		grid.getChildAt(0).findViewById(R.id.banner_img).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentAcitivity, 5000));
		// The first banner opens the government screen with the category name as its "param"
		// extra.
		assertEquals(entry.getString(R.string.STR_E_GOVERNMENT), App.top().getIntent().getStringExtra("param"));
	}

	@Test
	public void giftStripOpensRingtones() throws Exception {
		entry = App.signUp("13800001111", "Alice");
		tab(2);
		HorizontalListView strip = entry.findViewById(R.id.hlSlide);
		// The strip's item listener is called directly for item 0, which opens the ringtone
		// screen.
		strip.getOnItemClickListener().onItemClick(strip, strip.getChildAt(0), 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof RingtonsAcitivity, 5000));
	}

	@Test
	public void sideMenuShowsVersionAndOpensRows() throws Exception {
		entry = App.signUp("13800001111", "Alice");
		App.click(entry, R.id.imgvRecentMenu);
		// "1.0" is the version the side menu is expected to show.
		assertTrue(App.shows(entry, "1.0"));
		ListView rows = entry.findViewById(R.id.lvRightMenu);
		// Rows 0 to 5 of the side menu, in order, with the screen each must open. Each is finished
		// before the next tap, so App.top is the new one.
		Class<?>[] opens = { InviteActivity.class, ManageFriendsActivity.class, com.ixvidex.channel.ChannelSettingActivity.class,
				SettingActivity.class, SupportActivity.class, com.ixvidex.BrocastList.BroadcastListActivity.class };
		for (int i = 0; i < opens.length; i++) {
			rows.performItemClick(rows.getChildAt(i), i, i);
			Class<?> c = opens[i];
			assertTrue(c.getSimpleName(), App.waitFor(() -> c.isInstance(App.top()), 5000));
			App.top().finish();
		}
		App.click(entry, R.id.llRightMenuTitle);
		assertTrue(App.waitFor(() -> App.top() instanceof PersonInfoActivity, 5000));
		// The menu title opens the own profile, with action 1 as in the contact-row case.
		assertEquals(1, App.top().getIntent().getIntExtra("action", -1));
	}

	@Test
	public void groupChatAvatarOpensMembersAndDeleteWarns() throws Exception {
		entry = App.signUp("13800001111", "Alice");
		Peer bob = Peer.register("6213800002222", "Bob");
		bob.act("groupnew", new JSONObject().put("name", "Team").put("phones", new org.json.JSONArray().put(MeChatApp.mInstance.getUser_2().sNumber)));
		// The server's answer to groupnew carries the new group's id. Bob then writes to that id,
		// which makes the group chat appear.
		String group = bob.await("groupnew", 5000).getString("groupid");
		bob.act("send", new JSONObject().put("receiver", group).put("id", 2).put("type", 0).put("content", "hi team"));
		assertTrue(App.waitFor(() -> App.shows(entry, "hi team"), 10000));
		row().findViewById(R.id.btnMenuPopu).performClick();
		App.pump(50);
		row().findViewById(R.id.btnMenuDel).performClick();
		// Cancelling the group-delete warning keeps the row, so its avatar can still be tapped.
		App.clickDialog(entry.getString(R.string.STR_DELETE_GROUP_CHAT), R.id.btnPopuCancel);
		row().findViewById(R.id.imgvRecent).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof GroupMemberListActivity, 5000));
		// A group avatar opens the member list and sets the group id as the current friend.
		assertEquals(group, MeChatApp.mInstance.getCurrFriend().getPhoneNumber());
	}

	@Test
	public void blockedChatOnlyWarnsUntilUnblockedAndMenuOpensTranslation() throws Exception {
		chatFromBob();
		int me = MeChatApp.mInstance.getUser_2().iId;
		row().findViewById(R.id.btnMenuPopu).performClick();
		App.pump(50);
		row().findViewById(R.id.btnMenuBlock).performClick();
		App.clickDialog(entry.getString(R.string.STR_BLOCK_TIPS), R.id.btnPopuOk);
		assertTrue(App.waitFor(() -> blocked(me, "6213800002222"), 5000));
		String notice = entry.getString(R.string.STR_BLOCKED_TIPS);
		// The blocked notice shown after blocking is dismissed first, so the check below sees only
		// the notice that the row tap brings back.
		App.clickDialog(notice, R.id.btnPopuOk);
		assertFalse(dialogSays(notice));
		ListView lv = entry.findViewById(R.id.lvHome);
		lv.performItemClick(row(), 1, 1);
		App.pump(50);
		assertTrue(dialogSays(notice));
		// While blocked, a tap only warns and does not open the chat.
		assertFalse(App.top() instanceof ChatActivity);

		row().findViewById(R.id.btnMenuPopu).performClick();
		App.pump(50);
		// The same menu button now unblocks, with no confirming dialog, and the server list is
		// polled until Bob is gone.
		row().findViewById(R.id.btnMenuBlock).performClick(); // now "unblock"
		assertTrue(App.waitFor(() -> !blocked(me, "6213800002222"), 5000));
		row().findViewById(R.id.btnMenuPopu).performClick();
		App.pump(50);
		row().findViewById(R.id.btnMenuTran).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof TranslateSetting, 5000));
		// The translation screen gets the chat's friend through a static field.
		assertEquals("6213800002222", TranslateSetting.friendInfoTrans.getPhoneNumber());
	}

	@Test
	public void broadcastChatAvatarOpensListProfile() throws Exception {
		Contacts.add("Bob", "013800002222");
		Contacts.add("Carol", "013800003333");
		Peer.register("6213800002222", "Bob");
		Peer.register("6213800003333", "Carol");
		entry = App.signUp("13800001111", "Alice");
		// Both contacts must be known as app users before the broadcast list is built with
		// select-all.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getContactList().stream().filter(f -> f.isZippiUser()).count() == 2, 10000));
		App.click(entry, R.id.imgvRecentMenu);
		((ListView) entry.findViewById(R.id.lvRightMenu)).performItemClick(null, 5, 5); // broadcast lists
		Activity list = App.follow();
		App.click(list, R.id.imgvSingleRight);
		Activity name = App.follow();
		App.type(name, R.id.edtBroadcastName, "Friends");
		App.click(name, R.id.btnConfirm);
		Activity add = App.follow();
		((android.widget.CheckBox) add.findViewById(R.id.cbAll)).setChecked(true);
		App.click(add, R.id.btnComfirm);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		Activity chat = App.top();
		App.type(chat, R.id.etSend, "party at 8");
		App.click(chat, R.id.btnSend);
		App.click(chat, R.id.imgvBack);
		// Back from the first broadcast chat returns to the list screen, and back again to the
		// entry.
		assertTrue(App.follow() == list);
		App.click(list, R.id.imgvBack);
		assertTrue(App.follow() == entry);
		assertTrue(App.waitFor(() -> rowOf("Friends") != null, 5000));
		rowOf("Friends").findViewById(R.id.imgvRecent).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof com.ixvidex.BrocastList.BroadcastProfileActivity, 5000));
		Activity p = App.top();
		// The broadcast profile shows the list name, a count of 2 and both members.
		assertTrue(App.shows(p, "Friends") && App.shows(p, "2 members") && App.shows(p, "Bob") && App.shows(p, "Carol"));
	}

	private static void offerUpdate(boolean force) throws Exception {
		JSONObject cat = ReflectionHelpers.getStaticField(Standin.class, "catalog");
		// Version code 2 is offered as an update; force decides whether refusing it closes the
		// app.
		cat.put("update", new JSONObject().put("versionCode", 2).put("downUrl", "tile.png").put("forceUpdate", force)
				.put("changeLog", "Faster chats"));
	}

	@Test
	public void updatePromptCanBePutOffForADay() throws Exception {
		offerUpdate(false);
		entry = App.signUp("13800001111", "Alice");
		assertTrue(App.waitFor(() -> dialogSays("Faster chats"), 15000));
		App.clickDialog("Faster chats", R.id.btnPopuCancel);
		CheckApk.ApkInfo info = MeChatApp.mInstance.getApkInfo();
		assertEquals(2, info.iVer);
		// Putting the prompt off moves its next time ahead. The 86000000 ms bound is just under
		// the 86400000 ms of one day, which allows a little clock drift.
		assertTrue(info.iTime > MeChatApp.mInstance.getDateTime().getNow() + 86000000);
		assertFalse(entry.isFinishing());
	}

	@Test
	public void forcedUpdateRefusedClosesApp() throws Exception {
		offerUpdate(true);
		entry = App.signUp("13800001111", "Alice");
		assertTrue(App.waitFor(() -> dialogSays("Faster chats"), 15000));
		App.clickDialog("Faster chats", R.id.btnPopuCancel);
		// Refusing a forced update finishes the entry screen.
		assertTrue(entry.isFinishing());
	}

	@Test
	public void shareHeldByRegistrationFinishesAfterIt() throws Exception {
		Contacts.add("Bob", "013800002222");
		Peer bob = Peer.register("6213800002222", "Bob");
		App.launch(MainActivity.class);
		assertTrue(App.waitFor(() -> App.top() instanceof RegeditActivity, 5000));
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
				.setClass(RuntimeEnvironment.getApplication(), ShareActivity.class);
		App.launch(send);
		// The share is held because no one is logged in. Registration then runs on top instead of
		// the share screen.
		assertTrue(ShareActivity.isShare && ShareActivity.isNeedShare());
		Activity a = App.top();
		assertTrue(a instanceof RegeditActivity);
		App.type(a, R.id.etPhone, "13800001111");
		((android.widget.CheckBox) a.findViewById(R.id.chUsage)).setChecked(true);
		App.type(a, R.id.edNickName, "Alice");
		App.click(a, R.id.btnContinue);
		// The send-code dialog is confirmed, then the code is read from the last SMS, as in
		// login's reset.
		App.clickDialog(a.getString(R.string.STR_SEND_VERI_TITLE), R.id.btnPopuOk);
		App.pump(100);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{4,}")
				.matcher(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertTrue(m.find());
		App.type(a, R.id.etVeri, m.group());
		App.click(a, R.id.btnConfirm);
		assertTrue(App.waitFor(() -> App.top() instanceof ShareActivity, 15000));
		assertTrue(App.reached.stream().anyMatch(x -> x instanceof MechatEntry));
		// one share screen, and its first pick sends the held text
		assertEquals(1, App.reached.stream().filter(x -> x instanceof ShareActivity && !x.isFinishing()).count());
		App.shot(App.top(), "share-after-registration");
		((ListView) App.top().findViewById(R.id.lvFriend)).performItemClick(null, 0, 0);
		// Picking the first friend sends the held text, and Bob receives it as a push.
		assertEquals("look at this", bob.await("push", 10000).getString("content"));
	}

	@Test
	public void channelChatOpensChannelScreen() throws Exception {
		entry = App.signUp("13800001111", "Alice");
		Peer bob = Peer.register("6213800002222", "Bob");
		String me = MeChatApp.mInstance.getUser_2().sNumber;
		// a message the backend relays from a channel
		bob.act("send", new JSONObject().put("receiver", me).put("sender", "channel_7").put("id", 3).put("type", 0).put("content", "news"));
		assertTrue(App.waitFor(() -> rowOf("channel_7") != null, 10000));
		assertTrue(rowOf("channel_7").findViewById(R.id.tvIsChannel).isShown());
		ListView lv = entry.findViewById(R.id.lvHome);
		lv.performItemClick(rowOf("channel_7"), lv.getPositionForView(rowOf("channel_7")), 0);
		assertTrue(App.waitFor(() -> App.top() instanceof ChannelChaList, 5000));
		// The channel screen gets the row's name as its title extra.
		assertEquals("channel_7", App.top().getIntent().getStringExtra("title"));
	}

	@Test
	public void discoverBannerTapFollowsItsAction() throws Exception {
		JSONObject cat = ReflectionHelpers.getStaticField(Standin.class, "catalog");
		// The first banner's action is changed to 2 before sign-up, so the discover fetch returns
		// it and tapping the pager icon opens ringtones.
		cat.getJSONObject("discovery").getJSONArray("banner").getJSONObject(0).put("action", new JSONObject().put("action", 2).put("param", ""));
		entry = App.signUp("13800001111", "Alice");
		tab(2);
		assertTrue(App.waitFor(() -> entry.findViewById(R.id.pager_icon) != null, 10000));
		entry.findViewById(R.id.pager_icon).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof RingtonsAcitivity, 5000));
	}

	@Test
	public void channelAvatarFetchesChannelProfile() throws Exception {
		entry = App.signUp("13800001111", "Alice");
		Peer bob = Peer.register("6213800002222", "Bob");
		get("/imes/channel/apply?uid=" + bob.id + "&title=Daily&cateId=1&description=News");
		int ch = new org.json.JSONArray(get("/imes/channel/myhistory?uid=" + bob.id)).getJSONObject(0).getInt("id");
		Standin.review(ch, true, "");
		Object channel = ReflectionHelpers.<java.util.Map<Integer, Object>>getStaticField(Standin.class, "channels").get(ch);
		for (String f : new String[] { "icon", "banner" }) // the pictures sent with the application
			ReflectionHelpers.setField(channel, f, "http://webapi.chatservice.example/files/tile.png");
		String me = MeChatApp.mInstance.getUser_2().sNumber;
		// Two channel chats: one for an id the server never created, and one for the approved
		// channel.
		for (String from : new String[] { "channel_999", "channel_" + ch })
			bob.act("send", new JSONObject().put("receiver", me).put("sender", from).put("id", 5).put("type", 0).put("content", "news"));
		assertTrue(App.waitFor(() -> rowOf("channel_999") != null && rowOf("channel_" + ch) != null, 10000));
		rowOf("channel_999").findViewById(R.id.imgvRecent).performClick();
		// An unknown channel's avatar only shows the fetch-failed toast.
		assertTrue(App.waitFor(() -> App.toast().equals(entry.getString(R.string.STR_GET_CHANNEL_INFO_FAIL)), 5000));
		rowOf("channel_" + ch).findViewById(R.id.imgvRecent).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof GovermentNextActivity, 5000));
		assertEquals("Daily", MeChatApp.mInstance.getCurrChannelInfo().sTitle);
		// The real channel's avatar loads its profile into the current channel and shows its
		// description.
		assertTrue(App.shows(App.top(), "News"));
	}
}
