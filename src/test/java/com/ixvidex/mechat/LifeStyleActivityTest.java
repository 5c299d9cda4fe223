/*
 * Tests lifestyle article pushes. A push sent with Standin.inform reaches the signed-in user and
 * opens a LifeStyleActivity that shows the sender's name and loads the pushed link. It opens
 * either from the in-app popup or from a row in the chats list. lifestylePush sends the push, page
 * finds the opened screen among the reached activities, and row locates the sender's chats row.
 * Share and avatar links are driven through the web view client directly.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.RecentInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LifeStyleActivityTest {
	/**
	 * Pushed as the article link, then expected both as the page's loaded URL and as the shared
	 * text.
	 */
	private static final String LINK = "http://api.lifestyle.example/livestyle/article.aspx?id=7";

	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** The lifestyle service's operator pushes an article, with a picture the backend serves, to the user. */
	private static void lifestylePush(int inChatlist) throws Exception {
		String pic = "http://webapi.chatservice.example/files/tile.png";
		// inChatlist is 0 in the popup test and 1 in the chats-list test, which expects a chats
		// row for the sender.
		Standin.inform("live_01", "City Life", MeChatApp.mInstance.getUser_2().sNumber, 35, new JSONObject().put("body", "Ten cafés to try")
				.put("picture", pic).put("icon", pic).put("link", LINK).put("inChatlist", inChatlist));
	}

	/** The lifestyle page that opened, showing the sender's name and the pushed link. */
	private static Activity page() {
		// Searches every activity reached so far, not only the top one, so the page is found even
		// when another screen is in front.
		assertTrue(App.waitFor(() -> App.reached.stream().anyMatch(a -> a instanceof LifeStyleActivity), 5000));
		Activity a = App.reached.stream().filter(x -> x instanceof LifeStyleActivity).findFirst().get();
		assertTrue(App.shows(a, "City Life"));
		assertEquals(LINK, shadowOf((WebView) a.findViewById(R.id.webview_lifestyle)).getLastLoadedUrl());
		return a;
	}

	/** The chats list's position of the lifestyle number's row, or -1. */
	private static int row(ListView home) {
		// Scanning starts at 1, so position 0 is never returned; items that are not RecentInfo are
		// skipped.
		for (int i = 1; i < home.getCount(); i++)
			if (home.getItemAtPosition(i) instanceof RecentInfo && "live_01".equals(((RecentInfo) home.getItemAtPosition(i)).sNumber))
				return i;
		return -1;
	}

	@Test
	public void pushedArticleOpensFromThePopupAndShares() throws Exception {
		App.signUp("13800009801", "Lia");
		lifestylePush(0);
		ChatNotify notify = ReflectionHelpers.getField(App.service(), "chatNotify");
		View view = ReflectionHelpers.getField(notify, "btnRequestLeft");
		// The popup shows once the article's picture is downloaded.
		assertTrue(App.waitFor(view::isAttachedToWindow, 10000));
		// The banner view must be visible once the popup is attached, which shows the picture was
		// loaded.
		assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(notify, "imgvRequestBanner")).getVisibility());
		view.performClick();
		Activity a = page();
		// The page's share link hands the text after its third '=' to the system chooser.
		WebView web = a.findViewById(R.id.webview_lifestyle);
		// In this link the third '=' is the one after url, so everything after it, which is all of
		// LINK including its own '=', is what gets shared.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "zipchat://share?id=7&type=2&url=" + LINK);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LINK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// A share link without the url part shares nothing and the page stays.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "zipchat://share?id=7&type=2"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void chatsListRowOpensTheArticleWhoseAuthorLinkOpensAProfile() throws Exception {
		Peer writer = Peer.register("13900009801", "Mara");
		Activity entry = App.signUp("13800009802", "Lia");
		lifestylePush(1);
		ListView home = entry.findViewById(R.id.lvHome);
		// row returns -1 when no match is found, so the check for a value above 0 waits until the
		// sender's row exists.
		assertTrue(App.waitFor(() -> row(home) > 0, 10000));
		// The row shows the sender's name and the article's text.
		assertTrue(App.waitFor(() -> App.shows(entry, "City Life") && App.shows(entry, "Ten cafés to try"), 3000));
		home.performItemClick(null, row(home), row(home));
		Activity a = page();
		WebView web = a.findViewById(R.id.webview_lifestyle);
		// An avatar link carrying a uid opens that user's profile screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "zippi://avatar?uid=" + writer.id);
		assertTrue(App.waitFor(() -> App.top() instanceof PersonInfoActivity, 5000));
		// The profile screen gets action 4; the default of -1 would mean the extra was missing.
		assertEquals(4, App.top().getIntent().getIntExtra("action", -1));
		// The requested friend's nickname must equal the writer's registered name, which ties the
		// uid in the link to that account.
		assertEquals("Mara", MeChatApp.mInstance.getRequestFriend().getNickName());
		writer.close();
	}
}
