/*
 * Broadcast receiver that ignores its context and intent and only writes an error-level "Daemon"
 * log line.
 */
package com.ixvidex.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DaemonReceiver2 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("Daemon", "DaemonReceiver2 onReceive ");
	}

}
