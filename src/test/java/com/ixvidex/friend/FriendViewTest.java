/*
 * Follows a contact card opened from a one-to-one chat. The friends tab lists Bob, and the chat's
 * title opens his card showing the phone-book name. The call button dials the stored number, and
 * the edit flow renames the contact both in the phone book and on the card. Before each test,
 * setup installs the contacts provider and brings the app's own package to the front.
 */
package com.ixvidex.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.start.App;
import com.ixvidex.start.Contacts;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoFriendTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendViewTest {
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
	public void contactCardFromChatTitleRenamesContact() throws Exception {
		Peer.register("6281200002222", "Bob");
		// The phone-book entry carries its own name, "Bobby", which the card must show instead of
		// the registered name "Bob".
		Contacts.add("Bobby", "+6281200002222");
		Activity entry = App.signUp("81200001111", "Alice");
		GridView tabs = (GridView) entry.findViewById(R.id.gvBottom);
		// Position 1 of the bottom grid is the friends tab.
		tabs.performItemClick(tabs.getChildAt(1), 1, 1);
		ListView friends = (ListView) entry.findViewById(R.id.lvFriend);
		assertTrue(App.waitFor(() -> friends.getChildCount() > 0, 5000));
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		App.click(App.top(), R.id.tvTitle);
		assertTrue(App.waitFor(() -> App.top() instanceof FriendView, 5000));
		Activity card = App.top();
		assertTrue(App.shows(card, "Bobby"));
		App.click(card, R.id.btnMakeCall);
		// The dial intent uses the number exactly as stored in the phone book, plus sign included.
		assertEquals("tel:+6281200002222", shadowOf(card).getNextStartedActivity().getDataString());
		App.click(card, R.id.btnEditContact);
		// follow moves to the editor that the edit button started.
		Activity editor = App.follow();
		assertTrue(App.shows(editor, "Bobby"));
		App.type(editor, R.id.etModify, "Robert");
		App.click(editor, R.id.btnConfirm);
		assertTrue(editor.isFinishing());
		// The editor's result goes back to the card.
		assertTrue(App.follow() == card);
		// The phone book itself now holds the new name, not only the screen.
		assertEquals("Robert", Contacts.name("+6281200002222"));
		assertTrue(App.shows(card, "Robert"));
	}
}
