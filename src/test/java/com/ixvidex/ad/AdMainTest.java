/*
 * Puts an adconf entry with firstad 5 into the backend's static catalog before MainActivity
 * launches. It then reads the service's adMain field by reflection and waits up to 10 s for the
 * fetched configuration. It checks that the configuration keeps 5 as its interval and that
 * bCanshow is false.
 */
package com.ixvidex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvidex.mechat.MainActivity;
import com.ixvidex.standin.Standin;
import com.ixvidex.start.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdMainTest {
	@Before
	public void setUp() throws Exception {
		App.boot();
	}

	@After
	public void tearDown() {
		App.shutdown();
	}

	@Test
	public void onlineTheAdConfigIsFetchedAndKept() throws Exception {
		JSONObject cat = ReflectionHelpers.getStaticField(Standin.class, "catalog");
		cat.put("adconf", new JSONObject().put("firstad", 5));
		App.launch(MainActivity.class);
		AdMain ads = ReflectionHelpers.getField(App.service(), "adMain");
		assertTrue(App.waitFor(() -> ads.readFirstShowTime() != null, 10000));
		AdGather.AdConfigInfo info = ads.readFirstShowTime();
		assertEquals(5, info.iInterval);
		assertFalse(info.bCanshow);
	}
}
