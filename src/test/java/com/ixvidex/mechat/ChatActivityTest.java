/*
 * Robolectric tests that drive the conversation screen end to end. Peers for Bob, and sometimes
 * Carol, talk to the app over its connection, while the app's screens are clicked and typed into
 * through App helpers. Most tests start from openFromRecent, where Bob writes first and Alice
 * opens his row. Others enter through SMS, a group, a broadcast list, a channel or a notification.
 * Results are checked three ways: the push a peer receives, what the chat list shows, and what the
 * app's chat record database holds, read by stored().
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.BrocastList.AddBroadcastMemerActivity;
import com.ixvidex.BrocastList.BroadcastListActivity;
import com.ixvidex.BrocastList.CreateBroadcastActivity;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.RecentInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Set by the tests that register Bob; tearDown closes it only when set.
	 */
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		App.boot();
		// A phone has been up a while (the typing notice compares elapsedRealtime with 0 at first).
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		// Registers Contacts under the contacts authority, so the app's contact queries are
		// answered by it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Called in every setUp, so the shared task's topActivity starts each test at
		// MainActivity.
		runningTasks();
	}

	@After
	public void tearDown() throws Exception {
		if (bob != null)
			bob.closeBlocking();
		App.shutdown();
	}

	/**
	 * A single static RunningTaskInfo that the task list set in runningTasks holds. until() and
	 * notificationOpensTheChat change its topActivity field to change which screen is in front.
	 */
	private static final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();

	/** As on a device, the top task shows the app's screen in front (ChatNotify reads it). */
	private static void runningTasks() {
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** App.waitFor, keeping the top task up to date. */
	private static boolean until(BooleanSupplier cond, long ms) {
		// Before each check, copies the top activity's component into task, so code that reads the
		// running tasks sees the screen that is really in front. Plain App.waitFor leaves whatever
		// was set last.
		return App.waitFor(() -> {
			if (App.top() != null)
				task.topActivity = App.top().getComponentName();
			return cond.getAsBoolean();
		}, ms);
	}

	private static final String ALICE = "6281200001111", BOB = "6281200002222", CAROL = "6281200003333";
	private static final String TILE = "http://webapi.chatservice.example/files/tile.png";

	/** The list position of the conversation or friend with a number, or -1. */
	private static int row(ListView lv, String number) {
		// Matches RecentInfo rows by sNumber and FriendInfo rows by phone number, so it works on
		// the recent list, the forward friend list and the channel fan list alike.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof RecentInfo && number.equals(((RecentInfo) o).sNumber)
					|| o instanceof FriendInfo && number.equals(((FriendInfo) o).getPhoneNumber()))
				return i;
		}
		return -1;
	}

	/** The shown text view of the chat list that holds the text. */
	private static TextView message(ChatActivity chat, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches text contained in a view, ignoring case, so the first shown
		// view that holds the text wins.
		chat.findViewById(R.id.lvChat).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v.isShown())
				return (TextView) v;
		throw new AssertionError("no message " + text);
	}

	/** Long-presses the message and picks the menu item. */
	private static void menu(ChatActivity chat, String text, int item) {
		message(chat, text).performLongClick();
		pick(chat, item);
	}

	/** Picks the item of the shown menu that lists it. */
	private static void pick(ChatActivity chat, int item) {
		String label = chat.getString(item);
		ListView lv = ((AlertDialog) App.dialog(label)).getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (label.equals(lv.getAdapter().getItem(i).toString())) {
				lv.performItemClick(null, i, i);
				// Pumps for 50 before returning, because callers check the click's effects
				// straight away.
				App.pump(50);
				return;
			}
		throw new AssertionError("no menu item " + label);
	}

	/** The messages of the open conversation (number) as the app's database holds them. */
	private static ArrayList<ChatInfo> stored(String number) {
		ArrayList<ChatInfo> ls = new ArrayList<ChatInfo>();
		// Goes through the live app instance, so it can only be called while the app is booted.
		MeChatApp.mInstance.getChatRecord().getChatRecordDB(ls, number, 0);
		return ls;
	}

	/** The listed message of the open chat with that type (the newest). */
	private static ChatInfo listed(ChatActivity chat, int type) {
		ListView lv = chat.findViewById(R.id.lvChat);
		// Scans from the end, so when several rows share a type, the last one listed is returned.
		// It returns null while none is listed, which the polls allow for.
		for (int i = lv.getAdapter().getCount() - 1; i >= 0; i--)
			if (((ChatInfo) lv.getAdapter().getItem(i)).iType == type)
				return (ChatInfo) lv.getAdapter().getItem(i);
		return null;
	}

	private static JSONObject text(String to, String s) throws Exception {
		// Builds a type 0 send payload with id 1. Callers chain put on the returned object to
		// change the type or the id when a second message must differ.
		return new JSONObject().put("receiver", to).put("type", 0).put("content", s).put("id", 1);
	}

	/** Bob writes first; Alice opens his conversation from the recent list. */
	private ChatActivity openFromRecent() throws Exception {
		bob = Peer.register(BOB, "Bob");
		Activity entry = App.signUp("81200001111", "Alice");
		bob.act("send", text(ALICE, "hi alice"));
		ListView lv = entry.findViewById(R.id.lvHome);
		assertTrue(until(() -> row(lv, BOB) > 0, 10000));
		lv.performItemClick(null, row(lv, BOB), 0);
		assertTrue(until(() -> App.top() instanceof ChatActivity, 5000));
		return (ChatActivity) App.top();
	}

	@Test
	public void typedTextReachesPeerAndReplyShows() throws Exception {
		ChatActivity chat = openFromRecent();
		assertTrue(App.shows(chat, "hi alice"));
		App.type(chat, R.id.etSend, "  ");
		App.click(chat, R.id.btnSend); // blank: nothing is sent
		// The blank send pushes nothing but the input-status notice that the typing caused, so
		// that notice is the first push Bob gets.
		assertEquals(ChatInfo.TYPE_INPUT_STATUS, bob.await("push", 10000).getInt("type"));
		App.type(chat, R.id.etSend, "hello bob");
		App.click(chat, R.id.btnSend);
		JSONObject p = bob.await("push", 10000);
		assertEquals("hello bob", p.getString("content"));
		assertEquals(ALICE, p.getString("sender"));
		// Two stored rows: Bob's "hi alice" and Alice's "hello bob". The blank send stored
		// nothing.
		assertEquals(2, stored(BOB).size());
		bob.act("send", text(ALICE, "").put("type", ChatInfo.TYPE_INPUT_STATUS));
		// Bob's typing notice must show tvTyping, and his next real message must hide it again.
		assertTrue(until(() -> chat.findViewById(R.id.tvTyping).isShown(), 10000));
		bob.act("send", text(ALICE, "reply from bob"));
		assertTrue(until(() -> App.shows(chat, "reply from bob"), 10000));
		assertFalse(chat.findViewById(R.id.tvTyping).isShown());
	}

	@Test
	public void receivedMessageIsTranslatedCopiedAndDeleted() throws Exception {
		ChatActivity chat = openFromRecent();
		bob.act("send", text(ALICE, "hola amigos").put("id", 2));
		assertTrue(until(() -> App.shows(chat, "hola amigos"), 10000));
		// Into the phone's language, English.
		menu(chat, "hola amigos", R.string.STR_TRANSLATE);
		assertTrue(until(() -> App.shows(chat, "hello friends"), 5000));
		// The translation shows under the received bubble in tvTransLeft and is also saved as
		// sTranText on the stored row.
		assertEquals(R.id.tvTransLeft, message(chat, "hello friends").getId());
		assertEquals("hello friends", stored(BOB).stream().filter(c -> c.sContent.equals("hola amigos")).findFirst().get().sTranText);
		menu(chat, "hi alice", R.string.STR_CHAT_COPY);
		ClipboardManager cm = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hi alice", cm.getPrimaryClip().getItemAt(0).getText().toString());
		menu(chat, "hi alice", R.string.STR_DELETE);
		App.pump(50);
		assertFalse(App.shows(chat, "hi alice"));
		// After "hi alice" is deleted, only "hola amigos" is left stored for Bob.
		assertEquals(1, stored(BOB).size());
	}

	/** The radio's answer to the SMS sent last: the app's sent-intent with that result code. */
	private static void smsResult(int code) throws Exception {
		// Takes the PendingIntent the app passed as the sent intent and pulls out its Intent. It
		// then broadcasts that Intent as an ordered broadcast with the given result code, which is
		// how Android reports an SMS outcome to the app's receiver.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sent, null, null, null, code, null, null);
		App.pump(50);
	}

	@Test
	public void nonUserGetsTextBySmsAndFailedSmsIsResent() throws Exception {
		App.signUp("81200001111", "Alice");
		// Cleared so that the wait below sees only the SMS this test causes.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Android resolves smsto: to the app by its manifest filter.
		App.launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:0812-3456")).setClass(RuntimeEnvironment.getApplication(), SmsEntryActivity.class));
		assertTrue(until(() -> App.top() instanceof ChatActivity, 5000));
		ChatActivity chat = (ChatActivity) App.top();
		App.type(chat, R.id.etSend, "see you");
		App.click(chat, R.id.btnSend);
		assertTrue(until(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 5000));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The app appends the STR_SMS_ADD_TIPS text to the typed message.
		assertEquals("see you" + chat.getString(R.string.STR_SMS_ADD_TIPS), sms.getText());
		// The dialled 0812-3456 loses its dash and gets +62 in front, giving +6208123456. It is
		// stored under the same digits without the plus.
		assertEquals("+6208123456", sms.getDestinationAddress());
		smsResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals(ChatInfo.SEND_FAIL, stored("6208123456").get(0).iSendState);
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Clicking the failed bubble's fail icon opens the menu that holds resend.
		App.click(chat, R.id.imgvTextRightFail);
		pick(chat, R.string.STR_CHAT_RESEND);
		assertTrue(until(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 5000));
		smsResult(Activity.RESULT_OK);
		// A RESULT_OK answer to the resent SMS marks the row as sent by SMS.
		assertEquals(ChatInfo.SEND_SUCC_USE_SMS, stored("6208123456").get(0).iSendState);
	}

	@Test
	public void groupChatOpensWithHistoryAndReachesMembers() throws Exception {
		Activity entry = App.signUp("81200001111", "Alice");
		bob = Peer.register(BOB, "Bob");
		bob.act("groupnew", new JSONObject().put("name", "Trip").put("phones", new JSONArray().put(ALICE)));
		// Bob learns the new group's id from the groupnew reply he awaits.
		String grp = bob.await("groupnew", 5000).getString("groupid");
		bob.act("send", text(grp, "to the group"));
		ListView lv = entry.findViewById(R.id.lvHome);
		// The group's conversation row is keyed by that group id.
		assertTrue(until(() -> row(lv, grp) > 0, 10000));
		lv.performItemClick(null, row(lv, grp), 0);
		assertTrue(until(() -> App.top() instanceof ChatActivity, 5000));
		ChatActivity chat = (ChatActivity) App.top();
		// Both the earlier group message and the group name Trip must show.
		assertTrue(until(() -> App.shows(chat, "to the group") && App.shows(chat, "Trip"), 5000));
		App.type(chat, R.id.etSend, "on my way");
		App.click(chat, R.id.btnSend);
		JSONObject p = bob.await("push", 10000);
		assertEquals("on my way", p.getString("content"));
		// The push carries groupid, so Alice's text went to the group rather than to Bob alone.
		assertEquals(grp, p.getString("groupid"));
	}

	@Test
	public void messageIsForwardedToAnotherFriend() throws Exception {
		ChatActivity chat = openFromRecent();
		Peer carol = Peer.register(CAROL, "Carol");
		try {
			carol.act("send", text(ALICE, "hello from carol"));
			// Waits until Carol's message has made her a known friend flagged as an app user,
			// before forwarding to her.
			assertTrue(until(() -> MeChatApp.mInstance.FindFriendByNumber(CAROL) != null
					&& MeChatApp.mInstance.FindFriendByNumber(CAROL).isZippiUser(), 10000));
			menu(chat, "hi alice", R.string.STR_CHAT_FORWARD);
			assertTrue(until(() -> App.top() instanceof ForwardActivity, 5000));
			ListView lv = App.top().findViewById(R.id.lvFriend);
			lv.performItemClick(null, row(lv, CAROL), 0);
			// A new ChatActivity, not the original one, opens on Carol after the forward.
			assertTrue(until(() -> App.top() instanceof ChatActivity && App.top() != chat, 5000));
			JSONObject p = carol.await("push", 10000);
			assertEquals("hi alice", p.getString("content"));
			assertEquals(ALICE, p.getString("sender"));
			// The forwarded copy is stored in Carol's conversation as Alice's own FROM_RIGHT
			// message.
			assertTrue(stored(CAROL).stream().anyMatch(c -> c.iFrom == ChatInfo.FROM_RIGHT && c.sContent.equals("hi alice")));
		} finally {
			carol.closeBlocking();
		}
	}

	/** Picks an attachment menu item, and answers with data as the app it asks for (gallery, …) would; returns what was asked. */
	private static Intent attach(ChatActivity chat, int item, Intent data) {
		App.click(chat, R.id.imgvMore);
		pick(chat, item);
		// App.answer returns the intent the app started and hands data back as that activity's
		// RESULT_OK result.
		return App.answer(chat, Activity.RESULT_OK, data);
	}

	@Test
	public void pictureFromGalleryIsUploadedAndSent() throws Exception {
		ChatActivity chat = openFromRecent();
		File pic = new File(chat.getExternalFilesDir(null), "beach.png");
		// A solid blue 64×48 picture, so the received image can be checked by its size and colour
		// after re-encoding.
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(pic)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(Intent.ACTION_GET_CONTENT, attach(chat, R.string.STR_SEND_PHOTO, new Intent().setData(Uri.fromFile(pic))).getAction());
		JSONObject p = bob.await("push", 10000);
		assertEquals(ChatInfo.TYPE_PIC, p.getInt("type"));
		Bitmap got = BitmapFactory.decodeStream(new URL(p.getString("url")).openStream());
		// The app sends it again as JPEG: the same size, still blue.
		assertEquals(48, got.getHeight());
		// Blue above 240 and red below 16 leave room for the colour drift of lossy re-encoding.
		assertTrue(Color.blue(got.getPixel(10, 10)) > 240 && Color.red(got.getPixel(10, 10)) < 16);
		assertEquals(ChatInfo.SEND_SUCC, stored(BOB).stream().filter(c -> c.iType == ChatInfo.TYPE_PIC).findFirst().get().iSendState);
	}

	/** The device's encoder: what the microphone hears lands in the recorder's file. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * The fixed bytes the fake microphone writes; the upload must carry exactly these.
		 */
		static final byte[] HEARD = "#!AMR\ntalk".getBytes(java.nio.charset.StandardCharsets.UTF_8);

		@Implementation
		@Override
		protected void start() {
			super.start();
			try {
				// Written after super.start() to the path the app gave with setOutputFile, which
				// getOutputPath returns.
				Files.write(new File(getOutputPath()).toPath(), HEARD);
			} catch (java.io.IOException e) {
				// Wrapped because start() declares no checked exception.
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	@Config(shadows = Microphone.class)
	public void recordedVoiceIsUploadedAndSent() throws Exception {
		ChatActivity chat = openFromRecent();
		App.click(chat, R.id.imgvMore);
		pick(chat, R.string.STR_VOICE_MESSAGE);
		// The clock moves 2.5 s while recording, so the listed audio must report at least 2500 ms.
		ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
		((AlertDialog) App.dialog(chat.getString(R.string.STR_RECORDING))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JSONObject p = bob.await("push", 10000);
		assertEquals(ChatInfo.TYPE_AUDIO, p.getInt("type"));
		assertArrayEquals(Microphone.HEARD, new URL(p.getString("url")).openStream().readAllBytes());
		assertTrue(listed(chat, ChatInfo.TYPE_AUDIO).iAudioDuration >= 2500);
	}

	@Test
	public void receivedPictureIsFetchedAndShownFullScreen() throws Exception {
		ChatActivity chat = openFromRecent();
		bob.act("send", new JSONObject().put("receiver", ALICE).put("type", ChatInfo.TYPE_PIC).put("id", 2)
				.put("content", "tile.png").put("url", TILE));
		// findViewById returns the first left picture view, which here is the received picture,
		// since no earlier picture was sent.
		assertTrue(until(() -> chat.findViewById(R.id.imgvPicLeft) != null
				&& ((ImageView) chat.findViewById(R.id.imgvPicLeft)).getDrawable() != null, 10000));
		App.click(chat, R.id.imgvPicLeft);
		assertTrue(until(() -> App.top() instanceof PreviewActivity, 5000));
		Activity preview = App.top();
		App.click(preview, R.id.btnPicDownload);
		// gimPreview becomes visible once the full picture is downloaded. The file saved at
		// sBigPicPath must then equal the bytes served at TILE.
		assertTrue(until(() -> preview.findViewById(R.id.gimPreview).isShown(), 10000));
		ChatInfo pic = stored(BOB).stream().filter(c -> c.iType == ChatInfo.TYPE_PIC).findFirst().get();
		assertArrayEquals(new URL(TILE).openStream().readAllBytes(), Files.readAllBytes(new File(pic.sBigPicPath).toPath()));
	}

	@Test
	public void receivedVoicePlaysAndReceivedFileOpens() throws Exception {
		// The device's media framework reads the clip: 2 s.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ChatActivity chat = openFromRecent();
		bob.act("send", new JSONObject().put("receiver", ALICE).put("type", ChatInfo.TYPE_AUDIO).put("id", 2)
				.put("content", "chime.wav").put("url", "http://webapi.chatservice.example/files/chime.wav"));
		// Waits until the audio row carries the 2000 ms that the media shadow reports.
		assertTrue(until(() -> listed(chat, ChatInfo.TYPE_AUDIO) != null && listed(chat, ChatInfo.TYPE_AUDIO).iAudioDuration == 2000, 10000));
		App.click(chat, R.id.imgvRecordPlayLeft);
		// The play state is read right after the click, without a wait.
		assertEquals(ChatInfo.PLAY_STATE_PLAY, listed(chat, ChatInfo.TYPE_AUDIO).iPlayState);

		bob.act("send", new JSONObject().put("receiver", ALICE).put("type", ChatInfo.TYPE_FILE).put("id", 3)
				.put("content", "tile.png").put("url", TILE));
		assertTrue(until(() -> listed(chat, ChatInfo.TYPE_FILE) != null, 10000));
		App.click(chat, R.id.imgvFilePlayLeft);
		// The first click downloads the file; opening it takes a second click, on the file row,
		// after the download finishes.
		assertTrue(until(() -> listed(chat, ChatInfo.TYPE_FILE).iDownloadState == ChatInfo.FILE_DOWNLOAD_FINISH, 10000));
		App.click(chat, R.id.lyFileLeft);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/png", view.getType());
		// The view intent points at the downloaded local file, whose bytes must equal the served
		// tile.
		assertArrayEquals(new URL(TILE).openStream().readAllBytes(), Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void voiceBarHeldThenReleasedIsNotLeftPressed() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ChatActivity chat = openFromRecent();
		bob.act("send", new JSONObject().put("receiver", ALICE).put("type", ChatInfo.TYPE_AUDIO).put("id", 2)
				.put("content", "chime.wav").put("url", "http://webapi.chatservice.example/files/chime.wav"));
		assertTrue(until(() -> listed(chat, ChatInfo.TYPE_AUDIO) != null && listed(chat, ChatInfo.TYPE_AUDIO).iAudioDuration == 2000, 10000));
		// Alice drags the thumb of the voice bar and holds it until the message menu shows.
		View bar = chat.findViewById(R.id.sbRecordLeft);
		long t = SystemClock.uptimeMillis();
		// A press at x 10 then a move to x 40 drags the thumb. The 600 pump holds it down until
		// the long press opens the message menu, which App.dialog must find.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 5, 0));
		App.pump(600);
		App.dialog(chat.getString(R.string.STR_DELETE));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 40, 5, 0));
		// Once the menu has taken over, lifting the finger must still clear the bar's pressed
		// state.
		assertFalse(bar.isPressed());
	}

	@Test
	public void emojiFromThePanelIsSent() throws Exception {
		ChatActivity chat = openFromRecent();
		App.click(chat, R.id.imgvSmile);
		assertTrue(chat.findViewById(R.id.lyEmoji).isShown());
		GridView emoji = chat.findViewById(R.id.gvEmoji);
		emoji.performItemClick(null, 0, 0);
		App.click(chat, R.id.btnSend);
		// As with the blank send, the input-status push comes first, and the emoji text follows as
		// the second push.
		assertEquals(ChatInfo.TYPE_INPUT_STATUS, bob.await("push", 10000).getInt("type"));
		assertEquals("\uD83D\uDE0A", bob.await("push", 10000).getString("content"));
	}

	/** The device's contacts: Bob and Carol for the app's sync (4 columns), Dave for a pick. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] cols, String selection, String[] args, String sort) {
			// The cursor's columns echo the projection; with no projection, an empty cursor with
			// no columns comes back.
			MatrixCursor c = new MatrixCursor(cols == null ? new String[0] : cols);
			// Queries are told apart only by how many columns they ask for: four get Bob and
			// Carol, two get Dave, and any other count gets no rows.
			if (cols != null && cols.length == 4) {
				c.addRow(new Object[] { "Bob", BOB, 0, 1 });
				c.addRow(new Object[] { "Carol", CAROL, 0, 2 });
			} else if (cols != null && cols.length == 2) {
				c.addRow(new Object[] { "Dave", "0812 5555" });
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactCardFromContactsIsSent() throws Exception {
		ChatActivity chat = openFromRecent();
		// The picked data URI is phone row 7. The provider ignores the URI and answers the app's
		// two-column query with Dave.
		Intent pick = attach(chat, R.string.txt_from_contacts, new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		JSONObject p = bob.await("push", 10000);
		assertEquals(ChatInfo.TYPE_CONTACT, p.getInt("type"));
		JSONObject card = new JSONObject(p.getString("content"));
		assertEquals("Dave", card.getString("name"));
		// The card keeps the phone number exactly as the contacts query returned it, space
		// included.
		assertEquals("0812 5555", card.getString("phone"));
		assertTrue(App.shows(chat, "Dave"));
	}

	@Test
	public void textToBroadcastListReachesEveryMember() throws Exception {
		// Bob and Carol, in Alice's phone book, use the app already.
		bob = Peer.register(BOB, "Bob");
		Peer carol = Peer.register(CAROL, "Carol");
		Activity entry = App.signUp("81200001111", "Alice");
		try {
			// Waits until both contacts from the four-column sync query are flagged as app users.
			assertTrue(until(() -> MeChatApp.mInstance.getContactList().stream().filter(f -> f.isZippiUser()).count() == 2, 10000));
			App.click(entry, R.id.imgvRecentMenu);
			ListView menu = entry.findViewById(R.id.lvRightMenu);
			menu.performItemClick(null, 5, 5); // the broadcast lists row
			assertTrue(until(() -> App.top() instanceof BroadcastListActivity, 5000));
			App.click(App.top(), R.id.imgvSingleRight);
			assertTrue(until(() -> App.top() instanceof CreateBroadcastActivity, 5000));
			App.type(App.top(), R.id.edtBroadcastName, "Friends");
			App.click(App.top(), R.id.btnConfirm);
			assertTrue(until(() -> App.top() instanceof AddBroadcastMemerActivity, 5000));
			((CheckBox) App.top().findViewById(R.id.cbAll)).setChecked(true);
			App.click(App.top(), R.id.btnComfirm);
			assertTrue(until(() -> App.top() instanceof ChatActivity, 5000));
			ChatActivity chat = (ChatActivity) App.top();
			App.type(chat, R.id.etSend, "party at 8");
			App.click(chat, R.id.btnSend);
			assertEquals("party at 8", bob.await("push", 10000).getString("content"));
			assertEquals("party at 8", carol.await("push", 10000).getString("content"));
			// The broadcast list's conversation is stored under the current friend's number, which
			// is read here to find its row.
			String list = MeChatApp.mInstance.getCurrFriend().getPhoneNumber();
			assertTrue(until(() -> stored(list).get(0).iSendState == ChatInfo.SEND_SUCC, 5000));
		} finally {
			carol.closeBlocking();
		}
	}

	@Test
	public void fileIsUploadedByFtpAndSent() throws Exception {
		ChatActivity chat = openFromRecent();
		File notes = new File(chat.getExternalFilesDir(null), "notes.txt");
		Files.write(notes.toPath(), "buy milk".getBytes("UTF-8"));
		Intent chooser = attach(chat, R.string.STR_SELECET_FILE, new Intent().setData(Uri.fromFile(notes)));
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		JSONObject p = bob.await("push", 15000);
		assertEquals(ChatInfo.TYPE_FILE, p.getInt("type"));
		assertEquals("notes.txt", p.getString("content"));
		assertEquals("buy milk", new String(new URL(p.getString("url")).openStream().readAllBytes(), "UTF-8"));
	}

	@Test
	public void channelConversationOpensFromChannelListAndRepliesAsChannel() throws Exception {
		Activity entry = App.signUp("81200001111", "Alice");
		// ChannelSettingActivityTest's helpers give a channel id for Alice's user id. The join
		// path is then called with Bob's id and that channel id.
		int ch = com.ixvidex.channel.ChannelSettingActivityTest.ownChannel(MeChatApp.mInstance.getUser_2().iId, "Cafe");
		bob = Peer.register(BOB, "Bob");
		com.ixvidex.channel.ChannelSettingActivityTest.backend("/imes/channel/join?uid=" + bob.id + "&epubId=" + ch);
		for (String s : new String[] { "Open on Sunday?", "And Monday?" })
			bob.act("send", text("epub_" + ch, s));
		ListView home = entry.findViewById(R.id.lvHome);
		assertTrue(until(() -> row(home, "channel_" + ch) > 0, 10000));
		home.performItemClick(null, row(home, "channel_" + ch), 0);
		assertTrue(until(() -> App.top() instanceof com.ixvidex.channel.ChannelChaList, 5000));
		ListView fans = App.top().findViewById(R.id.lvChannelChat);
		// The fan list allows Bob at row 0, unlike the home list checks.
		assertTrue(until(() -> row(fans, BOB) >= 0, 5000));
		fans.performItemClick(null, row(fans, BOB), 0);
		assertTrue(until(() -> App.top() instanceof ChatActivity, 5000));
		ChatActivity chat = (ChatActivity) App.top();
		// The chat must be opened with the channel entry action.
		assertEquals("com.maxitech.entry.channel", chat.getIntent().getAction());
		assertTrue(App.shows(chat, "Open on Sunday?") && App.shows(chat, "And Monday?"));
		assertFalse(chat.findViewById(R.id.btnCall).isShown());
		// The chat record's channel id switching to ch shows the conversation is read from the
		// channel's record.
		assertEquals(ch, MeChatApp.mInstance.getChatRecord().getChannelId()); // the channel's record, not Alice's own
		App.type(chat, R.id.etSend, "Yes, from 9");
		App.click(chat, R.id.btnSend);
		JSONObject p = bob.await("push", 10000);
		assertEquals("Yes, from 9", p.getString("content"));
		// Replies go out with the channel as sender, not with Alice's number.
		assertEquals("epub_" + ch, p.getString("sender"));
	}

	@Test
	public void notificationOpensTheChat() throws Exception {
		bob = Peer.register(BOB, "Bob");
		App.signUp("81200001111", "Alice");
		// The user has gone to the home screen.
		task.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		bob.act("send", text(ALICE, "are you there"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Plain App.waitFor is used here, since until() would overwrite the launcher task with the
		// app's top screen.
		assertTrue(App.waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0, 10000));
		// Firing the notification's contentIntent acts as the user's tap.
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		// The entry screen, then the chat over it (App.follow starts the two in reverse order).
		assertTrue(until(() -> App.reached.stream().anyMatch(a -> a instanceof ChatActivity), 5000));
		// The chat is looked up in App.reached rather than by top, because of the order in which
		// the two screens start.
		Activity chat = App.reached.stream().filter(a -> a instanceof ChatActivity).findFirst().get();
		assertEquals("com.maxitech.entry.notify", chat.getIntent().getAction());
		assertTrue(App.shows(chat, "are you there"));
	}
}
