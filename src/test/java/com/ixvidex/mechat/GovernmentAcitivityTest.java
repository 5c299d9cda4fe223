/*
 * Drives, under Robolectric, a path that starts in channel settings. The test goes through the
 * follow list's join button back to a new entry screen, then through Discover's first tile to the
 * category screen. There, following a channel owned by a registered peer must reach the backend
 * and change the button label. App.boot and App.shutdown bracket each test.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.ixvidex.channel.ChannelSettingActivityTest;
import com.ixvidex.channel.ChannelSettingAdpter;
import com.ixvidex.channel.MyFollowActivity;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GovernmentAcitivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void categoryFromDiscoverListsChannelAndFollowReachesBackend() throws Exception {
		Peer owner = Peer.register("13900002222", "Mayor");
		ChannelSettingActivityTest.ownChannel(owner.id, "Town Hall");
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		Activity f = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_FOLLOW, MyFollowActivity.class);
		assertTrue(App.waitFor(() -> f.findViewById(R.id.lyJoinFollow).isShown(), 5000));
		App.click(f, R.id.btnJoinChannel);
		// The top activity must be an entry screen and must not be the settings screen, so the
		// wait does not pass on the activity that was already in front.
		assertTrue(App.waitFor(() -> App.top() instanceof MechatEntry && App.top() != set, 3000));
		Activity entry = App.top();
		// The entry screen is made anew (CLEAR_TOP, standard launch mode): the user opens Discover.
		((AdapterView<?>) entry.findViewById(R.id.gvBottom)).performItemClick(null, 2, 2);
		View grid = entry.findViewById(R.id.discovery_view);
		// The Discover grid fills asynchronously, so the wait polls for a banner image to exist
		// before one is clicked.
		assertTrue(App.waitFor(() -> ChannelSettingActivityTest.find(grid, R.id.banner_img) != null, 5000));
		// The first tile of the Discover grid: E-government (category 24).
		ChannelSettingActivityTest.find(grid, R.id.banner_img).performClick();
		assertTrue(App.waitFor(() -> App.top() instanceof GovernmentAcitivity, 3000));
		Activity g = App.top();
		// The category screen loads its channel list asynchronously, so the wait polls until the
		// channel title is shown.
		assertTrue(App.waitFor(() -> App.shows(g, "Town Hall"), 8000));
		Button follow = (Button) ChannelSettingActivityTest.find(g.getWindow().getDecorView(), R.id.btnFollow);
		assertEquals(g.getString(R.string.STR_FOLLOW), follow.getText().toString());
		follow.performClick();
		// The follow request runs asynchronously, so the wait polls the backend's follow list for
		// the signed-in user. Any backend exception counts as not yet found, so only the 5 s
		// timeout can fail this step.
		assertTrue(App.waitFor(() -> {
			try {
				return ChannelSettingActivityTest.backend("/imes/channel/myfollows?uid=" + MeChatApp.mInstance.getUser_2().iId)
						.contains("Town Hall");
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		// The label is checked only after the backend has the follow, so it must switch to the
		// following text within 3 s.
		assertTrue(App.waitFor(() -> g.getString(R.string.STR_FOLLOWING).equals(follow.getText().toString()), 3000));
		// The peer is closed only when every assertion has passed, since a failed assertion throws
		// before this point.
		owner.close();
	}
}
