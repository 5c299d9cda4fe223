/*
 * Passes each received broadcast that carries a non-empty "pdus" extra on to MechatService. It
 * copies all extras and tags the intent with SMS_ACTION_REV; broadcasts with no extras or no pdus
 * are only logged.
 */
package com.ixvidex.mechat;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SmsReceiver extends BroadcastReceiver {
	public static final String SMS_ACTION_REV="com.maxitech.mechat.sms.rev";
	
	  
	@TargetApi(19)
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent!=null){
			String sAction=intent.getAction();
			if(sAction!=null){
				Common.LogEx("MmsReceiver:"+sAction);
			}
			
			Bundle extras = intent.getExtras();
			if (extras == null){
				return;
			}
			
			Object[] smsExtras = (Object[]) extras.get("pdus");
			if (smsExtras == null || smsExtras.length == 0) {
				return; 
			}
			
			Intent iNew=new Intent(context,MechatService.class);
			// All extras are copied, so the service receives the raw pdus array unchanged.
			iNew.putExtras(extras);
			iNew.setAction(SMS_ACTION_REV);
			context.startService(iNew);
		}
	}
}
