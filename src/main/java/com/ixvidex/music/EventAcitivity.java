/*
 * Shows a pull-to-refresh list of events held by EventDB and drawn by EventAdpter, and fetches
 * more of them through the shared service. A load starts in onResume or on a pull and goes through
 * GetMoreEvent, which asks the service for events and arms a 10-second timeout message. Results
 * come back to showMessageTip, which adds them to EventDB, refreshes the list and ends the loading
 * state. Tapping a row reads a JSON action from the event and opens the matching screen, a web
 * page or another app.
 */
package com.ixvidex.music;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.gift.CataBgMain;
import com.ixvidex.gift.RingtonsAcitivity;
import com.ixvidex.gift.StickerDetailsActivity;
import com.ixvidex.gift.StickerMainActivity;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MatchMainActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.more.interfaceEventDisplayCb;
import com.ixvidex.talk1.R;
import com.ixvidex.user.RecentInfo;

import java.util.List;

import org.json.JSONObject;

public class EventAcitivity extends BaseActivity {
	/**
	 * Static flag shared across instances; when true, onResume fetches the newest events even if
	 * the list is not empty, and a successful header load clears it.
	 */
	public static boolean isNeedGetNew = false;
	/**
	 * When non-null, a successful header load copies the newest event's content and date into this
	 * record and resets its unread count to 0.
	 */
	public static RecentInfo recentInfo = null;
	EventAdpter eventAdpter;
	PullToRefreshListView lstvEvent;
	EventDB eventDB = new EventDB();
	/**
	 * Set when a load of older events reports result 1 from EventDB.add.
	 */
	boolean bGetEnd = false;

	long GetHeaderTime = 0;
	long startLoadingTime = 0;
	/**
	 * Delay in milliseconds after which MSG_ID_CHECK_TIME_OUT ends the loading state if no result
	 * has arrived.
	 */
	final long loadingTimeOut = 10*1000;
	private final int MSG_ID_LOAD_NEW = 0;
	private final int MSG_ID_NOW_DATE_MORE = 1;
	private final int MSG_ID_CHECK_TIME_OUT = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mechat_event);
		setPage(18);
		TextView titleTextView = (TextView)findViewById(R.id.tvTitle);
		titleTextView.setText(R.string.STR_MUSIC_EVNT);

		ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The adapter starts on EventDB's own list, so rows added to that list show after
		// notifyDataSetChanged. A row whose image can't be loaded asks the service to download it.
		eventAdpter = new EventAdpter(this, eventDB.getLsEvent(), new interfaceEventDisplayCb() {
			@Override
			public void noneImage(Object evntInfo) {
				if (mService != null) {
					mService.downLoadEventImage((EventInfo)evntInfo);
				}
			}
		});
		lstvEvent = (PullToRefreshListView) findViewById(R.id.lvEvent);
		lstvEvent.setAdapter(eventAdpter);
		lstvEvent.setScrollingWhileRefreshingEnabled(false);
		// BOTH lets a pull from the top reload the newest events and a pull from the bottom fetch
		// older ones.
		lstvEvent.setMode(PullToRefreshBase.Mode.BOTH);
			
		lstvEvent.setOnItemClickListener(new AdapterView.OnItemClickListener () {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (null == eventDB) return;
				List<EventInfo> eventInfos = eventDB.getLsEvent();
				// id is the adapter position, because EventAdpter.getItemId returns the position,
				// so it can index EventDB's list directly.
				if (null == eventInfos || eventInfos.size() <= id) return;
				
				String sUrl = eventInfos.get((int)id).getParam();

				Intent intent = null;
				int action = -1;
				String param = "";
				// The event's param is a JSON object with an optional int "action" and an optional
				// string "param". Malformed JSON throws and is only printed, so nothing opens.
				try {
					JSONObject jsonObject = new JSONObject(sUrl);

					if (jsonObject.has("action")) {
						action = jsonObject.getInt("action");
					}

					if (jsonObject.has("param")) {
						param = jsonObject.getString("param");
					}

					// A missing action stays -1 and returns; values not listed here fall through
					// and do nothing.
					switch(action) {
					case -1:
						return;
					case 1: // sticker
						intent = new Intent(EventAcitivity.this, StickerMainActivity.class);
				    	startActivity(intent);
						break;
						case 2: // ringtons
							startActivity(new Intent(EventAcitivity.this, RingtonsAcitivity.class));
							break;
					case 3: // matchtalk
						startActivity(new Intent(EventAcitivity.this, MatchMainActivity.class));
						break;
					case 4: // background
						intent = new Intent(EventAcitivity.this, CataBgMain.class);
						intent.putExtra("action", 1);
						startActivity(intent);
						break;
					case 5: // background
						intent = new Intent(EventAcitivity.this, CataBgMain.class);
						startActivity(intent);
						break;
					case 7:
						if (!TextUtils.isEmpty(param))
							openBrowser(param);
						break;

					case 8:
						if (!TextUtils.isEmpty(param))
							OpenApplication(param);
						break;

					case 11:
						if (!TextUtils.isEmpty(param)) {
							intent = new Intent(EventAcitivity.this, StickerDetailsActivity.class);
					    	intent.putExtra("id", param);
					    	intent.putExtra("action", 1);
							startActivity(intent);
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		lstvEvent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull from the top asks for the newest events, starting from 0.
				if (lstvEvent.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					GetMoreEvent(0);
				} else {
					// A pull from the bottom starts just below the oldest shown event. For
					// example, a last id of 57 gives 56, while an id of 1 or less gives -1.
					long iFrom = 0;
					List<EventInfo> lsEventInfos = eventDB.getLsEvent();
					if ((null != lsEventInfos) && (lsEventInfos.size() > 0)){
						iFrom = lsEventInfos.get(lsEventInfos.size() - 1).getId();
					}
					if (iFrom > 1) {
						iFrom--;
					} else {
						iFrom = -1;
					}
					GetMoreEvent(iFrom);
				}
			}
		});
		lstvEvent.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
			}
		});
	}
	@Override
	protected void onDestroy() {
		// Dropping pending messages stops timeouts and LOAD_NEW retries from running after the
		// activity is gone, before the adapter's bitmaps are freed and the database is closed.
		mHandler.removeCallbacksAndMessages(null);
		if (eventAdpter != null) {
			eventAdpter.removeAllBmp();
		}
		eventDB.Close();
		super.onDestroy();
	}
	
	protected void onResume() {
		super.onResume();
		if (null != eventDB) {
			List<EventInfo> lsEventInfos = eventDB.getLsEvent();
			// Loads the newest events when they are flagged as stale or when nothing is listed
			// yet.
			if ( isNeedGetNew || (null == lsEventInfos) || (lsEventInfos.size() == 0)
					) {
				mHandler.sendEmptyMessage(MSG_ID_LOAD_NEW);
			}
		}
	}
	boolean GetMoreEvent(long iStart) {
		// Each call replaces any pending timeout, so the 10-second window counts from the latest
		// request.
		startLoadingTime = SystemClock.currentThreadTimeMillis();
		mHandler.removeMessages(MSG_ID_CHECK_TIME_OUT);
		mHandler.sendEmptyMessageDelayed(MSG_ID_CHECK_TIME_OUT, loadingTimeOut);

		// A negative low id from EventDB means there is nothing to request, so loading ends at
		// once through MSG_ID_NOW_DATE_MORE.
		long low = eventDB.getLowId(iStart);
		if (low < 0) {
			mHandler.sendEmptyMessage(MSG_ID_NOW_DATE_MORE);
		} else {
			// Returns true only when a request actually went to the service; with no service it
			// returns false and no request is sent.
			if (mService != null) {
				mService.downEvent(low);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Hides the progress dialog, cancels the timeout and stops the list's refresh animation if it
	 * is running.
	 */
	private void endLoading() {
		MeChatApp.mInstance.HideProgressDialog();

		mHandler.removeMessages(MSG_ID_CHECK_TIME_OUT);
		if (lstvEvent != null && lstvEvent.isRefreshing())
			lstvEvent.onRefreshComplete();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_LOAD_NEW: {
				// The dialog shows only when a request was sent. Otherwise LOAD_NEW is posted
				// again right away, so it keeps trying until GetMoreEvent succeeds.
				if (GetMoreEvent(0)) {
					MeChatApp.mInstance.ShowProgressDialog(EventAcitivity.this);
				} else {
					mHandler.sendEmptyMessage(MSG_ID_LOAD_NEW);
				}
				break;
			}
			case MSG_ID_NOW_DATE_MORE:
			// Both a "no more data" answer and the timeout end the loading state the same way.
			case MSG_ID_CHECK_TIME_OUT: {
				endLoading();
				break;
			}
			}
		}
	};

	@Override
	public boolean showMessageTip(int iType, Object msg) {
		// 21: event header, 20: more events, 22: event image loaded
		if ((iType == 21) || (iType == 20) ){
			// A null payload skips the database update, but the list is still rebound and loading
			// still ends below.
			if (null != msg) {
				String sJson = (String)msg;
				boolean isGetHeader = false;
				if (iType == 21) {
					isGetHeader = true;
				}
				// Header results (21) and older-event results (20) go to the same EventDB.add, and
				// the flag tells it which kind it is receiving.
				int iResult = eventDB.add(sJson, isGetHeader);
				if (isGetHeader) {
					// Result 0 for a header load clears the stale flag and syncs the recent record
					// with the first, newest event.
					if (iResult == 0) {
						isNeedGetNew = false;
						
						if (null != recentInfo) {
							List<EventInfo> lsEventInfos = eventDB.getLsEvent();
							if ((null != lsEventInfos) && (lsEventInfos.size() > 0)) {
								recentInfo.sContent = new String(lsEventInfos.get(0).getContent());
								recentInfo.iDate = lsEventInfos.get(0).getDate();
							}
							recentInfo.iUnread = 0;
							MeChatApp.mInstance.updateRecentRecord(recentInfo.iDate, recentInfo.sNumber);
							MeChatApp.mInstance.updateRecentUnread(recentInfo.sNumber, 0);
						}
						GetHeaderTime = SystemClock.currentThreadTimeMillis();
					}
				} else {
					if (iResult == 1) bGetEnd = true;
				}
				MeChatApp.mInstance.HideProgressDialog();
				eventAdpter.notifyDataSetChanged();
			}
			// Runs for both types, even with a null payload, so the adapter always points at
			// EventDB's current list.
			eventAdpter.updateView(eventDB.getLsEvent());
			endLoading();
			
		} else if (iType == 22) {
			// An event image finished loading, so rows are redrawn and getView finds the bitmap.
			eventAdpter.notifyDataSetChanged();
		}
		return true;
	}
	private void openBrowser(String url) {
		if (null == url || url.length() == 0) return;
		// A URL that no app can open throws, and the exception is only printed.
		try {
			Intent webIent = new Intent(Intent.ACTION_VIEW);
			webIent.setData(Uri.parse(url));
			webIent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(webIent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void OpenApplication(String pkgName) {
		if (null == pkgName || pkgName.length() == 0) return;
		Intent i;
        try {
			PackageManager manager = getPackageManager();
                    // For a package that is not installed the launch intent is null, so
                    // startActivity throws and the exception is caught below.
                    i = manager.getLaunchIntentForPackage(pkgName);
        			startActivity(i);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
