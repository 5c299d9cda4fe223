/*
 * Shows one place passed in as a JSON "content" extra: its name becomes the title, its address a
 * subtitle, and a map centred on it carries one marker. onCreate parses the extra into the
 * latitude and longitude fields. Those fields are read later by both the navigation button and the
 * asynchronous map callback, so parsing has to finish before showMap runs. A missing extra, an
 * empty string or incomplete JSON ends the activity through finish before any map is requested.
 */
package com.ixvidex.location;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixvidex.mechat.BaseMapActivity;
import com.ixvidex.talk1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends BaseMapActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_location);
		setPage(111);
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("content")) 
		{
			String sContent = intent.getStringExtra("content");
			// finish only schedules the close, so onCreate simply falls through to its end here.
			if(TextUtils.isEmpty(sContent)) { finish(); }
			else
			{
				ImageView menu_btn = (ImageView) findViewById(R.id.menu_btn);
				menu_btn.setImageResource(R.drawable.icon_navigation);
				// The top-bar menu button becomes a navigation button that hands the point to any
				// app handling geo URIs.
				menu_btn.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// latitude, longitude and tvTitle are read when the button is clicked, so
						// they hold the values set further down in onCreate, giving e.g.
						// "geo:31.2,121.5?q=31.2,121.5(Home)".
						String sUri = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + Uri.encode(tvTitle.getText().toString()) + ")";
						Uri uri = Uri.parse(sUri);
						Intent it = new Intent("android.intent.action.VIEW", uri);
						startActivity(it);
					}
				});
				menu_btn.setVisibility(View.VISIBLE);

				String sName = null;
				String sAddress = null; 
				try 
				{
					// Expects the keys name, address, lat and lon. If parsing fails, the name is
					// cleared and the check below finishes the activity.
					JSONObject jsonObject = new JSONObject(sContent);
					sName = jsonObject.getString("name");
					sAddress = jsonObject.getString("address");
					latitude = jsonObject.getDouble("lat");
					longitude = jsonObject.getDouble("lon");
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
					sName = null;
				}
				// Both name and address must be non-empty, so an empty JSON string ends the
				// activity just as a parse failure does.
				if(TextUtils.isEmpty(sName) || TextUtils.isEmpty(sAddress)) { finish(); }
				else
				{
					tvTitle = (TextView) findViewById(R.id.center_title);
					tvTitle.setText(sName);
					TextView tvLittleTitle = (TextView) findViewById(R.id.tvLittleTitle);
					tvLittleTitle.setText(sAddress);
					tvLittleTitle.setVisibility(View.VISIBLE);
					ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
					imgvBack.setOnClickListener(new View.OnClickListener()
					{
					    public void onClick(View view)
					    {
					    	LocationActivity.this.finish();
					    }
					});
					// Runs last so the map callback sees the parsed coordinates.
					showMap();
				}
			}
		}
		else { finish(); }
	}

	/**
	 * Looks up the map fragment declared in the layout and waits for the map asynchronously. When
	 * it is ready, the map gets zoom controls, one marker at the parsed point and a camera centred
	 * there at zoom 15.5.
	 */
	private void showMap()
	{
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(new OnMapReadyCallback()
		{
		    @Override
		    public void onMapReady(GoogleMap googleMap) 
		    {
		    	mMap = googleMap;
		    	mMap.getUiSettings().setZoomControlsEnabled(true);
				mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_selected)));
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15.5f));
				// Consume marker clicks so no default marker behaviour is triggered
				mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() 
				{
					@Override
					public boolean onMarkerClick(Marker marker) 
					{
						return true;
					}
				});
		    }
		});
	}
	private GoogleMap mMap;
	/**
	 * Filled from the "lat" and "lon" keys; they stay 0.0 when parsing fails.
	 */
	private double latitude,longitude;
	private TextView tvTitle;
}
