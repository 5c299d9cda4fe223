package com.ixvidex.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The assistant service of the daemon pair, in process :daemon2; it only keeps that process
 * alive to watch :daemon1.
 */
public class DaemonService2 extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("Daemon", "DaemonService2 onStartCommand");
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
