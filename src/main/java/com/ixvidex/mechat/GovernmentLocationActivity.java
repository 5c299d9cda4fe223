/*
 * Lets the user pick a nearby place and returns it to the caller as an activity result. On create
 * it shows a progress dialog and asks LocationService for a position. On success the coordinates
 * go to mService.requestNearByLatAndLong; otherwise it falls back to a cell-tower lookup, whose
 * reply (type 10115) yields coordinates that take the same path. The nearby-places reply (type
 * 10116) arrives through showMessageTip as JSON, and ParseData turns it into LocationItem rows
 * sorted by distance from the user. A text filter builds a second list, and whether list_new is
 * empty decides which list an item tap indexes into.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.location.Cell2LatLon;
import com.ixvidex.location.LocationService;
import com.ixvidex.location.ShareLocationActivity;
import com.ixvidex.talk1.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GovernmentLocationActivity extends BaseActivity {
	/**
	 * The user's current position, set by the GPS callback or by the cell lookup reply. Every
	 * LocationItem created in ParseData copies these values as its origin for distance.
	 */
	public Double longitude;
	public Double latitude;
	public ImageView imgvBack;
	public TextView tvTitle;
	public EditText etFriend;
	private ListView location_lv;
	/**
	 * list holds every parsed place. list_new holds the filtered subset while the search box has
	 * text and is cleared otherwise, so an empty list_new means no filter is in effect.
	 */
	private List<Object> list = new ArrayList<>();
	private List<Object> list_new = new ArrayList<>();
	private LocationAdapter locationAdapter;

	private LocationService locationService;

	/**
	 * Message codes for handler. HANDLER_GET_LOCATION needs latitude and longitude to be set
	 * before it is posted.
	 */
	public final int HANDLER_GET_LOCATION = 0;
	public final int HANDLER_PARSEDATA = 1;
	public final int HANDLE_LAT_LON_BY_CELL = 2;

	/**
	 * Radius in meters used by gps2m, so every distance comes out in meters.
	 */
	private static final double EARTH_RADIUS = 6378137.0;

	// Retries until the service is bound, then runs the queued step
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// While mService is null, this message re-posts itself with no delay, so the
				// nearby request is sent as soon as mService is set.
				case HANDLER_GET_LOCATION:
					if (mService == null) {
						handler.sendEmptyMessage(HANDLER_GET_LOCATION);
						break;
					}
					mService.requestNearByLatAndLong(latitude, longitude);
					break;
				case HANDLER_PARSEDATA:
					ParseData(msg.obj.toString());
					break;
				case HANDLE_LAT_LON_BY_CELL:
					requestLocationByCell();
					break;
				default:
					break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mechat_government_location);
		setPage(105);

		initTitle();
		initSearch();
		location_lv = (ListView) findViewById(R.id.location_lv);
		locationAdapter = new LocationAdapter(this, list);
		location_lv.setAdapter(locationAdapter);
		location_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LocationItem item = null;
				// A non-empty list_new means the adapter is showing the filtered rows, so position
				// must index into that list rather than into list.
				if (list_new == null || list_new.size() == 0) {
					item = (LocationItem) list.get(position);
				} else {
					item = (LocationItem) list_new.get(position);
				}
				Intent intent = new Intent(GovernmentLocationActivity.this, GovernmentPostActivity.class);
				intent.putExtra("location", item.location);
				intent.putExtra("lon", item.lon);
				intent.putExtra("lat", item.lat);
				// distance holds the value last computed by getDistance. getView calls getDistance
				// for every displayed row, so any row the user can tap has it filled in.
				intent.putExtra("distance",item.distance);
				// The caller receives the chosen place under result code 1000, and this screen
				// then closes.
				setResult(1000, intent);
				finish();
			}
		});
		location_lv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				MeChatApp.mInstance.HideKeyboard(etFriend);
				// Returning false lets the list still handle the touch, so scrolling and item
				// clicks keep working.
				return false;
			}
		});

		locationService = new LocationService(GovernmentLocationActivity.this, new LocationService.LocationCallBack() {
			@Override
			public void getLocation(int iResult, double dLon, double dLat) {
				// A result of 1 carries GPS coordinates. Any other value switches to the
				// cell-tower lookup, and the progress dialog stays up until that lookup replies or
				// fails.
				if (iResult == 1) {
					longitude = dLon;
					latitude = dLat;
					handler.sendEmptyMessageDelayed(HANDLER_GET_LOCATION, 100);
				} else {
					requestLocationByCell();
				}
			}
		});

		// The dialog stays up until a failure path or the 10116 reply hides it.
		MeChatApp.mInstance.ShowProgressDialog(GovernmentLocationActivity.this);
		locationService.requestLocation();
	}


	/**
	 * Needs mService. While mService is null, the method re-posts itself every 100 ms through
	 * HANDLE_LAT_LON_BY_CELL.
	 */
	private void requestLocationByCell() {
		if (mService != null) {
			try {
				int lac = 0;
				int cellid = 0;
				String sImsi = Common.GetSubscriberId(this);
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				try {
					// The network type picks how cellLocation is read. For a type that is neither
					// GSM nor CDMA it is cast to GsmCellLocation; a failed cast is caught here,
					// which leaves lac and cellid at 0 so the failure toast below is shown.
					int phoneType = tm.getNetworkType();
					CellLocation cellLocation = tm.getCellLocation();
					if (cellLocation != null) {
						if (ShareLocationActivity.isGsm(phoneType)) {
							GsmCellLocation gsm = (GsmCellLocation) cellLocation;
							lac = gsm.getLac();
							cellid = gsm.getCid();
						} else if (ShareLocationActivity.isCdma(phoneType)) {
							CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
							lac = cdma.getNetworkId();
							cellid = cdma.getBaseStationId();
						} else {
							GsmCellLocation gsm = (GsmCellLocation) cellLocation;
							lac = gsm.getLac();
							cellid = gsm.getCid();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Without an IMSI longer than five characters nothing is sent, and the progress
				// dialog is hidden.
				if (sImsi != null && sImsi.length() > 5) {
					// The first three IMSI digits are taken as the country code and the next two
					// as the network code. For example, an IMSI starting 12345 gives mcc 123 and
					// mnc 45. A non-numeric prefix throws, the outer catch takes it, and the
					// dialog stays shown.
					int mcc = Integer.parseInt(sImsi.substring(0, 3));
					int mnc = Integer.parseInt(sImsi.substring(3, 5));
					// Zero in either field means no usable cell was read, so the lookup is skipped
					// and the failure toast is shown instead.
					if (lac != 0 && cellid != 0) {
						mService.requestLocatinByCell(mcc, mnc, lac, cellid);
					} else {
						MeChatApp.mInstance.HideProgressDialog();
						MeChatApp.mInstance.showToast(R.string.STR_GET_LOCATION_FAIL);
					}
				} else {
					MeChatApp.mInstance.HideProgressDialog();
					MeChatApp.mInstance.showToast(R.string.STR_GET_LOCATION_FAIL);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			handler.sendEmptyMessageDelayed(HANDLE_LAT_LON_BY_CELL, 100);
		}
	}

	private void initSearch() {
		etFriend = (EditText) findViewById(R.id.etFriend);
		etFriend.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Filtering is a case-sensitive substring match on the place name, and items with
				// no name never match. An empty box clears list_new and shows the full list again.
				if (!TextUtils.isEmpty(editable)) {
					list_new.clear();
					for (Object object : list) {
						LocationItem item = (LocationItem) object;
						if (item.location != null && item.location.contains(editable)) {
							list_new.add(object);
						}
					}
					locationAdapter.update(list_new);
				} else {
					list_new.clear();
					locationAdapter.update(list);
				}
			}
		});
	}

	public void initTitle() {
		imgvBack = (ImageView) findViewById(R.id.imgvBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_LOCATION);
		imgvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	@Override
	protected void onResume() {
		setPage(105);
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean showMessageTip(int iType, int iResult, Object objValue) {
		switch (iType) {
			// Reply to the cell lookup. On success, objValue is a file path whose bytes
			// Cell2LatLon decodes into [lat, lon]. After 100 ms these feed the same nearby-places
			// request as a GPS fix.
			case 10115:
				if (iResult == 0) {
					if (objValue == null) {
						return false;
					}
					byte[] bytedata = Common.ReadBytes(new File(objValue.toString()));
					try {
						double[] retArr = Cell2LatLon.getDataFormat(bytedata);
						double lat = retArr[0];
						double lon = retArr[1];
						longitude = lon;
						latitude = lat;
						handler.sendEmptyMessageDelayed(HANDLER_GET_LOCATION, 100);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
						MeChatApp.mInstance.showToast(R.string.STR_GET_LOCATION_FAIL);
						MeChatApp.mInstance.HideProgressDialog();
						return true;
					}
				} else {
					MeChatApp.mInstance.HideProgressDialog();
					MeChatApp.mInstance.showToast(R.string.STR_GET_LOCATION_FAIL);
					return true;
				}
			case 10116:// search location by latitude and longitude
				MeChatApp.mInstance.HideProgressDialog();
				// The dialog is hidden before the result is checked, so every outcome of this
				// reply closes it.
				if (iResult == 0) {
					if (objValue == null) {
						MeChatApp.mInstance.showToast(R.string.STR_GET_LOCATION_FAIL);
						return super.showMessageTip(iType, iResult, objValue);
					}
					ParseData(String.valueOf(objValue));
				} else {
					MeChatApp.mInstance.showToast(R.string.STR_GET_LOCATION_FAIL);
				}
				return false;
		}
		return false;
	}

	/**
	 * Expects a JSON object with status "OK" and a results array. Each entry's geometry.location
	 * lat/lng and its name fill a LocationItem; a missing field keeps its default (0.0 or null).
	 * Items are appended to list without clearing it, and then the whole list is sorted
	 * nearest-first and shown unfiltered. On malformed JSON the error is logged, and entries added
	 * before the error stay in list unsorted.
	 */
	private void ParseData(String data) {
		try {
			JSONObject blockjson = new JSONObject(data);
			if (blockjson.has("status") && blockjson.getString("status").equals("OK")) {
				if (blockjson.has("results")) {
					JSONArray jsonresult = blockjson.getJSONArray("results");
					for (int i = 0; i < jsonresult.length(); i++) {
						LocationItem locationItem = new LocationItem(longitude, latitude);
						JSONObject itemjson = jsonresult.getJSONObject(i);
						if (itemjson.has("geometry")) {
							JSONObject geometry = itemjson.getJSONObject("geometry");
							if (geometry.has("location")) {
								JSONObject location = geometry.getJSONObject("location");
								if (location.has("lat")) {
									locationItem.lat = location.getDouble("lat");
								}
								if (location.has("lng")) {
									locationItem.lon = location.getDouble("lng");
								}
							}
						}
						if (itemjson.has("name")) {
							locationItem.location = itemjson.getString("name");
						}
						list.add(locationItem);
					}
					Collections.sort(list, new SortByDistance());
					list_new.clear();
					locationAdapter.update(list);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Great-circle (haversine) distance between two points given in degrees. Math.round returns a
	 * long, so dividing by 10000 is integer division and the result is whole meters. For example,
	 * points 0.001 degrees of latitude apart are about 111.3195 m apart, which is returned as
	 * 111.0.
	 */
	private static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
		double radlat1 = (Math.PI * lat_a / 180.0);
		double radlat2 = (Math.PI * lat_b / 180.0);
		double a = radlat1 - radlat2;
		double b = (Math.PI * lng_a / 180.0) - (Math.PI * lng_b / 180.0);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radlat1) * Math.cos(radlat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000;
		return s;
	}


	/**
	 * Orders LocationItems by ascending distance from the user. Each comparison recomputes both
	 * distances through getDistance, which also stores them in the items' distance fields.
	 */
	public static class SortByDistance implements Comparator {
		@Override
		public int compare(Object one, Object another) {
			LocationItem s1 = (LocationItem) one;
			LocationItem s2 = (LocationItem) another;
			// Equal distances compare as 0.
			int d1 = s1.getDistance();
			int d2 = s2.getDistance();
			int num = d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
			return num;
		}
	}

	/**
	 * lat and lon are the place's coordinates, while the private longitude and latitude are the
	 * user's position when the item was created. distance caches the last getDistance result in
	 * whole meters.
	 */
	public static class LocationItem {
		public String location;
		public Double lon = 0.0;
		public Double lat = 0.0;
		public String sAddress;
		private double longitude;
		private double latitude;
		public int distance;

		public LocationItem(double longitude, double latitude) {
			this.longitude = longitude;
			this.latitude = latitude;
		}

		/**
		 * Recomputes the distance from the current fields on every call, truncates it to int and
		 * stores it in distance.
		 */
		public int getDistance() {
			distance = (int) gps2m(latitude, longitude, lat, lon);
			return distance;
		}
	}

	public class LocationAdapter extends BaseAdapter {
		private List<Object> list_adapter;
		private Context context;

		public LocationAdapter(Context context, List<Object> list) {
			list_adapter = list;
			this.context = context;
		}

		/**
		 * Swaps which list is shown by reference, so later changes to that list appear on the next
		 * refresh.
		 */
		public void update(List<Object> list) {
			list_adapter = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (list_adapter != null) ? list_adapter.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return list_adapter.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (list_adapter == null || list_adapter.size() == 0) {
				return null;
			}
			LocationItem locationItem = (LocationItem) list_adapter.get(i);
			if (view == null) {
				// A recycled row view is reused as it is, and only its texts are set again.
				view = LayoutInflater.from(context).inflate(R.layout.layout_location_item, null);
			}

			TextView location_tv = (TextView) view.findViewById(R.id.location_tv);
			TextView distance_tv = (TextView) view.findViewById(R.id.distance_tv);
			location_tv.setText(locationItem.location);
			// Recomputing the distance here also refreshes item.distance, which is used when the
			// row is tapped.
			distance_tv.setText(locationItem.getDistance() + getResources().getString(R.string.STR_METER));
			return view;
		}
	}
}
