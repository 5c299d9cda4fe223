/*
 * Lets the user pick a place on a map and hands it back to the calling screen as a JSON
 * description plus a JPEG snapshot of the map. onCreate needs a non-empty "rev" extra, then asks
 * LocationService for a fix. If that fails it tries a cell-tower lookup through mService, and
 * after that the last known location. Fixes, camera moves and search picks all update
 * currLat/currLon and send a nearby-places request, whose reply comes back through showMessageTip
 * and fills the location list. The flag bUpdatePos keeps camera moves that the code starts itself
 * from sending a second request, and the send button snapshots the map before setting the result
 * and finishing.
 */
package com.ixvidex.location;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixvidex.mechat.BaseMapActivity;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.GovernmentLocationActivity;
import com.ixvidex.mechat.GovernmentLocationActivity.LocationItem;
import com.ixvidex.mechat.GovernmentLocationActivity.SortByDistance;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatRecord;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareLocationActivity extends BaseMapActivity{
	
	/**
	 * Message code the handler uses to rerun requestLocationByCell, which posts it to itself after
	 * 100 ms while mService is still null.
	 */
	private static final int HANDLE_LAT_LON_BY_CELL = 1;
	/**
	 * Network types that isGsm and isCdma look up; any other type falls to the GSM branch of
	 * requestLocationByCell.
	 */
	private static int[] gsm_types = { TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, 
			TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_UMTS};
	private static int[] cdma_types = { TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, 
			TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A};
	
	private LinearLayout lyNear;
	private EditText etLocation;
	private ListView lvSearch, lvLocation;
	
	/**
	 * When false, the next camera change still records the new centre but sends no nearby request,
	 * and every camera change sets it back to true. Code sets it false before moves it starts
	 * itself, so those moves do not query again.
	 */
	private boolean bUpdatePos = true;
	
	private ArrayList<LocationItem> lsSearch, lsLocation;
	private ShareLocationAdpter searchLocationAdpter, shareLocationAdpter;
	
	private GoogleMap mMap;
	private LocationService locationService;
	/**
	 * latitude/longitude hold the device fix and place the current-location marker.
	 * currLat/currLon track the camera centre, the point whose nearby places are listed, and the
	 * marker drawn for the snapshot.
	 */
	private double latitude, longitude, currLat, currLon;
	
	/**
	 * Receiver id from the "rev" extra; ChatRecord.getLocationPath uses it to choose the folder
	 * the snapshot is written to.
	 */
	private String sRev = null;
	/**
	 * Search result the user picked; parseNearBySearch puts it at the head of the next nearby list
	 * and then clears it.
	 */
	private LocationItem locationSearchItem = null;
	
	private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			switch(msg.what){
				case HANDLE_LAT_LON_BY_CELL:
					requestLocationByCell();
					break;
					
				default:
					break;
			}
			return false;
		}
	});
	
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_share_location);
		
		setPage(110);
		
		Intent intent = getIntent();
		
		// The snapshot folder depends on the receiver id, so the screen closes at once if there is
		// no intent or the "rev" extra is empty.
		if(intent == null){
			finish();
			return;
		}
		
		sRev = intent.getStringExtra("rev");
		
		if(TextUtils.isEmpty(sRev)){
			finish();
			return;
		}
		
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.STR_SHARE_LOCATION);
		
		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageView menu_btn = (ImageView)findViewById(R.id.menu_btn);
		menu_btn.setImageResource(R.drawable.btn_send);
		
		menu_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Send does nothing until a nearby list exists and the map is ready. The progress
				// dialog shown here is dismissed in bitmapCallback.
				if(shareLocationAdpter != null && mMap != null){
					progressDialog = ProgressDialog.show(ShareLocationActivity.this, null, ShareLocationActivity.this.getText(R.string.STR_MAP_SNAPSHOT_SAVE));
					
					// Clearing the map leaves one selected-location marker at currLat/currLon. The
					// snapshot is taken only in onMapLoaded, so the redrawn marker and tiles are
					// in the image.
					mMap.clear();
					mMap.addMarker(new MarkerOptions()
		            .position(new LatLng(currLat, currLon))
		            .icon(BitmapDescriptorFactory
							.fromResource(R.drawable.icon_location_selected)));
					
					mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
						
						@Override
						public void onMapLoaded() {
							mMap.snapshot(bitmapCallback);
						}
					});
				}
			}
		});
		
		menu_btn.setVisibility(View.VISIBLE);
		
		lyNear = (LinearLayout)findViewById(R.id.lyNear);
		
		etLocation = (EditText)findViewById(R.id.etLocation);
		etLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Empty trimmed text only shows a toast. Otherwise the untrimmed text is sent as
				// an address search whose reply arrives as type 10117. The method returns true
				// only when the request was actually sent.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					String sText = etLocation.getText().toString().trim();
					if(TextUtils.isEmpty(sText))
						MeChatApp.mInstance.showToast(R.string.STR_INPUT_ADDRESS);
					else{
						if(mService != null){
							MeChatApp.mInstance.ShowProgressDialog(ShareLocationActivity.this);
							mService.requestSearchLatAndLon(etLocation.getText().toString());
							return true;
						}
					}
				}
				return false;
			}
		});
		
		lvSearch = (ListView)findViewById(R.id.lvSearch);
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The picked result is centred with bUpdatePos false so the camera listener stays
				// quiet. Places near it are requested directly and the item is kept to head the
				// new list; the old list is emptied and the nearby panel is shown again.
				LocationItem locationItem = searchLocationAdpter.getItem(position);
				moveMap(locationItem.lat, locationItem.lon);
				locationSearchItem = locationItem;
				bUpdatePos = false;
				if(mService != null){
					currLat = locationItem.lat;
					currLon = locationItem.lon;
					mService.requestNearByLatAndLong(locationItem.lat, locationItem.lon);
				}
				if(shareLocationAdpter != null)
					shareLocationAdpter.clear();
				lvSearch.setVisibility(View.GONE);
				lyNear.setVisibility(View.VISIBLE);
			}
		});
		
		lvLocation = (ListView)findViewById(R.id.lvLocation);
		lvLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Marks the place that send will use and centres the map on it without asking for
				// nearby places again.
				LocationItem locationItem = shareLocationAdpter.getItem(position);
				shareLocationAdpter.setSelectItem(locationItem);
				bUpdatePos = false;
				moveMap(locationItem.lat, locationItem.lon);
			}
		});
		
		lyNear.setVisibility(View.VISIBLE);
		lvSearch.setVisibility(View.GONE);
		
		locationService = new LocationService(this, new LocationService.LocationCallBack() {
			
			@Override
			public void getLocation(int errCode, double lon, double lat) {
				// Only errCode 1 counts as a fix, and any other code goes to the cell-tower
				// fallback. A fix that arrives while mService is null is not stored.
				if(errCode == 1){
					if(mService != null){
						longitude = lon;
						latitude = lat;
						currLat = latitude;
						currLon = longitude;
						showMap();
						
						mService.requestNearByLatAndLong(lat, lon);
					}
				}else{
					requestLocationByCell();
				}
			}
		});
		
		// The dialog stays up until a nearby reply, a location failure or a parse failure hides
		// it.
		MeChatApp.mInstance.ShowProgressDialog(this);
		
		locationService.requestLocation();
	}
	
	
	/**
	 * Changes only the camera target and keeps the current zoom, bearing and tilt; it reads mMap,
	 * so the map must already be ready. The animation callbacks do nothing.
	 */
	private void moveMap(double lat, double lon){
		CameraPosition cameraPosition = new CameraPosition.Builder()
		.target(new LatLng(lat, lon))
		.zoom(mMap.getCameraPosition().zoom).bearing(mMap.getCameraPosition().bearing)
		.tilt(mMap.getCameraPosition().tilt).build();
	    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
		
		@Override
		public void onFinish() {
		}
		
		@Override
		public void onCancel() {
		}
		});
	}
	
	/**
	 * Takes mcc and mnc from the IMSI and lac and cellid from the serving cell, then calls
	 * requestLocatinByCell, whose reply arrives as type 10115. For example, an IMSI beginning
	 * "12345" gives mcc 123 and mnc 45. If any piece is missing, it uses the last known location
	 * and shows a failure toast.
	 */
	private void requestLocationByCell(){
		if(mService != null){
			int mcc, mnc, lac = 0, cellid = 0; 
			try {
				String sImsi = Common.GetSubscriberId(this);
				TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
				// This inner catch leaves lac and cellid at 0 when reading the cell fails, which
				// later sends control to the fallback instead of skipping the IMSI parse.
				try{
					int phoneType = tm.getNetworkType();  
				    CellLocation cellLocation = tm.getCellLocation();
					if (cellLocation != null) {
						if (isGsm(phoneType)) {  
							GsmCellLocation gsm = (GsmCellLocation) cellLocation;  
							lac = gsm.getLac(); // 取出LAC (Location Area Code)  
							cellid = gsm.getCid();  //cell-id  
						} else if (isCdma(phoneType)) {  
							// On CDMA, the network id and base station id stand in for LAC and
							// cell id.
							CdmaCellLocation gsm = (CdmaCellLocation) cellLocation;  
							lac = gsm.getNetworkId();  
							cellid = gsm.getBaseStationId();  
						} else {    	
							GsmCellLocation gsm = (GsmCellLocation) cellLocation;  
							lac = gsm.getLac(); // 取出LAC (Location Area Code)  
							cellid = gsm.getCid();  //cell-id  
						}   
				    }   
				}catch(Exception ex){
				    ex.printStackTrace();
				}
				
				// The IMSI needs more than 5 characters, and lac and cellid must both be non-zero;
				// otherwise the request is not sent.
				if(sImsi != null && sImsi.length() > 5){
					mcc = Integer.parseInt(sImsi.substring(0, 3));
					mnc = Integer.parseInt(sImsi.substring(3, 5));
					if(lac != 0 && cellid != 0){
					    mService.requestLocatinByCell(mcc, mnc, lac, cellid);
					    return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
			// Reached on every failure path, including a non-numeric IMSI prefix.
			getLastLocation();
			showMap();
			MeChatApp.mInstance.showToast(R.string.STR_GET_LOCATION_FAIL);
			MeChatApp.mInstance.HideProgressDialog();
		}else
			handler.sendEmptyMessageDelayed(HANDLE_LAT_LON_BY_CELL, 100);
	}
	
	public static boolean isGsm(int network_type) { return checkType(network_type, gsm_types); }  
	public static boolean isCdma(int network_type) {       return checkType(network_type, cdma_types); }  
	/**
	 * Linear scan; returns true as soon as network_type matches an entry.
	 */
	private static boolean checkType(int network_type, int[] types) {  
	    boolean retval = false;  
	    for (int type : types) {  
	        if (network_type == type) {	           
	        	 retval = true;  
	            break;  
	        }  
	    }     
	    return retval;  
	}  
	
	private void showMap(){
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);	

		mapFragment.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				mMap = googleMap;
				
				// Zoom controls, the marker, the camera and the listeners are all set up here
				// because mMap exists only once this callback runs.
				mMap.getUiSettings().setZoomControlsEnabled(true);
				
				// Marker and camera are set only when either coordinate differs from zero by more
				// than 1e-6, so an unset zero position leaves the map at its default view.
				if(Math.abs(latitude) > 1e-6 || Math.abs(longitude) > 1e-6){
					mMap.addMarker(new MarkerOptions()
		            .position(new LatLng(latitude, longitude))
		            .icon(BitmapDescriptorFactory
							.fromResource(R.drawable.icon_currentlocation)));
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),  15.5f));
				}
				
				// Setting the stored centre to the fix means the camera change caused by moving to
				// the fix matches it and is ignored. That way the fix does not send a second
				// nearby request on top of the one its caller already sent.
				currLat = latitude;
				currLon = longitude;
				
				mMap.setMyLocationEnabled(true);
				// The button re-centres on the stored fix rather than on a live position, and
				// returning true turns off the map's own handling.
				mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			        
		            @Override
		    	    public boolean onMyLocationButtonClick() {
		    	        
		            	if(Math.abs(latitude) > 1e-6 || Math.abs(longitude) > 1e-6){
		    				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),  15.5f));
		    			}
		            	
		            	return true;
		    	    }
		            
				});
			
				mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Consuming the click stops the map's default info window and camera move
						// for markers.
						return true;
					}
				});
				
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					
					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						// A change whose target is within 1e-6 degrees of the stored point is
						// ignored but still consumes the bUpdatePos flag, so moves to a point
						// already written into currLat/currLon trigger no request.
						if(Math.abs(cameraPosition.target.longitude - currLon) < 1e-6
								&& Math.abs(cameraPosition.target.latitude - currLat) < 1e-6){
							bUpdatePos = true;
							return;
						}
						// For example, when the user drags to a new centre, that centre is stored
						// and, with bUpdatePos true, a nearby request is sent whose reply is type
						// 10116. A move started by moveMap after bUpdatePos is set false only
						// updates the coordinates.
						currLon = cameraPosition.target.longitude;
						currLat = cameraPosition.target.latitude;
						
						if(bUpdatePos && mService != null){
							MeChatApp.mInstance.ShowProgressDialog(ShareLocationActivity.this);
							mService.requestNearByLatAndLong(cameraPosition.target.latitude, cameraPosition.target.longitude);
						}
						
						bUpdatePos = true;
					}
				});
			}
		});
	}
	
	private GoogleMap.SnapshotReadyCallback bitmapCallback = new GoogleMap.SnapshotReadyCallback() {
		
		@Override
		public void onSnapshotReady(Bitmap snapshot) {
			
			// Dismissed first, so every exit below leaves no dialog showing. A null snapshot or
			// missing adapter returns with no result set.
			progressDialog.dismiss();
			
			if(snapshot != null && shareLocationAdpter != null){
				LocationItem locationItem = shareLocationAdpter.getSelectItem();
				// No selected place means nothing is sent and the screen stays open.
				if(locationItem == null){
					MeChatApp.mInstance.showToast(R.string.STR_SELECET_ADDRESS);
				}else{
					if(sRev == null){
						finish();
						return;
					}
					
					// The random UUID name keeps each snapshot apart inside the receiver's folder;
					// JPEG quality is 100. On IOException a toast is shown and the screen stays
					// open.
					String sName = Common.generateUUID() + ".jpg";
					File fileDes = new File(ChatRecord.getLocationPath(sRev), sName);
					FileOutputStream outputStream = null;
					try {
						outputStream = new FileOutputStream(fileDes);
						snapshot.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						MeChatApp.mInstance.showToast(R.string.STR_MAP_SNAPSHOT_FAIL);
						return;
					}
					
					// The "content" extra is built by Common.GenJson from the selected item's
					// name, address and coordinates, and "path" points at the written snapshot.
					HashMap<String , Object> hashMap = new HashMap<String, Object>();
					hashMap.put("name", locationItem.location);
					hashMap.put("address", locationItem.sAddress);
					hashMap.put("lat", locationItem.lat);
					hashMap.put("lon", locationItem.lon);
					
					String sContent = Common.GenJson(null, hashMap);
					
					Intent intent = new Intent();
					intent.putExtra("content", sContent);
					intent.putExtra("path", fileDes.toString());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setPage(110);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(locationService != null)
			locationService.stopLocationService();
	}
	
	private void getLastLocation(){
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// Passing false lets getBestProvider choose a disabled provider too. With no last
		// location, latitude/longitude keep their old values, so at startup they stay 0 and
		// showMap places no marker.
		Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
        if(location != null){
        	longitude = location.getLongitude();
        	latitude = location.getLatitude();
        }
	}
	
	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		
		// 10115 carries a file path from the cell lookup, 10116 a nearby-places reply and 10117 an
		// address-search reply. All other types go straight to the base class.
		switch(iType){
			case 10115:
			
				if(iState == 0){
					if(msg == null)
						return false;
					// Cell2LatLon.getDataFormat turns the file's bytes into latitude at index 0
					// and longitude at index 1.
					byte[] bs = Common.ReadBytes(new File(msg.toString()));
					double lat, lon;
					try {
						double[] retArr = Cell2LatLon.getDataFormat(bs);
						lat = retArr[0];
						lon = retArr[1];
					} catch (Exception e) {
						MeChatApp.mInstance.HideProgressDialog();
						e.printStackTrace();
						getLastLocation();
						showMap();
						
						// Returning here skips the base-class handler for this parse failure.
						return true;
					}
					
					// A reply with either coordinate exactly 0 is not used.
					if(lat != 0 && lon != 0 && mService != null){
						longitude = lon;
						latitude = lat;
						currLat = latitude;
						currLon = longitude;
						showMap();
						mService.requestNearByLatAndLong(lat, lon);
					}
				}else{
					getLastLocation();
					showMap();
					
					MeChatApp.mInstance.showToast(R.string.STR_GET_LOCATION_FAIL);
					MeChatApp.mInstance.HideProgressDialog();
				}
				break;
				
			case 10116:
				MeChatApp.mInstance.HideProgressDialog();
				
				if(iState == 0){
					// With a null payload the base-class handler is called straight away and no
					// parsing happens.
					if(msg == null){
						MeChatApp.mInstance.showToast(R.string.STR_GET_LOCATION_FAIL);
						return super.showMessageTip(iType, iState, msg);
					}
					
					parseNearBySearch(String.valueOf(msg));
				}else{
					MeChatApp.mInstance.showToast(R.string.STR_GET_LOCATION_FAIL);
				}
				break;
				
			case 10117:
				MeChatApp.mInstance.HideProgressDialog();
				
				if(iState == 0){
					if(msg == null){
						MeChatApp.mInstance.showToast(R.string.STR_GOOGLE_MAP_SEARCH_FAIL);
						return super.showMessageTip(iType, iState, msg);
					}
					parseSearchByAddress(String.valueOf(msg));
					
				}else{
					MeChatApp.mInstance.showToast(R.string.STR_GOOGLE_MAP_SEARCH_FAIL);
				}
				break;
			default:
				break;
		}
		
		return super.showMessageTip(iType, iState, msg);
	}
	
	
	/**
	 * Reads a geocoding-style reply. Each entry of "results" supplies the long_name of its first
	 * address component, its formatted address and geometry.location. An empty or missing array
	 * leaves the old list and the panels as they were.
	 */
	private void parseSearchByAddress(String sData){
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(sData);
			
			JSONArray jsonArray = Common.getJsonArray(jsonObject, "results");

			if(jsonArray != null && jsonArray.length() >= 1){
				 
				if(lsSearch == null)
					lsSearch = new ArrayList<GovernmentLocationActivity.LocationItem>();
				else
					lsSearch.clear();

				for(int i = 0; i < jsonArray.length(); i++){
					// Each item is created from the device fix and then overwritten with the
					// result's own coordinates.
					LocationItem locationItem = new LocationItem(longitude, latitude);

					jsonObject = jsonArray.getJSONObject(i);

					JSONArray jsonName = Common.getJsonArray(jsonObject, "address_components");
					if(jsonName != null && jsonName.length() > 0)
						locationItem.location = jsonName.getJSONObject(0).getString("long_name");

					// A missing "formatted_address" throws a JSONException, so the list is left
					// partly refilled and the adapter is not refreshed.
					locationItem.sAddress = jsonObject.getString("formatted_address");

					jsonObject = jsonObject.getJSONObject("geometry");

					if(jsonObject != null){
						jsonObject = jsonObject.getJSONObject("location");
						locationItem.lat = jsonObject.getDouble("lat");
						locationItem.lon = jsonObject.getDouble("lng");
					}

					lsSearch.add(locationItem);
				}

				if(searchLocationAdpter == null){
					searchLocationAdpter = new ShareLocationAdpter(this, lsSearch);
					lvSearch.setAdapter(searchLocationAdpter);
				}
				else
					searchLocationAdpter.refersh(lsSearch);

				lvSearch.setVisibility(View.VISIBLE);
				lyNear.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ignores any reply without status "OK" and a "results" array. Each place starts from the
	 * queried centre (currLon, currLat) and keeps it when the reply has no lat or lng.
	 */
	private void parseNearBySearch(String jsonString){
		JSONObject jsonObject;
		try{
			jsonObject = new JSONObject(jsonString);
			
			if(!jsonObject.has("status") || !jsonObject.getString("status").equals("OK") || !jsonObject.has("results"))
				return;
			
				JSONArray jsonArray = jsonObject.getJSONArray("results");
				
				if(lsLocation == null)
					lsLocation = new ArrayList<GovernmentLocationActivity.LocationItem>();
				else
					lsLocation.clear();
				
				for(int i = 0; i < jsonArray.length(); i++){
					LocationItem locationItem = new LocationItem(currLon, currLat);
					JSONObject jObject = jsonArray.getJSONObject(i);
					if(jObject.has("geometry")){
						JSONObject jGeometry = jObject.getJSONObject("geometry");
						if(jGeometry.has("location")){
							JSONObject jLocation = jGeometry.getJSONObject("location");
							if(jLocation.has("lat"))
								locationItem.lat = jLocation.getDouble("lat");
							if(jLocation.has("lng"))
								locationItem.lon = jLocation.getDouble("lng");
						}
					}
					if(jObject.has("name"))
						locationItem.location = jObject.getString("name");
					
					locationItem.sAddress = Common.getJsonString(jObject, "vicinity");
					
					lsLocation.add(locationItem);
				}
				
				// The picked search result is added after sorting, so it stays first whatever the
				// sort order is.
				Collections.sort(lsLocation, new SortByDistance());
				
				if(locationSearchItem != null){
					lsLocation.add(0, locationSearchItem);  
				}
				
				locationSearchItem = null;
					
				// The first entry is centred with bUpdatePos false so the move does not ask for
				// nearby places again; the selection itself is not changed here.
				if(lsLocation.size() > 0){
					bUpdatePos = false;
					LocationItem locationItem = lsLocation.get(0);
					moveMap(locationItem.lat, locationItem.lon);
				}
				
				if(shareLocationAdpter == null){
					shareLocationAdpter = new ShareLocationAdpter(this, lsLocation);
					lvLocation.setAdapter(shareLocationAdpter);
				}
				else
					shareLocationAdpter.refersh(lsLocation);
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
