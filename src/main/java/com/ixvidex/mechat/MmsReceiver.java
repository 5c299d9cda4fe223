/*
 * Logs the action of each broadcast it receives through Common.LogEx, skipping null intents and
 * null actions.
 */
package com.ixvidex.mechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if(intent == null){
			return;
		}
		
		String sAction = intent.getAction();
		if(sAction != null){
			Common.LogEx("MmsReceiver:" +sAction);
		}

	

	}

}
