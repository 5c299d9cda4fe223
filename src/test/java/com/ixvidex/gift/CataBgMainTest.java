/*
 * Tests the two background pickers reached from the Discover strip. The first "Top" picture is
 * previewed and downloaded, Set opens the crop screen, and saving the crop applies the picture.
 * The action constant decides whether it becomes the chat background or the system wallpaper.
 * pickFirst runs the whole path for a strip position and an action, and each test then checks the
 * result that action selects.
 */
package com.ixvidex.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.widget.GridView;

import com.ixvidex.crop.CropImage;
import com.ixvidex.gift.CataBgMainAdpter.ChatBg;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CataBgMainTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** From the strip: the first "Top" picture, previewed and downloaded, then Set, cropped and saved. */
	private static void pickFirst(int stripPos, int action) {
		// pickFirst signs up anew on each call, so it runs once per test.
		Activity entry = App.signUp("13800001111", "Alice");
		StickerMainActivityTest.strip(entry, stripPos);
		// Waits up to ten seconds for the list to load; "Teal" being shown marks it loaded.
		assertTrue(App.waitFor(() -> App.top() instanceof CataBgMain && App.shows(App.top(), "Teal"), 10000));
		Activity main = App.top();
		GridView grid = (GridView) main.findViewById(R.id.gvGif);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		App.follow();
		Activity preview = App.top();
		assertTrue(preview instanceof BgPreviewActivity);
		App.click(preview, R.id.rpbBgDownload);
		// The big picture is saved under a path built from file name and action; a non-empty file
		// marks the download as done.
		assertTrue(App.waitFor(() -> new File(ChatBg.getChatBgBigPath("tile.png", action)).length() > 0, 10000));
		// Leaves the preview so the grid's Set button can be used on the picture just downloaded.
		App.click(preview, R.id.btnPreviewBack);
		grid.getChildAt(0).findViewById(R.id.btnSet).performClick();
		App.follow();
		Activity crop = App.top();
		assertTrue(crop instanceof CropImage);
		App.click(crop, R.id.btnSave);
		// The crop's result goes back to the screen that asked for it.
		assertTrue(App.follow() == main);
	}

	@Test
	public void chatBackgroundIsCroppedAndApplied() {
		// Strip position 3 is the chat-background item.
		pickFirst(3, CataBgDetailed.ACTION_CHAT_BACKGROUND);
		assertEquals("tile.png", MeChatApp.mInstance.getChatBackground());
		// The cropped copy has been written to its destination path.
		assertTrue(ChatBg.getChatBgDesPath("tile.png").length() > 0);
	}

	@Test
	public void wallpaperIsCroppedAndSet() {
		pickFirst(2, CataBgDetailed.ACTION_WALLPAPER);
		// The shadow WallpaperManager keeps the bitmap set for the system wallpaper, so a non-null
		// one proves it was set.
		assertNotNull(shadowOf(WallpaperManager.getInstance(MeChatApp.mInstance)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}
}
