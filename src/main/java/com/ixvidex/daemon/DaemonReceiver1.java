/*
 * Broadcast receiver whose only response to any broadcast is an error-level log line tagged
 * "Daemon".
 */
package com.ixvidex.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DaemonReceiver1 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("Daemon", "DaemonReceiver1 onReceive ");
	}
}
