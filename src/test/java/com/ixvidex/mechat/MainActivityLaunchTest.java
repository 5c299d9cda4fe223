package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvidex.start.App;
import com.ixvidex.start.Contacts;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.User;
import com.ixvidex.user.RecentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/**
	 * What the system does when it ends the process: its activities and the service go, and the
	 * socket closes; the next process starts with the launch flag unset, no token and no friend list
	 * in memory.
	 * (App keeps its services by name; the next start creates a new one.)
	 */
	static void killProcess() {
		// Every activity started so far is finished, not just the top one, so nothing from the old
		// run stays in the stack.
		for (Activity a : App.reached)
			a.finish();
		// The socket is closed before onDestroy so the server sees the client go away, as it would
		// when the process dies.
		App.service().SocketClose();
		App.service().onDestroy();
		((Map<?, ?>) ReflectionHelpers.getStaticField(App.class, "services")).clear();
		MechatService.bSynLaunch = false;
		User.setToken(null);
		// lsFriend is nulled by reflection so the next start has to rebuild the friend list rather
		// than reuse the old one.
		ReflectionHelpers.setField(MeChatApp.mInstance, "lsFriend", null);
		// Gives queued main-looper work 200 ms to run, so the teardown settles before the next
		// launch.
		App.pump(200);
	}

	/** Whether the chats list holds a conversation with the number whose last message is text. */
	private static boolean inChats(Activity entry, String number, String text) {
		ListAdapter la = ((ListView) entry.findViewById(R.id.lvHome)).getAdapter();
		// A null adapter, which a list that was never filled has, counts as not found rather than
		// an error.
		for (int i = 0; la != null && i < la.getCount(); i++) {
			Object o = la.getItem(i);
			// Only RecentInfo items are checked. The content test is a substring match, so a
			// preview that wraps the text still counts.
			if (o instanceof RecentInfo && number.equals(((RecentInfo) o).sNumber) && ((RecentInfo) o).sContent.contains(text))
				return true;
		}
		return false;
	}

	private static long shortcuts() {
		// This counts every install-shortcut broadcast since the test began, so a second shortcut
		// from a relaunch would raise the count.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.stream().filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
	}

	@Test
	public void withoutStorageOnlyTheCardPopupShowsAndNothingFollows() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity a = App.launch(MainActivity.class);
		App.dialog(a.getString(R.string.STR_SDCARD_PULLOUT));
		// The condition is never true, so this just lets 500 ms pass. The size check below can
		// then catch any screen started late.
		App.waitFor(() -> false, 500);
		assertEquals(1, App.reached.size());
		App.clickDialog(a.getString(R.string.STR_SDCARD_PULLOUT), R.id.btnPopuOk);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aRegisteredUserStartsLoggedInStraightOnTheEntryScreen() throws Exception {
		Contacts.install();
		App.signUp("13800005555", "Fay");
		assertEquals(1, shortcuts());
		String me = MeChatApp.mInstance.getUser_2().sNumber;
		killProcess();
		// While the app is away a friend writes; the server keeps it until the app logs in.
		Peer peer = Peer.register("6281234567", "Gus");
		// The message is sent while the app is down, so it can reach the chats list only through
		// what the server holds until the next login.
		peer.act("send", new JSONObject().put("receiver", me).put("id", 1).put("type", 0).put("content", "while you were out"));
		peer.await("send", 5000);
		// Meanwhile the user saved the number of Hal, who has the app too.
		Peer.register("6281200007777", "Hal");
		Contacts.add("Hal", "081200007777");
		// Screens reached before this index belong to the old process. Only the later ones are
		// checked for a registration screen.
		int before = App.reached.size();
		App.launch(MainActivity.class);
		assertTrue(App.waitFor(() -> App.top() instanceof MechatEntry && inChats(App.top(), peer.phone, "while you were out"), 15000));
		for (Activity a : App.reached.subList(before, App.reached.size()))
			assertFalse(a instanceof RegeditActivity);
		// Still 1: the relaunch adds no second shortcut.
		assertEquals(1, shortcuts());
		// The first sync asks the server which contacts use the app.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getContactList().stream().anyMatch(f -> f.getPhoneNumber().equals("6281200007777")), 10000));
	}

	@Test
	public void aPasswordChangedOnAnotherPhoneSendsTheNextStartBackToRegistration() throws Exception {
		App.signUp("13800006666", "Ivy");
		String me = MeChatApp.mInstance.getUser_2().sNumber;
		killProcess();
		// The peer connects as the user's own number, acting as the other phone, and changes the
		// password directly on the server.
		Peer other = Peer.connect(me);
		other.send(new JSONObject().put("changepwd", new JSONObject().put("phone", me)
				.put("passwd", "e14fcd72fc01736928c70c08a0328de5").put("newpwd", "c3a5d5e3db1f84500ea96e43e1d80fe1")).toString());
		// A result of 1 is taken as the server accepting the change. The app's stored credentials
		// are now out of date.
		assertEquals(1, other.await("changepwd", 5000).getInt("result"));
		App.launch(MainActivity.class);
		assertTrue(App.waitFor(() -> App.top() instanceof RegeditActivity, 15000));
		assertEquals(App.top().getString(R.string.STR_AUTO_LOGIN_FAIL), App.toast());
		// The failed auto-login also clears the user in memory, not just the screen.
		assertNull(MeChatApp.mInstance.getUser_2());
	}

	/**
	 * The gallery ended the process while the own profile waited for a picture: CollectionPhoto
	 * starts the launcher with the page PersonInfoActivity saved and the picked file.
	 */
	@Test
	public void aPhotoPickerKilledProcessComesBackToTheOwnProfileOverTheEntry() throws Exception {
		App.signUp("13800003434", "Ned");
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		File src = new File(dir, "picked.png"), saved = new File(dir, "saved.jpg");
		try (FileOutputStream out = new FileOutputStream(src)) {
			// A 40 by 30 PNG is written as the picked picture, so the restored page has a real
			// file to load.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// Page 70 with an empty phone and "self" true identifies the own profile, and "type" says
		// the picture came from the gallery. The intent is built before killProcess, as the
		// gallery would hold it.
		i.putExtra(CollectionPhoto.PARAM_SAVE_ACTION, CollectionPhoto.ACTION_FILE).putExtra(CollectionPhoto.PARAM_SAVE_PAGE, 70)
				.putExtra(CollectionPhoto.PARAM_SAVE_PHONE, "").putExtra(CollectionPhoto.PARAM_SAVE_PATH, saved.toString())
				.putExtra("type", PersonInfoActivity.PHOTO_POPU_GALLERY).putExtra("self", true)
				.putExtra(CollectionPhoto.PARAM_SRC_PATH, src.toString());
		killProcess();
		int before = App.reached.size();
		App.launch(i);
		// MainActivity starts the entry screen, then the profile over it.
		List<Activity> now = App.reached.subList(before, App.reached.size());
		assertTrue(App.waitFor(() -> now.stream().anyMatch(a -> a instanceof PersonInfoActivity), 10000));
		assertTrue(now.stream().anyMatch(a -> a instanceof MechatEntry));
		Activity profile = now.stream().filter(a -> a instanceof PersonInfoActivity).findFirst().get();
		// The profile is started with this preview action, which tells it to show the picked
		// picture.
		assertEquals("com.maxitech.entry.preview", profile.getIntent().getAction());
		assertFalse(profile.isFinishing());
	}

	/** The same from an open chat, a group's members and a channel application: each comes back. */
	@Test
	public void aGalleryKilledProcessComesBackToTheChatGroupOrChannelForm() throws Exception {
		Contacts.install();
		Peer bob = Peer.register("6281200002222", "Bob");
		Contacts.add("Bob", "081200002222");
		App.signUp("13800003535", "Kim");
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getFriendInfoByNumber(bob.phone, bob.phone) != null, 10000));
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		File src = new File(dir, "picked.png");
		try (FileOutputStream out = new FileOutputStream(src)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Each row holds the saved page code, the saved phone or group id, and the screen expected
		// to come back. 3 is a chat with Bob, 11 a group's members, and 1002 a channel
		// application.
		Object[][] pages = { { 3, bob.phone, ChatActivity.class }, { 11, "grp_1", com.ixvidex.group.GroupMemberListActivity.class },
				{ 1002, "", com.ixvidex.channel.CreateChannelActivity.class } };
		for (Object[] page : pages) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
			i.putExtra(CollectionPhoto.PARAM_SAVE_ACTION, CollectionPhoto.ACTION_FILE).putExtra(CollectionPhoto.PARAM_SAVE_PAGE, (int) page[0])
					.putExtra(CollectionPhoto.PARAM_SAVE_PHONE, (String) page[1]).putExtra(CollectionPhoto.PARAM_SAVE_PATH, new File(dir, "saved.jpg").toString())
					.putExtra(CollectionPhoto.PARAM_SRC_PATH, src.toString());
			// Each page gets its own killed process, so its checks see only the screens that
			// page's relaunch started.
			killProcess();
			int before = App.reached.size();
			App.launch(i);
			List<Activity> now = App.reached.subList(before, App.reached.size());
			// The page code is the failure message, so a failing row is identified.
			assertTrue(String.valueOf(page[0]), App.waitFor(() -> now.stream().anyMatch(a -> page[2] == a.getClass()), 10000));
			assertTrue(now.stream().anyMatch(a -> a instanceof MechatEntry));
			// Only the chat sends the picked picture on. Bob receiving a push of TYPE_PIC shows
			// the upload went through after the restore.
			if (page[2] == ChatActivity.class)
				assertEquals(ChatInfo.TYPE_PIC, bob.await("push", 10000).getInt("type"));
		}
	}
}
