/*
 * Tests the own-profile screen's avatar and gallery flows, using a faked gallery result and the
 * CropImage screen. Helpers form a chain: ownProfile signs up and opens the profile, popupButton
 * presses a button in its popupPic window, pickFromGallery answers the gallery request with a PNG
 * written by picture, and cropAndSave saves the crop and returns to the profile. Uploads are
 * verified in Standin's usersById record and its static files map. Waits are needed because
 * uploads finish asynchronously.
 */
package com.ixvidex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.PopupWindow;

import com.ixvidex.costom.HorizontalListView;
import com.ixvidex.crop.CropImage;
import com.ixvidex.mechat.PersonPhotoPreviewActivity;
import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PersonInfoActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/** The stand-in's record of the signed-up user. */
	static Object standinUser() {
		Map<Integer, ?> users = ReflectionHelpers.getStaticField(Standin.class, "usersById");
		return users.get(com.ixvidex.mechat.MeChatApp.mInstance.getUser_2().iId);
	}

	/** A picture on the card, as a gallery app would hand back. */
	static File picture(int w, int h) throws Exception {
		// The name carries the size, so 400 by 200 gives DCIM/pic400x200.png and pictures of
		// different sizes do not overwrite each other. mkdirs creates DCIM when it is missing.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/pic" + w + "x" + h + ".png");
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The quality argument of 100 has no effect for PNG, which is lossless. The whole
			// image is a single red colour.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Picks the file in the gallery the activity asked for (ACTION_GET_CONTENT). */
	static void pickFromGallery(Activity a, File f) {
		// App.answer returns the request the activity made, whose action must be
		// ACTION_GET_CONTENT, and replies RESULT_OK with the file's Uri as data.
		assertEquals(Intent.ACTION_GET_CONTENT, App.answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f))).getAction());
	}

	/** Saves in the crop screen the activity opened, which hands its result back. */
	static void cropAndSave(Activity a) {
		Activity c = App.follow();
		assertTrue(c instanceof CropImage);
		App.click(c, R.id.btnSave);
		// After saving, the crop screen closes, and the next activity followed must be the very
		// same profile instance.
		assertTrue(App.follow() == a);
	}

	static PersonInfoActivity ownProfile(String phone) {
		Activity entry = App.signUp(phone, "Pat");
		App.click(entry, R.id.llRightMenuTitle);
		App.follow();
		// The cast fails if the right menu opened anything other than PersonInfoActivity.
		return (PersonInfoActivity) App.top();
	}

	static void popupButton(PersonInfoActivity p, int id) {
		// popupPic is a private field of the activity. The caller shows it first with a click.
		PopupWindow w = ReflectionHelpers.getField(p, "popupPic");
		w.getContentView().findViewById(id).performClick();
	}

	@Test
	public void avatarFromGalleryIsCroppedAndUploaded() throws Exception {
		PersonInfoActivity p = ownProfile("13800002212");
		App.click(p, R.id.imgvEditIcon);
		popupButton(p, R.id.btnFromAlbums);
		pickFromGallery(p, picture(400, 200));
		cropAndSave(p);
		Object u = standinUser();
		// avatar holds a URL once the upload completes, so polling until it is non-empty waits out
		// the asynchronous upload.
		assertTrue(App.waitFor(() -> ((String) ReflectionHelpers.getField(u, "avatar")).length() > 0, 10000));
		String url = ReflectionHelpers.getField(u, "avatar");
		Map<String, byte[]> files = ReflectionHelpers.getStaticField(Standin.class, "files");
		// The URL's last path segment is the key into Standin's files map, and the stored bytes
		// decode as the uploaded image.
		Bitmap up = android.graphics.BitmapFactory.decodeByteArray(files.get(url.substring(url.lastIndexOf('/') + 1)), 0,
				files.get(url.substring(url.lastIndexOf('/') + 1)).length);
		// The 400 by 200 source comes back as 300 by 300, so the saved crop is a square rather
		// than the 2:1 source.
		assertEquals(300, up.getWidth());
		assertEquals(300, up.getHeight());
	}

	@Test
	public void galleryPhotoIsAddedThenDeletedFromItsPreview() throws Exception {
		PersonInfoActivity p = ownProfile("13800002213");
		HorizontalListView photos = (HorizontalListView) p.findViewById(R.id.hlsPhotos);
		// Clicking the strip's last position opens the popupPic menu that the next line presses.
		photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
		popupButton(p, R.id.btnFromAlbums);
		pickFromGallery(p, picture(64, 48));
		Map<Integer, String> gallery = ReflectionHelpers.getField(standinUser(), "gallery");
		assertTrue(App.waitFor(() -> gallery.size() == 1, 10000));
		// Once one photo is stored, position 0 is that photo, and clicking it opens its preview.
		photos.performItemClick(null, 0, 0);
		Activity preview = App.follow();
		assertTrue(preview instanceof PersonPhotoPreviewActivity);
		App.click(preview, R.id.btnPreviewDel);
		App.clickDialog(preview.getString(R.string.STR_DELETE_PHOTO_TIPS), R.id.btnPopuOk);
		// The gallery map fetched earlier is the record's own map object, so the same reference
		// can be polled until the delete empties it.
		assertTrue(App.waitFor(() -> gallery.isEmpty(), 10000));
	}
}
