/*
 * Binds SinchService from onStart to onStop, with the activity itself as the connection. Once the
 * binder proves to be a SinchServiceInterface, it is kept in mSinchServiceInterface and the
 * no-argument onServiceConnected hook runs, so subclasses start using the service only from that
 * hook.
 */
package com.ixvidex.voicecall;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Base for the call screens: binds SinchService while started and hands its interface on.
 */
public class BaseActivity extends Activity implements ServiceConnection {

	protected SinchService.SinchServiceInterface mSinchServiceInterface;

	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(this, SinchService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bind in onStart, so the service is held only while the screen is started.
		unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		// A binder of any other type is ignored, which leaves the field null and the hook
		// uncalled.
		if (iBinder instanceof SinchService.SinchServiceInterface) {
			mSinchServiceInterface = (SinchService.SinchServiceInterface) iBinder;
			onServiceConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		// From here on, subclasses see null and must check it before each use.
		mSinchServiceInterface = null;
	}

	protected void onServiceConnected() {
	}
}
