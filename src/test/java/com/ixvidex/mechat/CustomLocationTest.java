package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class CustomLocationTest {

	private static Location fix(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void gpsFixWinsOverNetworkAndNoFixGivesZero() {
		Context ctx = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		slm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		HashMap<String, Double> none = new CustomLocation(ctx).mapLocation;
		assertEquals(0.0, none.get("latitude"), 0);
		assertEquals(0.0, none.get("longitude"), 0);

		slm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1.5, 2.5));
		slm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 9, 9));
		CustomLocation loc = new CustomLocation(ctx);
		assertTrue(loc.bListening);
		assertEquals(1.5, loc.mapLocation.get("latitude"), 0);
		assertEquals(2.5, loc.mapLocation.get("longitude"), 0);

		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(9.0, new CustomLocation(ctx).getLastKnownLocation().get("latitude"), 0);
	}
}
