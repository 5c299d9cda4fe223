// Stand-in for the MeTrack usage-tracking service: records nothing and stops at once.
package com.maxitech.metrack;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MeTrackService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
