/*
 * Base for FragmentActivity screens, such as map screens, that need the same service binding and
 * UI socket registration as BaseActivity. Unlike BaseActivity it keeps no static activity list and
 * no bitmap cache. MechatService is bound in onStart and released in onStop, with mService set
 * only while connected. The activity registers with MeChatApp for the page set by setPage in
 * onResume and clears that registration in onStop.
 */
package com.ixvidex.mechat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

public class BaseMapActivity extends FragmentActivity implements MeChatApp.OnUiSocketListen{

	/**
	 * Null except while the service is connected, so callers must check it before use.
	 */
	public MechatService mService = null;
	private ConnectionListion connectionListion = null;
	private int iCurrPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public interface ConnectionListion {
		void ConnectionNotify();
	}

	/**
	 * Cleared in onStop, so it must be set again before each new binding completes.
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
		// Rebuilt on every start, and mService is reset, so only the binder from this start is
		// used.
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
		Common.LogEx("base map activity onstart:" + this.getClass().getSimpleName());
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		String sClass = getClass().getSimpleName();
		// With no writable external storage, any activity whose simple name is not "MainActivity"
		// finishes itself.
		if(!Common.getExternalWritable())
		{
			if(!sClass.equals("MainActivity"))
			{
				finish();
			}
		}
		MeChatApp.mInstance.setOnUiSocketListen(iCurrPage, this);
		Common.LogEx("base map activity onResume:" + sClass);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Common.LogEx("base map activity onStop:" + getClass().getSimpleName());
		MeChatApp.mInstance.ClearOnUiSocketListen(this);
		// Unbinding depends on mConnection being set, which onStart always binds.
		if (mConnection != null) {
			unbindService(mConnection);
			mService = null;
		}
		mConnection = null;
		connectionListion = null;
	}

	@Override
	protected void onDestroy() {
		Common.LogEx("base map activity onDestroy" + getClass().getSimpleName());
		super.onDestroy();
		MeChatApp.mInstance.HideProgressDialog();

	}

	/**
	 * Default listener callbacks do nothing and return false; subclasses override the ones they
	 * need.
	 */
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
}
