/*
 * Gets a latitude and longitude map from LocationManager's last known fixes and, as a side effect,
 * registers GPS and network update listeners. The constructor runs getLastKnownLocation once. The
 * first update from either listener removes both listeners, while disabling a provider removes
 * only that provider's listener. bListening tracks whether any listener may still be registered.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashMap;

public class CustomLocation {
	public CustomLocation(Context ctx) {
		locationManager = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		mapLocation = new HashMap<String, Double>();
		getLastKnownLocation();
	}

	public boolean bListening = false;
	/**
	 * Holds the keys "latitude" and "longitude", both 0 when no fix was found; the same map is
	 * filled and returned on every call.
	 */
	public HashMap<String, Double> mapLocation = null;
	private LocationListener networkListner = null;
	private LocationListener gpsListner = null;
	private LocationManager locationManager = null;
	public HashMap<String, Double> getLastKnownLocation() {
		boolean bFound = false;
		double myLatitude = 0,myLongitude = 0;
		bFound = false;
		try {
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				gpsListner = new MyLocationListner();
				// Requests GPS updates at least 5000 ms apart with no minimum distance; any
				// exception, such as a missing permission, is caught and the network branch still
				// runs.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsListner);				
				Location location = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					myLatitude = location.getLatitude();
					myLongitude = location.getLongitude();
					bFound = true;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				networkListner = new MyLocationListner();
				// The network listener is registered even when GPS already gave a fix.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0,networkListner);
				// A GPS fix takes priority: if GPS is enabled but has no cached fix, the network's
				// last fix is returned instead.
				if (!bFound) {
					Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location != null) {
						myLatitude = location.getLatitude();
						myLongitude = location.getLongitude();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Set to true even when neither provider was enabled and no listener was registered.
		bListening = true;
		mapLocation.put("latitude", myLatitude);
		mapLocation.put("longitude", myLongitude);
		return mapLocation;
	}
	
	private class MyLocationListner implements LocationListener {
		public void onLocationChanged(Location location) {
			// The delivered location is not stored; the first callback only stops both providers.
			removeLocationListener();
		}

		public void onProviderDisabled(String provider) {
			if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
				if(networkListner != null) {
					locationManager.removeUpdates(networkListner);
					networkListner = null;
				}
			} else if(provider.equals(LocationManager.GPS_PROVIDER)) {
				if(gpsListner != null) {
					locationManager.removeUpdates(gpsListner);
					gpsListner = null;
				}
			}
			// Listening counts as stopped only once both listeners are gone.
			if(gpsListner==null&&networkListner==null)
				bListening = false;
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	public void removeLocationListener() {
		if(networkListner != null) {
			locationManager.removeUpdates(networkListner);
			networkListner = null;
		}
		if(gpsListner != null) {
			locationManager.removeUpdates(gpsListner);
			gpsListner = null;
		}
		bListening = false;
	}

}
