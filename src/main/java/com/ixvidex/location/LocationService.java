/*
 * Gets one location fix from the network provider and reports it through LocationCallBack.
 * requestLocation registers a listener and arms a 60-second timeout on the handler. The first fix,
 * the provider being disabled, the timeout or an exception ends the request. Each of these clears
 * bProcessing and the pending timeout, reporting err 1 with coordinates or err 0 with zeros. The
 * Handler is built without a Looper argument, so the service must be created on a thread that has
 * one.
 */
package com.ixvidex.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixvidex.mechat.Common;

public class LocationService
{
	public interface LocationCallBack
	{
		/**
		 * Longitude is passed before latitude.
		 */
		void getLocation(int err, double dLng, double dLat);// err: 0 - fail, 1 - success
	}

	public LocationService(Context context, LocationCallBack callBack)
	{
		this.context = context;
		this.callBack = callBack;
		bProcessing = false;
	}

	public void requestLocation()
	{
		// While a request is pending, further calls are ignored rather than queued.
		if (!bProcessing)
		{
			registLocationListener(this.context);
		}
	}

	/**
	 * Cancels a pending request without invoking the callback.
	 */
	public void stopLocationService()
	{
		bProcessing = false;
		handler.removeMessages(HANDLER_GET_LOCATION);
		removeLocationListener("network");
		removeLocationListener("gps");
	}

	private Context context;

	private MyLocationListner networkListner = null;
	private LocationManager locationManager = null;

	private boolean isGprsEnabled = false;
	private boolean isNetworkEnabled = false;

	private boolean bProcessing = false;

	private final int HANDLER_GET_LOCATION = 0;

	private LocationCallBack callBack = null;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case HANDLER_GET_LOCATION: // location request timed out
				getLocationFail();
				break;
			}
		}
	};

	private class MyLocationListner implements LocationListener
	{
		public MyLocationListner()
		{
		}

		public void onLocationChanged(Location location)
		{
			Common.LogEx("[onLocationChanged]provider:" + location.getProvider());
			// Unregisters first so the 3-second updates deliver no further fixes for this request.
			removeLocationListener(location.getProvider());
			if (callBack != null)
			{
				callBack.getLocation(1, location.getLongitude(), location.getLatitude());
			}
			handler.removeMessages(HANDLER_GET_LOCATION);
			bProcessing = false;
		}

		public void onProviderDisabled(String provider)
		{
			removeLocationListener(provider);
			if ("network".equals(provider))
			{
				isNetworkEnabled = false;
			}
			// isGprsEnabled is only ever set false here, so disabling the network provider reaches
			// the failure callback.
			if (!isGprsEnabled && !isNetworkEnabled)
			{
				if (callBack != null)
				{
					callBack.getLocation(0, 0.0f, 0.0f);
				}
				bProcessing = false;
				handler.removeMessages(HANDLER_GET_LOCATION);
			}
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	};

	private void registLocationListener(Context cntx)
	{
		try
		{
			locationManager = (LocationManager) cntx.getSystemService(Context.LOCATION_SERVICE);
			isGprsEnabled = false;
			isNetworkEnabled = false;
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				networkListner = new MyLocationListner();
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, networkListner);
				isNetworkEnabled = true;
			}
			if(isNetworkEnabled || isGprsEnabled)
			{
				bProcessing = true;
				// If no fix arrives within 60000 ms, handleMessage calls getLocationFail.
				handler.sendEmptyMessageDelayed(HANDLER_GET_LOCATION, 60000);
			}
			else
			{
				// Reached when the network provider is off, so the caller hears of failure before
				// requestLocation returns.
				getLocationFail();
			}
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
			getLocationFail();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			getLocationFail();
		}
	}

	/**
	 * Only "network" has an effect; any other name, including "gps", changes nothing.
	 */
	private void removeLocationListener(String provider)
	{
		try
		{
			if (provider != null && provider.equals("network") && networkListner != null && locationManager != null)
			{
				locationManager.removeUpdates(networkListner);
				networkListner = null;
			}
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void getLocationFail()
	{
		if (callBack != null)
		{
			callBack.getLocation(0, 0.0f, 0.0f);
		}
		bProcessing = false;
		handler.removeMessages(HANDLER_GET_LOCATION);
		removeLocationListener("network");
	}
}
