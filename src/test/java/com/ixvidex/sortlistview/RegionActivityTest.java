/*
 * Checks that choosing a country on the region picker, reached from the registration screen's
 * dialling-code field, sets that field to the country's code. Typing part of a name filters the
 * list; the first row after any headers is the match. The picker finishes with a result that the
 * test passes back to registration itself.
 */
package com.ixvidex.sortlistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.mechat.MainActivity;
import com.ixvidex.mechat.RegeditActivity;
import com.ixvidex.start.App;
import com.ixvidex.talk1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RegionActivityTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void aCountryFoundByNameSetsTheDiallingCodeOfRegistration() {
		App.launch(MainActivity.class);
		assertTrue(App.waitFor(() -> App.top() instanceof RegeditActivity, 5000));
		Activity regedit = App.top();
		App.click(regedit, R.id.tvMcc);
		App.follow();
		Activity region = App.top();
		assertTrue(region instanceof RegionActivity);
		// "germ" is a partial, lowercase name; the filter must still put Germany first.
		App.type(region, R.id.etRegion, "germ");
		App.pump(50);
		ListView lv = region.findViewById(R.id.lvRegion);
		// Header views shift item positions, so the first match is at getHeaderViewsCount(), not
		// 0.
		RegionInfo first = (RegionInfo) lv.getItemAtPosition(lv.getHeaderViewsCount());
		assertEquals("Germany", first.getName());
		int pos = lv.getHeaderViewsCount();
		// The row view is built from the adapter because the filtered list may not have laid out
		// its children yet.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		assertTrue(region.isFinishing());
		// The system hands the result back to the screen that asked for it.
		Intent data = shadowOf(region).getResultIntent();
		// The result is handed to registration's onActivityResult directly, with request code 1;
		// the field must then read "+49".
		ReflectionHelpers.callInstanceMethod(regedit, "onActivityResult", ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, shadowOf(region).getResultCode()), ClassParameter.from(Intent.class, data));
		assertEquals("+49", ((TextView) regedit.findViewById(R.id.tvMcc)).getText().toString());
	}
}
