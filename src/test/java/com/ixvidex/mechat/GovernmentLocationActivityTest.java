/*
 * Tests picking a place for a channel wall post. With a network provider and a fixed position, the
 * place list fills with nearby entries and the chosen one is stored with the post. With no
 * provider and an unknown cell, a failure toast appears instead. postScreen is shared by both
 * tests: it creates a channel owned by the signed-in user, opens it from My channels and reaches
 * the post screen, storing uid and id for later backend queries. Each test sets the provider state
 * before calling postScreen.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.channel.ChannelSettingActivityTest;
import com.ixvidex.channel.ChannelSettingAdpter;
import com.ixvidex.channel.MyChannelActivity;
import com.ixvidex.location.ShareLocationActivityTest;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GovernmentLocationActivityTest {
	/**
	 * Set by postScreen: uid is the signed-in user's id and id is the new channel's id. Both are
	 * used to query the backend timeline after posting.
	 */
	private int uid, id;

	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** The post screen of the owner's channel, from "My channels", its wall and the write button. */
	private GovernmentPostActivity postScreen() throws Exception {
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		// The channel owner is the signed-in app user, which is why the channel appears under My
		// channels.
		uid = MeChatApp.mInstance.getUser_2().iId;
		id = ChannelSettingActivityTest.ownChannel(uid, "Harbour");
		Activity my = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_CHANNEL, MyChannelActivity.class);
		assertTrue(App.waitFor(() -> App.shows(my, "Harbour"), 15000));
		ListView lv = my.findViewById(R.id.lvChannel);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof GovermentNextActivity, 10000));
		// On the wall, the view with the refresh id is the control that opens the post screen.
		App.click(App.top(), R.id.refresh);
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentPostActivity, 3000));
		return (GovernmentPostActivity) App.top();
	}

	@Test
	public void nearbyPlaceIsPickedForThePost() throws Exception {
		ShareLocationActivityTest.networkProvider(true);
		GovernmentPostActivity p = postScreen();
		App.click(p, R.id.location_rl);
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentLocationActivity, 3000));
		Activity places = App.top();
		// The fix is supplied only after the place screen is on top; the list is then polled until
		// it has filled from that position.
		ShareLocationActivityTest.fix(-6.1765, 106.8300);
		ListView lv = places.findViewById(R.id.location_lv);
		// The places within 500 m, nearest first, with their distance.
		assertTrue(App.waitFor(() -> lv.getAdapter().getCount() == 2, 10000));
		assertEquals("Gambir Station", ((GovernmentLocationActivity.LocationItem) lv.getAdapter().getItem(0)).location);
		assertTrue(App.shows(places, "338"));
		// Picks position 1 rather than the first place, so the stored location shows the picked
		// item was used and not the nearest. The place screen must finish at once.
		lv.performItemClick(null, 1, 1);
		assertTrue(places.isFinishing());
		// Back in front, the post screen gets the place.
		assertTrue(App.follow() == p);
		assertEquals("Monas", ((TextView) p.findViewById(R.id.location_tv)).getText().toString());
		App.type(p, R.id.wall_content_et, "Meet at the monument");
		App.click(p, R.id.post_btn);
		// Posting closes the post screen, and only after that is the first timeline entry read
		// back from the backend.
		assertTrue(App.waitFor(p::isFinishing, 5000));
		JSONObject post = new JSONObject(ChannelSettingActivityTest.backend("/imes/wall/timeline?uid=" + uid + "&epubid=" + id))
				.getJSONArray("timeline").getJSONObject(0);
		assertEquals("Monas", post.getString("location"));
	}

	@Test
	public void unknownCellWithoutLocationProviderFails() throws Exception {
		ShareLocationActivityTest.networkProvider(false);
		ShareLocationActivityTest.cell("510101234567890", 10101, 99999);
		GovernmentPostActivity p = postScreen();
		App.click(p, R.id.location_rl);
		// With no provider and an unrecognised cell there is no position to use, so the failure
		// toast is the only outcome checked.
		assertTrue(App.waitFor(() -> p.getString(R.string.STR_GET_LOCATION_FAIL).equals(App.toast()), 10000));
	}
}
