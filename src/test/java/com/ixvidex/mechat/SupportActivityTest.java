/*
 * Sends feedback from the support screen, opened from the entry's right menu, and reads what
 * reached the server from the static reports list. One test sets a category, trimmed text and a
 * gallery picture and expects one report with all three, plus a cleared field. The other expects
 * whitespace-only text to be refused with a toast and no report sent.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	private static SupportActivity openSupport() {
		Activity entry = App.signUp("13800002218", "Sue");
		App.click(entry, R.id.menu_btn);
		ListView lv = (ListView) entry.findViewById(R.id.lvRightMenu);
		RightMenuAdpter a = (RightMenuAdpter) lv.getAdapter();
		// The support row is found by its icon resource, so its place in the menu does not matter;
		// follow() then returns the opened screen for the cast.
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItemRes(i) == R.drawable.icon_support)
				lv.performItemClick(null, i, i);
		return (SupportActivity) App.follow();
	}

	/** The gallery hands back a picture; the screen stops meanwhile and resumes after the result. */
	private static void pickPicture(Activity a) throws Exception {
		// A 40×30 PNG is written to external storage first, so the result URI points to a real
		// decodable image.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/shot.png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// answer() completes the screen's pending request with RESULT_OK and the file URI; the
		// assertion checks that request was a GET_CONTENT pick.
		assertEquals(Intent.ACTION_GET_CONTENT, App.answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f))).getAction());
		App.follow(); // the service binds again
	}

	@Test
	public void feedbackWithCategoryAndPictureReachesTheServer() throws Exception {
		SupportActivity s = openSupport();
		App.click(s, R.id.btnType);
		// The category menu is only reachable through the private popupWindow field; its second
		// entry is the one that maps to TYPE_USER_INTERFACE.
		PopupWindow menu = ReflectionHelpers.getField(s, "popupWindow");
		menu.getContentView().findViewById(R.id.tvDownType2).performClick();
		// The text is padded on purpose: the report must carry it trimmed.
		App.type(s, R.id.etSupport, "  The send button is too small  ");
		App.click(s, R.id.imgvHots1);
		pickPicture(s);
		App.click(s, R.id.btnSubmit);
		
		List<JSONObject> reports = ReflectionHelpers.getStaticField(Standin.class, "reports");
		// Reports are read only after the success toast, so reports.get(0) is the request this
		// submit sent.
		assertTrue(App.waitFor(() -> App.toast().equals(s.getString(R.string.STR_SUPPORT_SUCC)), 10000));
		JSONObject r = reports.get(0);
		assertEquals("/chat/feedback", r.getString("path"));
		assertEquals("The send button is too small", r.getString("msg"));
		assertEquals(SupportActivity.TYPE_USER_INTERFACE, r.getInt("category"));
		// files counts the attached pictures: one, from the single pick above.
		assertEquals(1, r.getInt("files"));
		assertEquals("", ((TextView) s.findViewById(R.id.etSupport)).getText().toString());
	}

	@Test
	public void emptyFeedbackIsRefused() {
		SupportActivity s = openSupport();
		App.type(s, R.id.etSupport, "   ");
		// Whitespace-only text counts as empty: the input toast shows and no report is sent.
		App.click(s, R.id.btnSubmit);
		
		assertEquals(s.getString(R.string.STR_INPUT_CONTENT), App.toast());
		List<JSONObject> reports = ReflectionHelpers.getStaticField(Standin.class, "reports");
		assertTrue(reports.isEmpty());
	}
}
