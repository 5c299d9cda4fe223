/*
 * Checks the user's own channel list. Two channels owned by the signed-in user are listed, typing
 * narrows the list, and a sync that brings a third channel keeps the filter. Tapping a row then
 * opens the channel's wall. The channels are created on the backend through
 * ChannelSettingActivityTest helpers before the list screen opens.
 */
package com.ixvidex.channel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.ixvidex.mechat.GovermentNextActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyChannelActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void myChannelsListFilterAndOpenWall() throws Exception {
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		int uid = MeChatApp.mInstance.getUser_2().iId;
		ChannelSettingActivityTest.ownChannel(uid, "Harbour");
		ChannelSettingActivityTest.ownChannel(uid, "Town");
		Activity a = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_CHANNEL, MyChannelActivity.class);
		assertTrue(App.waitFor(() -> App.shows(a, "Harbour") && App.shows(a, "Town"), 5000));
		// "har" matches "Harbour" and "Sharp Street" but not "Town", and the later assertions rely
		// on exactly that split.
		App.type(a, R.id.etChannel, "har");
		// Gives the filter a moment to apply before the rows are checked.
		App.pump(50);
		assertTrue(App.shows(a, "Harbour"));
		assertFalse(App.shows(a, "Town"));
		// A sync that brings a new channel keeps the typed filter.
		ChannelSettingActivityTest.ownChannel(uid, "Sharp Street");
		// The right title image triggers a fresh sync, which must bring in the channel created on
		// the backend just above.
		App.click(a, R.id.imgvSingleRight);
		assertTrue(App.waitFor(() -> App.shows(a, "Sharp Street"), 5000));
		assertTrue(App.shows(a, "Harbour"));
		assertFalse(App.shows(a, "Town"));
		ListView lv = a.findViewById(R.id.lvChannel);
		// The wall that opens must show Harbour, so Harbour is expected at row 0 of the filtered
		// list.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof GovermentNextActivity, 5000));
		assertTrue(App.waitFor(() -> App.shows(App.top(), "Harbour"), 5000));
		App.shot(App.top(), "h17-wall");
	}
}
