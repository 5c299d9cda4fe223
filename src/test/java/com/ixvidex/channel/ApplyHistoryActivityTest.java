package com.ixvidex.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplyHistoryActivityTest {
	/**
	 * Set by history; read by status and by the tests.
	 */
	private int uid, pending;

	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/**
	 * History with an approved channel, an application cancelled from another device, one the
	 * operator rejected and, if titled, one not reviewed yet.
	 */
	private Activity history(String pendingTitle) throws Exception {
		// Builds the fixture: an approved "Museum", a "Zoo" application cancelled by a direct
		// backend request, and a "Fair" application rejected with a reason, plus an optional
		// pending one. It then opens the history from MyChannelActivity. The tests check the
		// status labels, the detail screen's reason, deleting a cancelled application, cancelling
		// a pending one, and editing.
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		uid = MeChatApp.mInstance.getUser_2().iId;
		ChannelSettingActivityTest.ownChannel(uid, "Museum");
		// apply returns the new application's id, which the cancel query then names.
		ChannelSettingActivityTest.backend("/imes/channel/cancel?uid=" + uid + "&epubId=" + ChannelSettingActivityTest.apply(uid, "Zoo"));
		Standin.review(ChannelSettingActivityTest.apply(uid, "Fair"), false, "No ID card");
		if (pendingTitle != null)
			pending = ChannelSettingActivityTest.apply(uid, pendingTitle);
		Activity my = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.MY_CHANNEL, MyChannelActivity.class);
		// Waiting for "Museum" makes sure the approved channel has loaded before the history
		// button is tapped.
		assertTrue(App.waitFor(() -> App.shows(my, "Museum"), 5000));
		App.click(my, R.id.btnChannelHistory);
		// "Fair" showing means the history list has loaded, not just opened.
		assertTrue(App.waitFor(() -> App.top() instanceof ApplyHistoryActivity && App.shows(App.top(), "Fair"), 5000));
		return App.top();
	}

	/** The status flag of the user's application with that id, as the backend gives it. */
	private int status(int id) throws Exception {
		// Looks the id up in the myhistory JSON array; the flag is nested under "status", and -1
		// means no such application.
		JSONArray a = new JSONArray(ChannelSettingActivityTest.backend("/imes/channel/myhistory?uid=" + uid));
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getInt("id") == id)
				return a.getJSONObject(i).getJSONObject("status").getInt("flag");
		return -1;
	}

	private static Activity tap(Activity a, String title, Class<? extends Activity> cls) {
		ListView lv = a.findViewById(R.id.lvChannel);
		for (int i = 0; i < lv.getCount(); i++)
			if (((ChannelInfo) lv.getItemAtPosition(i)).sTitle.equals(title))
				lv.performItemClick(null, i, i);
		assertTrue(App.waitFor(() -> cls.isInstance(App.top()), 5000));
		return App.top();
	}

	@Test
	public void historyShowsEachApplicationsStatus() throws Exception {
		Activity a = history("Park");
		assertTrue(App.shows(a, "Museum"));
		for (int s : new int[] { R.string.STR_APPROVED, R.string.STR_CANCEL, R.string.STR_REJECTED, R.string.STR_PROCESSING })
			assertTrue(App.shows(a, a.getString(s)));
		// The approved channel opens its own screen instead of a history detail.
		assertTrue(tap(a, "Museum", com.ixvidex.mechat.GovermentNextActivity.class) != a);
	}

	@Test
	public void detailShowsTheReasonOfARejection() throws Exception {
		Activity d = tap(history(null), "Fair", HistoryDetailActivity.class);
		assertTrue(App.shows(d, d.getString(R.string.STR_REJECTED)));
		assertTrue(App.shows(d, "No ID card"));
	}

	@Test
	public void detailDeletesCancelledApplication() throws Exception {
		Activity h = history(null);
		Activity d = tap(h, "Zoo", HistoryDetailActivity.class);
		assertTrue(App.shows(d, d.getString(R.string.STR_CANCEL_TIPS)));
		App.click(d, R.id.btnCancelApply);
		assertTrue(App.waitFor(d::isFinishing, 5000));
		assertEquals(d.getString(R.string.STR_DELETE_CHANNEL_SUCC), App.toast());
		// The deleted application disappears from the backend's history, not just from the screen.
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
		// After the cancel, the backend reports flag 3 for the pending application.
		assertEquals(3, status(pending));
	}

	@Test
	public void detailEditsApplication() throws Exception {
		Activity h = history(null);
		Activity d = tap(h, "Zoo", HistoryDetailActivity.class);
		App.click(d, R.id.btnEditApply);
		assertTrue(App.waitFor(() -> App.top() instanceof CreateChannelActivity, 3000));
		Activity e = App.top();
		// The edit form is prefilled with the "About Zoo" description that apply sent.
		assertEquals("About Zoo", ((android.widget.EditText) e.findViewById(R.id.etOrganizationDescription)).getText().toString());
		App.type(e, R.id.etOrganizationDescription, "Animals of the city");
		App.click(e, R.id.btnSubmit);
		assertTrue(App.waitFor(e::isFinishing, 5000));
		assertTrue(ChannelSettingActivityTest.backend("/imes/channel/myhistory?uid=" + uid).contains("Animals of the city"));
		// The saved edit closes the detail too; the history, in front again, shows it waiting for review.
		assertTrue(App.waitFor(() -> d.isFinishing() && App.top() == h, 5000));
		assertTrue(App.waitFor(() -> App.shows(h, h.getString(R.string.STR_PROCESSING)), 5000));
	}
}
