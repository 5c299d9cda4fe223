/*
 * Exercises the profile editor reached from the entry screen's right menu. Fields are typed or
 * picked through the UI, Update is clicked, and the outcome is read back from Standin's usersById
 * record for the signed-up user. The success toast is awaited before the record is read because
 * saving is asynchronous.
 */
package com.ixvidex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;

import com.ixvidex.costom.PickerView;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditInfoActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	/**
	 * Signs up, opens the right menu's page, then clicks its btnAction1 and returns the activity
	 * that click started. Each follow comes right after the click that starts an activity.
	 */
	private static Activity editor() {
		Activity entry = App.signUp("13800002214", "Pat");
		App.click(entry, R.id.llRightMenuTitle);
		App.follow();
		App.click(App.top(), R.id.btnAction1);
		Activity e = App.follow();
		assertTrue(e instanceof EditInfoActivity);
		return e;
	}

	/**
	 * Looks up Standin's private static usersById map by the signed-up user's iId. The result is
	 * null when no record has that id.
	 */
	private static Object standinUser() {
		Map<Integer, ?> users = ReflectionHelpers.getStaticField(Standin.class, "usersById");
		return users.get(MeChatApp.mInstance.getUser_2().iId);
	}

	@Test
	public void detailsAreSavedOnTheServer() {
		Activity e = editor();
		// The surrounding spaces must be trimmed, since the record has to read "Ann Lee".
		App.type(e, R.id.etNickname, "  Ann Lee ");
		App.type(e, R.id.etStatus, "Out & about");
		App.type(e, R.id.etAboutMe, "Likes tea");
		((RadioButton) e.findViewById(R.id.rbFemale)).setChecked(true);
		App.click(e, R.id.tvHideBirthYear);
		App.click(e, R.id.etRelationship);
		((PickerView) App.dialog(e.getString(R.string.STR_RELATIONSHIP)).findViewById(R.id.pickerView)).setSelected(2);
		App.clickDialog(e.getString(R.string.STR_RELATIONSHIP), R.id.btnDone);
		App.click(e, R.id.btnUpdate);
		String ok = e.getString(R.string.STR_EDIT_PERSON_SUCC);
		assertTrue(App.waitFor(() -> App.toast().equals(ok), 10000));
		Object u = standinUser();
		JSONObject p = ReflectionHelpers.getField(u, "profile");
		assertEquals("Ann Lee", ReflectionHelpers.getField(u, "name"));
		assertEquals("Out & about", ReflectionHelpers.getField(u, "signature"));
		assertEquals("Likes tea", p.optString("aboutMe"));
		assertEquals(1, p.optInt("gender"));
		assertEquals(1, p.optInt("hideBirthYear"));
		assertEquals(3, p.optInt("relationshop"));
		// The birthday is never edited here, yet the record must read 1980-01-01 after the save.
		assertEquals("1980-01-01", p.optString("birthday"));
	}

	@Test
	public void blankNicknameKeepsTheOldOne() {
		Activity e = editor();
		App.type(e, R.id.etNickname, "   ");
		App.click(e, R.id.btnUpdate);
		// Whitespace-only input leaves the name at the signed-up "Pat", while the save still shows
		// the success toast.
		assertTrue(App.waitFor(() -> "Pat".equals(ReflectionHelpers.getField(standinUser(), "name"))
				&& App.toast().equals(e.getString(R.string.STR_EDIT_PERSON_SUCC)), 10000));
	}
}
