/*
 * Common base for the app's activities, extending YouTubeBaseActivity. A static list records each
 * live instance, newest at index 0, so one screen can be closed by class name or all but one
 * closed at once. Between onStart and onStop the activity binds MechatService, sets mService when
 * the binder arrives and fires the ConnectionListion. Between onResume and onStop it is registered
 * with MeChatApp as the UI socket listener for the page set by setPage. The listener callbacks do
 * nothing and return false unless a subclass overrides them, and the bitmap cache methods delegate
 * to the shared MeChatApp instance.
 */
package com.ixvidex.mechat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.ixvidex.more.interfaceLruCacheEx;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends YouTubeBaseActivity implements MeChatApp.OnUiSocketListen, interfaceLruCacheEx {

	/**
	 * Static, so it spans all activities in the process; onCreate adds entries and onDestroy
	 * removes them.
	 */
	private static List<ActivityItem> lsActivities = new ArrayList<ActivityItem>();

	/**
	 * Matches by reference and removes only the first match; it does not finish the activity.
	 */
	static void removeAcitivity(Activity activity) {
		for (int i = 0; i < lsActivities.size(); i++) {
			ActivityItem activityItem = lsActivities.get(i);
			if (activityItem.activity == activity) {
				lsActivities.remove(activityItem);
				return;
			}
		}
	}
	
	/**
	 * Matches by suffix on the simple class name, so "MainActivity" also matches "XMainActivity".
	 * Because new entries go to index 0, the most recently created match is the one removed and
	 * finished.
	 */
	protected static void removeAcitivity(String name) {
		for (int i = 0; i < lsActivities.size(); i++) {
			ActivityItem activityItem = lsActivities.get(i);
			if (activityItem.name.endsWith(name)) {
				lsActivities.remove(activityItem);
				activityItem.activity.finish();
				return;
			}
		}
	}

	/**
	 * Walks backwards so removing index i never shifts entries still to be visited. Every entry is
	 * removed, and the excepted one is re-added, so afterwards the list holds at most that single
	 * activity. Entries already finishing are removed without another finish call.
	 */
	static void removeAllAcitivityExcept(Activity activity) {
		ActivityItem excpetItem = null;
		if(lsActivities != null)
		{
			for (int i = lsActivities.size()-1; i >= 0; i--) {
				ActivityItem activityItem = lsActivities.get(i);
				if(activityItem.activity == null)
				{
					lsActivities.remove(i);
					continue;
				}
				if (activityItem.activity != activity) {
					if(!activityItem.activity.isFinishing())
					{
						if(activityItem.activity != activity)
						{
							activityItem.activity.finish();
						}
					}	
				}
				else
				{
					excpetItem = activityItem;
				}
				lsActivities.remove(i);
			}
			if(excpetItem != null)
			{
				lsActivities.add(excpetItem);
			}
		}	
	}
	
	/**
	 * Inner class holding the simple class name used by removeAcitivity(String) together with the
	 * instance.
	 */
	class ActivityItem {
		String name;
		Activity activity;

		public ActivityItem(String name, Activity activity) {
			this.name = name;
			this.activity = activity;
		}
	}

	/**
	 * Null until the service connects and again after onStop or a disconnect, so subclasses must
	 * check it before use.
	 */
	public MechatService mService = null;
	private ConnectionListion connectionListion = null;
	/**
	 * Defaults to 0 unless setPage is called before onResume, which is where it is registered.
	 */
	private int iCurrPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityItem curritem = new ActivityItem(
				getClass().getSimpleName(), this);
		// Inserted at the front so searches from index 0 find the newest instance first.
		lsActivities.add(0, curritem);

		printCacheInfo();
	}

	public interface ConnectionListion {
		void ConnectionNotify();
	}

	protected void onServiceConnected() {

	}

	protected void onServiceDisconnected() {

	}

	/**
	 * onStop clears this callback, so it has to be set again before each new binding completes to
	 * be notified.
	 */
	public void setOnConnectionListion(ConnectionListion callback) {
		connectionListion = callback;
	}

	public void setPage(int iPage) {
		iCurrPage = iPage;
	}

	private ServiceConnection mConnection;

	@Override
	protected void onStart() {
		// A fresh connection is made on every start, and mService is reset below, so a binder from
		// an earlier start is never reused. Binding is asynchronous, and the listener fires on
		// each successful connect.
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				if (service instanceof MechatService.MechatBinder) {
					mService = ((MechatService.MechatBinder) service).getService();
					if (connectionListion != null)
						connectionListion.ConnectionNotify();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				mService = null;
			}
		};
		mService = null;
		Intent intent = new Intent(this, MechatService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		Common.LogEx("base activity onstart:" + this.getClass().getSimpleName());
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		String sClass = getClass().getSimpleName();
		// When external storage is not writable, every activity except one whose simple class name
		// is "MainActivity" finishes itself. Registration below still runs for it.
		if(!Common.getExternalWritable())
		{
			if(!sClass.equals("MainActivity"))
			{
				finish();
			}
		}
		MeChatApp.mInstance.setOnUiSocketListen(iCurrPage, this);
		Common.LogEx("base activity onResume:" + sClass);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Common.LogEx("base activity onStop:" + getClass().getSimpleName());
		// Drops this activity as the UI socket listener, so callbacks stop until the next onResume
		// registers it again.
		MeChatApp.mInstance.ClearOnUiSocketListen(this);
		// Unbinding depends on the connection made in onStart, whether or not the service has
		// connected yet.
		if (mConnection != null) {
			unbindService(mConnection);
		}
		mService = null;
		mConnection = null;
		connectionListion = null;
	}

	@Override
	protected void onDestroy() {
		Common.LogEx("base activity onDestroy" + getClass().getSimpleName());
		super.onDestroy();
		// Drops this instance from the static list so later close-by-name or close-all calls skip
		// it.
		removeAcitivity(this);

		printCacheInfo();
		MeChatApp.mInstance.HideProgressDialog();

	}

	@Override
	public boolean showMessageTip(int iType, int iState, Object msg) {
		return false;
	}

	@Override
	public boolean showMessageTip(int iType, Object msg) {
		return false;
	}

	@Override
	public boolean showPercent(int iId, int iPercent) {
		return false;
	}

	@Override
	public boolean showPercent(int iType, int iPercent, Object msg) {
		return false;
	}

	@Override
	public void receivedCallback(Object msg) {

	}

	@Override
	public void sendCallback(int iState, Object msg) {

	}

	/**
	 * These cache methods forward to the application instance, so every activity shares one cache.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		MeChatApp.mInstance.addBitmapToMemoryCache(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return MeChatApp.mInstance.getBitmapFromMemCache(key);
	}

	public void removeBitmap(String key) {
		MeChatApp.mInstance.removeBitmap(key);
	}
	
	public void printCacheInfo()
	{
		MeChatApp.mInstance.printCacheInfo();
	}
	
	public void clearAllBtimap()
	{
		MeChatApp.mInstance.clearAllBtimap();
	}
}
