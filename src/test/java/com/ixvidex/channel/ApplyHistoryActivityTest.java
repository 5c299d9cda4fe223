package com.ixvidex.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApplyHistoryActivityTest {
	private int uid, cancelled, pending;

	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/**
	 * History with an approved channel, one application cancelled from another device and, if
	 * titled, one the backend has not reviewed yet.
	 */
	private Activity history(String pendingTitle) throws Exception {
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		uid = MeChatApp.mInstance.getUser_2().iId;
		ChannelSettingActivityTest.ownChannel(uid, "Museum");
		cancelled = ChannelSettingActivityTest.ownChannel(uid, "Zoo");
		ChannelSettingActivityTest.backend("/imes/channel/cancel?uid=" + uid + "&epubId=" + cancelled);
		if (pendingTitle != null) {
			pending = ChannelSettingActivityTest.ownChannel(uid, pendingTitle);
			ReflectionHelpers.setField(standinChannel(pending), "status", 0); // not reviewed yet
		}
		Activity my = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_CHANNEL, MyChannelActivity.class);
		App.waitFor(() -> App.shows(my, "Museum"), 5000);
		App.click(my, R.id.btnChannelHistory);
		App.waitFor(() -> App.top() instanceof ApplyHistoryActivity && App.shows(App.top(), "Zoo"), 5000);
		return App.top();
	}

	private static Object standinChannel(int id) {
		return ((Map<Integer, ?>) ReflectionHelpers.getStaticField(Standin.class, "channels")).get(id);
	}

	private static Activity tap(Activity a, String title, Class<? extends Activity> cls) {
		ListView lv = a.findViewById(R.id.lvChannel);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (((ChannelInfo) lv.getItemAtPosition(i)).sTitle.equals(title))
				lv.performItemClick(lv.getChildAt(i), i, i);
		App.waitFor(() -> cls.isInstance(App.top()), 5000);
		return App.top();
	}

	@Test
	public void historyShowsEachApplicationsStatus() throws Exception {
		Activity a = history(null);
		assertTrue(App.shows(a, "Museum"));
		assertTrue(App.shows(a, a.getString(R.string.STR_APPROVED)));
		assertTrue(App.shows(a, a.getString(R.string.STR_CANCEL)));
		assertTrue(tap(a, "Museum", com.ixvidex.mechat.GovermentNextActivity.class) != a);
	}

	@Test
	public void detailDeletesCancelledApplication() throws Exception {
		Activity h = history(null);
		Activity d = tap(h, "Zoo", HistoryDetailActivity.class);
		assertTrue(App.shows(d, d.getString(R.string.STR_CANCEL_TIPS)));
		App.click(d, R.id.btnCancelApply);
		assertTrue(App.waitFor(d::isFinishing, 5000));
		assertEquals(d.getString(R.string.STR_DELETE_CHANNEL_SUCC), App.toast());
		assertFalse(ChannelSettingActivityTest.backend("/imes/channel/myhistory?uid=" + uid).contains("Zoo"));
	}

	@Test
	public void detailCancelsPendingApplication() throws Exception {
		Activity h = history("Park");
		Activity d = tap(h, "Park", HistoryDetailActivity.class);
		assertTrue(App.shows(d, d.getString(R.string.STR_PROCESSING_TIPS)));
		App.click(d, R.id.btnCancelApply);
		assertTrue(App.waitFor(d::isFinishing, 5000));
		assertEquals(d.getString(R.string.STR_CANCEL_CHANNEL_SUCC), App.toast());
		assertEquals(3, (int) ReflectionHelpers.getField(standinChannel(pending), "status"));
	}

	@Test
	public void detailEditsApplication() throws Exception {
		Activity h = history(null);
		Activity d = tap(h, "Zoo", HistoryDetailActivity.class);
		App.click(d, R.id.btnEditApply);
		App.waitFor(() -> App.top() instanceof CreateChannelActivity, 3000);
		Activity e = App.top();
		assertEquals("About Zoo", ((android.widget.EditText) e.findViewById(R.id.etOrganizationDescription)).getText().toString());
		App.type(e, R.id.etOrganizationDescription, "Animals of the city");
		App.click(e, R.id.btnSubmit);
		assertTrue(App.waitFor(e::isFinishing, 5000));
		assertTrue(ChannelSettingActivityTest.backend("/imes/channel/myhistory?uid=" + uid).contains("Animals of the city"));
		shadowOf(d).receiveResult(new Intent(d, CreateChannelActivity.class), Activity.RESULT_OK, null);
		assertTrue(d.isFinishing());
	}
}
