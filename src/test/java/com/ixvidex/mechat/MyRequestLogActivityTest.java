/*
 * Robolectric test that a friend request sent by another peer appears in MyRequestLogActivity's
 * list, that tapping its row opens a PersonInfoActivity showing the sender with an Accept option,
 * and that once she is accepted the same row opens a new profile. setUp boots the app, installs
 * contacts and brings the app's package to the front before each test.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.ixvidex.start.App;
import com.ixvidex.start.Contacts;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.PersonInfoFriendTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyRequestLogActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
		Contacts.install();
		PersonInfoFriendTest.front("com.ixvidex.talk1");
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void receivedRequestIsLoggedAndLeadsToItsProfile() throws Exception {
		App.signUp("81200001111", "Alice");
		Peer carol = Peer.register("6281200003333", "Carol");
		// Request body with Carol's phone, her name, empty content, the receiver number and her
		// id.
		JSONObject req = new JSONObject().put("sender", carol.phone).put("name", "Carol").put("content", "")
				.put("receiver", "6281200001111").put("id", carol.id);
		// Reparsing req.toString() gives a separate object, so adding "type" 31 does not change
		// req.
		carol.act("send", new JSONObject(req.toString()).put("type", 31));
		// A non-null result for type 2 shows the request has reached the app; launching the log
		// before that could find an empty list.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getFriendsByType(2) != null, 5000));
		// The notices of ChatNotify that open the log (types 33, 34) are never shown by the service: started from the manifest.
		Activity log = App.launch(MyRequestLogActivity.class);
		ListView list = (ListView) log.findViewById(R.id.lvLog);
		assertTrue(list.getAdapter().getCount() >= 1);
		// Clicks position 0 with no view and id 0; only one request was sent, so that row is
		// Carol's.
		list.performItemClick(null, 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof PersonInfoActivity, 5000));
		assertTrue(App.waitFor(() -> App.shows(App.top(), "Carol") && App.shows(App.top(), "Accept"), 5000));
		// accepted there, she is an app user: her row opens her profile, not "Not a user yet"
		Activity profile = App.top();
		App.click(profile, R.id.btnAction1);
		// Accepting asks for confirmation; the dialog with this text is confirmed with its OK
		// button.
		App.clickDialog(profile.getString(R.string.STR_ACCEPT_TIPS), R.id.btnPopuOk);
		// Carol counts as accepted once a contact with her exact phone string appears.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getContactList().stream().anyMatch(f -> f.getPhoneNumber().equals(carol.phone)), 5000));
		// Same list in the log activity as before; the second check requires a profile other than
		// the first one.
		list.performItemClick(null, 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof PersonInfoActivity && App.top() != profile, 5000));
	}
}
