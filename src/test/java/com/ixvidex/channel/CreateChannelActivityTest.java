/*
 * Drives the create-channel flow end to end under Robolectric. The test opens the channel
 * settings, goes to the my-channel screen and then the create form, and fills the text fields. It
 * then supplies five images through the album chooser and an optional crop screen, and submits.
 * Each step acts on the current screen that App.top() or App.follow() returns from App's shared
 * activity stack, so pick only works while the form is the top screen. setUp boots the app and
 * tearDown shuts it down around each test.
 */
package com.ixvidex.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.ixvidex.crop.CropImage;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreateChannelActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** A picture in the gallery. */
	private static File photo() throws Exception {
		// Writes a 64 x 64 single-colour PNG to external storage so the gallery answer points at a
		// real, decodable file; mkdirs creates the directory first if it is absent.
		File f = new File(Environment.getExternalStorageDirectory(), "pic.png");
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Taps an image slot, "from albums", picks the file in the gallery and saves the crop if one opens. */
	private static void pick(Activity a, int id, File f) {
		App.click(a, id);
		// Tapping the slot shows a popup, and the latest popup window is that chooser, so its
		// album button is pressed.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnFromAlbums)
				.performClick();
		// Answers the pending activity result with the file's Uri and checks that the request was
		// a GET_CONTENT pick.
		assertEquals(Intent.ACTION_GET_CONTENT, App.answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f))).getAction());
		// A crop screen may or may not follow the pick; when it does, saving it must bring control
		// back to the form, or the next slot would be tapped on the wrong screen.
		if (App.follow() instanceof CropImage) {
			App.click(App.top(), R.id.btnSave);
			assertTrue(App.follow() == a);
		}
	}

	@Test
	public void applicationWithAllFieldsReachesBackendAndHistory() throws Exception {
		Activity set = ChannelSettingActivityTest.openChannelSettings();
		Activity my = ChannelSettingActivityTest.row(set, ChannelSettingAdpter.CREAT_NEW_FOLLOW, MyChannelActivity.class);
		App.click(my, R.id.btnCreateChannel);
		assertTrue(App.waitFor(() -> App.top() instanceof CreateChannelActivity, 3000));
		Activity a = App.top();
		App.type(a, R.id.etOrganizationName, "Town Hall");
		// The first submit has only the name filled; the test asserts nothing about it and goes on
		// filling the remaining fields.
		App.click(a, R.id.btnSubmit);
		App.type(a, R.id.etOrganizationDescription, "News of the town");
		App.type(a, R.id.etOrganizationWelcome, "Welcome!");
		App.type(a, R.id.etOrganizationUrl, "http://town.example/");
		App.click(a, R.id.btnSubmit);
		// With every text field filled but no image chosen, submit is refused with the upload-icon
		// toast.
		assertEquals(a.getString(R.string.STR_UPLOAD_ICON), App.toast());
		File f = photo();
		// The same picture fills all five image slots, icon and banner first, then three more.
		for (int id : new int[] { R.id.imgvOrganizationIcon, R.id.imgvOrganizationBanner, R.id.imgvIC1, R.id.imgvIC2, R.id.imgvIC3 })
			pick(a, id, f);
		App.click(a, R.id.btnSubmit);
		// With every image set, the second full submit must finish the form within five seconds
		// and show the success toast.
		assertTrue(App.waitFor(a::isFinishing, 5000));
		assertEquals(a.getString(R.string.STR_APPLAY_SUCC), App.toast());
		// Its result takes the channel screen on to the history, where the application waits for review.
		assertTrue(App.waitFor(() -> App.top() instanceof ApplyHistoryActivity && App.shows(App.top(), "Town Hall"), 5000));
		// The my-channel screen that opened the form is finished as well, so back does not return
		// to it.
		assertTrue(my.isFinishing());
		assertTrue(App.shows(App.top(), a.getString(R.string.STR_PROCESSING)));
		App.shot(App.top(), "h17-history");
	}
}
