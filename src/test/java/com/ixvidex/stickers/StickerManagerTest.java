package com.ixvidex.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.gift.StickerDetailsActivity;
import com.ixvidex.gift.StickerMainActivity;
import com.ixvidex.gift.StickerMainActivityTest;
import com.ixvidex.mechat.ChatActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.start.Peer;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.RecentInfo;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StickerManagerTest {
	/**
	 * ALICE is the number that signUp types with 62 in front, the form in which Bob addresses her.
	 */
	private static final String ALICE = "6281200001111", BOB = "6281200002222";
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

	/** The shown grid of the sticker pager whose adapter is of that kind. */
	private static GridView grid(ViewGroup pager, Class<?> kind) {
		// Walks the pager's present pages and returns the first gvEmoji grid whose adapter is an
		// instance of kind, or null when no page matches.
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView g = pager.getChildAt(i).findViewById(R.id.gvEmoji);
			if (g != null && kind.isInstance(g.getAdapter()))
				return g;
		}
		return null;
	}

	/** The set's hit count at the stand-in, as its catalogue gives it. */
	private static int hits() {
		try (InputStream in = new URL("http://webapi.chatservice.example/chat/emotions/detail/1").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("hits");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void stickerSetDownloadedFromPanelIsSentToFriend() throws Exception {
		Activity entry = App.signUp("81200001111", "Alice");
		bob = Peer.register(BOB, "Bob");
		bob.act("send", new JSONObject().put("receiver", ALICE).put("type", 0).put("content", "hi").put("id", 1));
		ListView home = entry.findViewById(R.id.lvHome);
		// App.waitFor follows the app between polls until Bob's recent row appears, then clicks it
		// in the same pass.
		assertTrue(App.waitFor(() -> {
			for (int i = 0; i < home.getAdapter().getCount(); i++)
				if (home.getAdapter().getItem(i) instanceof RecentInfo && BOB.equals(((RecentInfo) home.getAdapter().getItem(i)).sNumber)) {
					home.performItemClick(null, i, 0);
					return true;
				}
			return false;
		}, 10000));
		assertTrue(App.waitFor(() -> App.top() instanceof ChatActivity, 5000));
		ChatActivity chat = (ChatActivity) App.top();
		App.click(chat, R.id.imgvSmile);
		assertTrue(chat.findViewById(R.id.lyEmoji).isShown());
		// The panel's "+" opens the store; the set is downloaded there.
		App.click(chat, R.id.btnAdd);
		App.follow();
		// The store counts as ready only once it shows the set's title "Tiles", not merely when it
		// is on top.
		assertTrue(App.waitFor(() -> App.top() instanceof StickerMainActivity && App.shows(App.top(), "Tiles"), 10000));
		Activity store = App.top();
		StickerMainActivityTest.row(((PullToRefreshListView) store.findViewById(R.id.lvRingtones)).getRefreshableView(), 0);
		assertTrue(App.waitFor(() -> App.top() instanceof StickerDetailsActivity && App.shows(App.top(), "One plain tile"), 10000));
		Activity detail = App.top();
		App.click(detail, R.id.gifProgressBar);
		// Fetched, unpacked and kept; its hit counted at the stand-in.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.isDownloadedSticker(1), 10000));
		assertTrue(App.shows(detail, detail.getString(R.string.STR_DOWNLLOADED)));
		StickerTypeInfo set = MeChatApp.mInstance.getStickerTypeInfos().get(0);
		assertTrue(set.InitStickerVaild());
		assertTrue(App.waitFor(() -> hits() == 1, 5000));
		App.click(detail, R.id.imgvBack);
		App.click(store, R.id.imgvBack);
		// The system hands the store's result back to the chat under the panel's request code.
		ShadowActivity s = shadowOf(store);
		shadowOf(chat).callOnActivityResult(17, s.getResultCode(), s.getResultIntent());
		App.pump(50);
		AdapterView<?> types = chat.findViewById(R.id.hlvSticketType);
		// Once the result is handed back, the type strip holds two entries; index 1 is chosen and
		// the first cell of its grid is sent.
		assertEquals(2, types.getAdapter().getCount());
		types.performItemClick(types.getChildAt(1), 1, 1);
		App.pump(50);
		GridView cells = grid(chat.findViewById(R.id.pageSticketGrid), StickerItemAdpter.class);
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		App.pump(1000);
		// Bob's await keeps following the app until a push arrives; it must carry the sticker type
		// and the set's sFolder as content.
		JSONObject p = bob.await("push", 5000);
		assertEquals(ChatInfo.TYPE_STICKER, p.getInt("type"));
		assertEquals(set.sFolder, p.getString("content"));
	}
}
