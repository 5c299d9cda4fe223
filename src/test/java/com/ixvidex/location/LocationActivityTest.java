/*
 * Robolectric tests of the screen that shows a place shared in a chat. A Peer registered as Bob
 * sends Alice a type-39 message whose content is the place as JSON. sharedByBob then signs Alice
 * up and opens Bob's conversation from the home list, and tapBubble taps the place bubble. Each
 * test boots the app in setUp; tearDown closes Bob's connection, if a test made one, before
 * shutting the app down.
 */
package com.ixvidex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.RecentInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
	/**
	 * Alice's number is the local number passed to App.signUp with 62 in front, so peers address
	 * her by these digits.
	 */
	private static final String ALICE = "6281200001111", BOB = "6281200002222";
	/**
	 * Set only by sharedByBob, so tearDown closes it only in tests that got that far.
	 */
	private Peer bob;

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

	/** Bob shares a place; Alice opens his conversation from the recent list. */
	private ChatActivity sharedByBob(JSONObject place) throws Exception {
		Activity entry = App.signUp("81200001111", "Alice");
		bob = Peer.register(BOB, "Bob");
		// The place travels as a JSON string in content, beside a tile URL, under type 39, which
		// is the type bubble() looks for.
		bob.act("send", new JSONObject().put("receiver", ALICE).put("type", 39).put("content", place.toString())
				.put("url", "http://webapi.chatservice.example/files/tile.png").put("id", 1));
		ListView lv = entry.findViewById(R.id.lvHome);
		// Polls until Bob's row appears in the recent list and clicks it inside the same pass, so
		// the click uses the index that was just found.
		assertTrue(App.waitFor(() -> {
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (lv.getAdapter().getItem(i) instanceof RecentInfo && BOB.equals(((RecentInfo) lv.getAdapter().getItem(i)).sNumber)) {
					lv.performItemClick(null, i, 0);
					return true;
				}
			return false;
		}, 10000));
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		return (ChatActivity) App.top();
	}

	/** Taps the location bubble of the chat. */
	private static void tapBubble(ChatActivity chat) {
		assertTrue(App.waitFor(() -> bubble(chat) != null, 5000));
		bubble(chat).performClick();
		App.follow();
	}

	private static View bubble(ChatActivity chat) {
		ListView lv = chat.findViewById(R.id.lvChat);
		// Only rows laid out as children are searched, so a bubble scrolled out of view is not
		// found; a match must be shown and tagged with a type-39 ChatInfo.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i).findViewById(R.id.imgvPicLeft);
			if (v != null && v.isShown() && v.getTag() instanceof ChatInfo && ((ChatInfo) v.getTag()).iType == 39)
				return v;
		}
		return null;
	}

	@Test
	public void sharedLocationShowsAndOpensInMapApp() throws Exception {
		tapBubble(sharedByBob(new JSONObject().put("name", "Monas").put("address", "Gambir, Jakarta").put("lat", -6.1754).put("lon", 106.8272)));
		Activity a = App.top();
		assertTrue(a instanceof LocationActivity);
		assertTrue(App.shows(a, "Monas") && App.shows(a, "Gambir, Jakarta"));
		App.click(a, R.id.menu_btn);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The expected URI gives lat,lon both as the point and in the q query, with the place name
		// in parentheses as its label.
		assertEquals("geo:-6.1754,106.8272?q=-6.1754,106.8272(Monas)", i.getDataString());
	}

	@Test
	public void placeWithoutAddressDoesNotOpen() throws Exception {
		ChatActivity chat = sharedByBob(new JSONObject().put("name", "Monas").put("lat", 1).put("lon", 2));
		tapBubble(chat);
		// The chat staying on top shows that tapping a place without an address started no other
		// screen.
		assertTrue(App.top() == chat);
	}
}
