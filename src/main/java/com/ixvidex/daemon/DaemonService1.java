package com.ixvidex.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixvidex.mechat.MechatService;

/**
 * The persistent service of the daemon pair, in process :daemon1 (MeChatApp's
 * DaemonConfigurations). MechatService starts it; when the daemon brings it back after the app
 * was killed, it starts MechatService again.
 */
public class DaemonService1 extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("Daemon", "DaemonService1 onStartCommand");
		startService(new Intent(this, MechatService.class));
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
