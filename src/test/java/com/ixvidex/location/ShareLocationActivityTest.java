/*
 * Robolectric tests of the screen that picks a place to share. Before openShare, each test sets
 * where the device position comes from: either the shadowed network location provider, switched on
 * and later fed a fix, or, with it off, the SIM's IMSI and GSM cell. openShare has Bob write
 * first, opens his chat as Alice and picks the share row of the attach dialog. The tests then read
 * the places in the lvLocation and lvSearch lists through names() and check what Bob receives once
 * a place is sent.
 */
package com.ixvidex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.GovernmentLocationActivity.LocationItem;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.RecentInfo;

import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareLocationActivityTest {
	private static final String ALICE = "6281200001111", BOB = "6281200002222";
	private Peer bob;
	/**
	 * Set by openShare; the sending test expects App.follow() to return this same activity.
	 */
	private ChatActivity chat;

	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() throws Exception {
		if (bob != null)
			bob.closeBlocking();
		App.shutdown();
	}

	/**
	 * This manager is shadowed by Robolectric, so the helpers below change what the app's
	 * LocationManager reports.
	 */
	private static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The device's network location provider, on or off. */
	public static void networkProvider(boolean on) {
		// Each test calls this before openShare, so the screen opens with the provider already in
		// the wanted state.
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** The network provider finds the device at lat, lon. */
	public static void fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The fix is stamped with the current wall-clock time rather than left at zero.
		l.setTime(System.currentTimeMillis());
		shadowOf(locations()).simulateLocation(l);
	}

	/** The SIM (its IMSI starts with mcc and mnc) and the GSM cell the phone is in. */
	public static void cell(String imsi, int lac, int cid) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation c = new GsmCellLocation();
		// A lac and cid of 0, 0 is what the failure test uses for a phone with no cell to look up.
		c.setLacAndCid(lac, cid);
		shadowOf(tm).setSubscriberId(imsi);
		// EDGE is a GSM network type, which matches the GsmCellLocation handed out below.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		shadowOf(tm).setCellLocation(c);
	}

	/** Bob writes first; Alice opens his chat and picks "share location" from its attach menu. */
	private ShareLocationActivity openShare() throws Exception {
		bob = Peer.register(BOB, "Bob");
		Activity entry = App.signUp("81200001111", "Alice");
		// A plain type 0 message from Bob is what puts his row into Alice's recent list.
		bob.act("send", new JSONObject().put("receiver", ALICE).put("type", 0).put("content", "where are you?").put("id", 1));
		ListView lv = entry.findViewById(R.id.lvHome);
		assertTrue(App.waitFor(() -> {
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (lv.getAdapter().getItem(i) instanceof RecentInfo && BOB.equals(((RecentInfo) lv.getAdapter().getItem(i)).sNumber)) {
					lv.performItemClick(null, i, 0);
					return true;
				}
			return false;
		}, 10000));
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		chat = (ChatActivity) App.top();
		// imgvMore opens the attach dialog. App.dialog finds it by the share-location label, and
		// the row at position 4 is clicked.
		App.click(chat, R.id.imgvMore);
		((AlertDialog) App.dialog(chat.getString(R.string.STR_SHARE_LOCATION))).getListView().performItemClick(null, 4, 4);
		assertTrue(App.waitFor(() -> App.top() instanceof ShareLocationActivity, 5000));
		return (ShareLocationActivity) App.top();
	}

	/** The names the list shows, in order. */
	private static String names(ListView lv) {
		StringBuilder b = new StringBuilder();
		// The adapter null check lets names() return an empty string before the list is filled, so
		// polls on it do not throw.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			b.append(i > 0 ? "|" : "").append(((LocationItem) lv.getAdapter().getItem(i)).location);
		return b.toString();
	}

	@Test
	public void placeNearMeIsSentToPeer() throws Exception {
		networkProvider(true);
		ShareLocationActivity share = openShare();
		// The fix is simulated only after the screen is open.
		fix(-6.1765, 106.8300);
		ListView lv = share.findViewById(R.id.lvLocation);
		// Within 500 m of the device, nearest first.
		assertTrue(App.waitFor(() -> names(lv).equals("Gambir Station|Monas"), 10000));
		// Position 1 is the second name listed, Monas.
		lv.performItemClick(null, 1, 1);
		// menu_btn sends the chosen place: the screen must finish and the chat come back on top.
		App.click(share, R.id.menu_btn);
		assertTrue(App.waitFor(share::isFinishing, 5000));
		// The place goes back to the chat.
		assertTrue(App.follow() == chat);
		JSONObject p = bob.await("push", 10000);
		assertEquals(ChatInfo.TYPE_SHARE_LOCATION, p.getInt("type"));
		JSONObject place = new JSONObject(p.getString("content"));
		assertEquals("Monas", place.getString("name"));
		assertEquals("Jl. Medan Merdeka, Gambir, Jakarta", place.getString("address"));
		// This is the place's own latitude, not the device fix of -6.1765.
		assertEquals(-6.175392, place.getDouble("lat"), 1e-9);
		// The map snapshot went up as a JPEG.
		byte[] jpg = new URL(p.getString("url")).openStream().readAllBytes();
		// The bytes FF D8 are the JPEG start-of-image marker.
		assertTrue((jpg[0] & 0xff) == 0xff && (jpg[1] & 0xff) == 0xd8);
	}

	@Test
	public void withoutLocationProviderTheCellGivesThePosition() throws Exception {
		networkProvider(false);
		// With the provider off, only this IMSI, lac 10202 and cid 30303 can locate the phone, and
		// they must yield the two expected places.
		cell("510101234567890", 10202, 30303);
		ShareLocationActivity share = openShare();
		ListView lv = share.findViewById(R.id.lvLocation);
		assertTrue(App.waitFor(() -> names(lv).equals("Gedung Sate|Lapangan Gasibu"), 10000));
	}

	/** With no location provider and no cell to look up, the user is told so and the spinner goes away. */
	@Test
	public void withoutProviderOrCellTheFailureIsShown() throws Exception {
		networkProvider(false);
		cell("510101234567890", 0, 0);
		ShareLocationActivity share = openShare();
		// The poll waits for the failure toast; the assertion after it checks that the progress
		// dialog was dismissed too.
		assertTrue(App.waitFor(() -> share.getString(R.string.STR_GET_LOCATION_FAIL).equals(App.toast()), 10000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void addressSearchListsMatchesAndPicksOne() throws Exception {
		networkProvider(true);
		ShareLocationActivity share = openShare();
		fix(-6.1765, 106.8300);
		ListView near = share.findViewById(R.id.lvLocation), found = share.findViewById(R.id.lvSearch);
		assertTrue(App.waitFor(() -> names(near).length() > 0, 10000));
		EditText et = share.findViewById(R.id.etLocation);
		// Blank input is refused with a toast, read right away without a wait, before any search
		// starts.
		et.setText("  ");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(share.getString(R.string.STR_INPUT_ADDRESS), App.toast());
		et.setText("diponegoro bandung");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Search results go into the separate lvSearch list, which must become visible.
		assertTrue(App.waitFor(() -> found.isShown() && names(found).equals("Gedung Sate|Lapangan Gasibu"), 10000));
		// Picking the first result switches back to the nearby list, with that place listed first.
		found.performItemClick(null, 0, 0);
		// The picked place heads the places near it.
		assertTrue(App.waitFor(() -> near.isShown() && names(near).equals("Gedung Sate|Gedung Sate|Lapangan Gasibu"), 10000));
	}
}
