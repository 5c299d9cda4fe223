/*
 * Robolectric tests of MechatService: a push from another peer is shown and acknowledged, and one
 * sent while the server connection is down arrives after reconnecting; losing the network logs the
 * user out and its return logs them in again; ejecting the SD card shows a toast, and the boot and
 * user-present broadcasts start the service. Each test runs between App.boot() and App.shutdown().
 * The helpers reach into Standin's per-user record by reflection, scan the recent list for a
 * message text, or fake connectivity for both network types and broadcast the change.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.RecentInfo;

import java.util.Map;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MechatServiceTest {
	/**
	 * Peer registered by a test, kept in a field so tearDown can close it even when an assertion
	 * fails midway; it stays null in tests that register none.
	 */
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		if (bob != null)
			bob.close();
		// Runs after the peer is closed, so the peer's connection is gone before the app is shut
		// down.
		App.shutdown();
	}

	/** The stand-in's record of the signed-up user. */
	private static Object me() {
		// The map is private and static in Standin and its value type is not visible here, so the
		// record is returned as Object and its fields are read by reflection too.
		Map<Integer, ?> users = ReflectionHelpers.getStaticField(Standin.class, "usersById");
		// Keyed by the signed-in user's iId; get returns null if Standin holds no record for that
		// id.
		return users.get(MeChatApp.mInstance.getUser_2().iId);
	}

	private static boolean received(String text) {
		// Matches by substring of each entry's content, so a longer message containing the text
		// also counts; an empty list gives false.
		for (RecentInfo r : MeChatApp.mInstance.getRecentList())
			if (r.sContent.contains(text))
				return true;
		return false;
	}

	private static void network(boolean up) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are set to the same state, so whichever type the app checks
		// reports up or down alike.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// Changing the shadow's state notifies nobody by itself; this broadcast is what makes
		// receivers of CONNECTIVITY_ACTION react.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The callers assert right after network(...) without waiting, so the pump here is what
		// lets the broadcast be handled first.
		App.pump(50);
	}

	@Test
	public void pushesAreAcknowledgedAndHeldOnesArriveAfterReconnect() throws Exception {
		App.signUp("13800002221", "Max");
		String mine = MeChatApp.mInstance.getUser_2().sNumber;
		bob = Peer.register("6213800002222", "Bob");
		bob.act("send", new JSONObject().put("type", 0).put("content", "first note").put("id", 1).put("receiver", mine));
		assertTrue(App.waitFor(() -> received("first note"), 10000));
		// The map is fetched once and then polled, so it must be the live object in the record;
		// its draining is how the test sees the app acknowledge the push.
		Map<String, ?> pending = ReflectionHelpers.getField(me(), "pending");
		assertTrue(App.waitFor(pending::isEmpty, 5000));
		// The server drops the connection; what is sent meanwhile waits there.
		WebSocket old = ReflectionHelpers.getField(me(), "conn");
		// Closing the server's side of the socket simulates the server dropping the connection.
		old.close();
		// Waiting until it is closed ensures the next message is sent while the app is
		// disconnected.
		assertTrue(App.waitFor(() -> !old.isOpen(), 5000));
		bob.act("send", new JSONObject().put("type", 0).put("content", "while away").put("id", 2).put("receiver", mine));
		// The longer timeout covers the app noticing the drop and reconnecting before the held
		// message can arrive.
		assertTrue(App.waitFor(() -> received("while away"), 40000));
		// A different socket object in the record shows the app opened a new connection.
		assertNotSame(old, ReflectionHelpers.getField(me(), "conn"));
		assertTrue(App.waitFor(pending::isEmpty, 5000));
	}

	@Test
	public void networkLossLogsOutAndItsReturnLogsInAgain() {
		App.signUp("13800002223", "Net");
		// Login must be true before the network is cut, or the false check below could pass
		// without the network mattering.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getUser_2().bLogin, 10000));
		network(false);
		assertFalse(MechatService.bNetWorkOK);
		assertFalse(MeChatApp.mInstance.getUser_2().bLogin);
		network(true);
		assertTrue(MechatService.bNetWorkOK);
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getUser_2().bLogin, 30000));
	}

	@Test
	public void ejectedCardIsToldAndAnyBroadcastOfItsFiltersStartsTheService() {
		App.signUp("13800002224", "Ed");
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, android.net.Uri.parse("file:///sdcard")));
		App.pump(50);
		// The toast text must equal the string resource exactly.
		assertEquals(app.getString(R.string.STR_SDCARD_PULLOUT), App.toast());
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT }) {
			// Android finds the receiver by the manifest's filter and hands it the broadcast.
			Intent i = new Intent(action);
			// Takes the first receiver resolved for the action; the next line checks that it is
			// MechatService_BR.
			android.content.pm.ResolveInfo r = app.getPackageManager().queryBroadcastReceivers(i, 0).get(0);
			assertEquals(MechatService.MechatService_BR.class.getName(), r.activityInfo.name);
			// Called directly on a fresh receiver with the same intent.
			new MechatService.MechatService_BR().onReceive(app, i);
			// getNextStartedService consumes the queue of started services, so each iteration
			// checks the start caused by its own action.
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(MechatService.class.getName(), started.getComponent().getClassName());
		}
	}
}
