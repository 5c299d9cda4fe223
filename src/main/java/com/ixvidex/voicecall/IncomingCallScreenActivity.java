/*
 * Handles an incoming Sinch call: it rings, can show over the lock screen, and lets the user
 * answer or decline. Answering hands the call id and the caller's images to CallScreenActivity and
 * closes this screen; declining or the caller hanging up first writes a line into chat history.
 * The static updateToChat, also called by CallScreenActivity, builds a call-record ChatInfo,
 * stores it in the per-friend chat record and updates the recent-conversations list.
 * onServiceConnected must run before the buttons can act on the call, because only then is the
 * caller looked up and the listener attached.
 */
package com.ixvidex.voicecall;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.PersonAvaterImageView;
import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.DateTime;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatService;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.User;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for accepting incoming call.
 * 
 */
public class IncomingCallScreenActivity extends BaseActivity {

    static final String TAG = IncomingCallScreenActivity.class.getSimpleName();

   private String mCallId;
   private AudioPlayer mAudioPlayer;
   /**
    * Kept in a field so onPause can remove the same instance that onServiceConnected attached.
    */
   private SinchCallListener sinchCallListener;
   private AudioManager audioManager;
   /**
    * Filled in onServiceConnected; it stays null if the service never connects, which
    * answerClicked checks before reading the images.
    */
   private FriendInfo currfriendInfo;

   private View.OnClickListener mClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	   switch (v.getId()) {
	   case R.id.answerButton:
		   answerClicked();
		   break;
	   case R.id.declineButton:
		   declineClicked();
		   break;
	   }
	    }
	};

    @Override
   protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.incoming);
	
	// Lets the ringing screen appear over the lock screen, wake the display and dismiss a
	// non-secure keyguard.
	getWindow().addFlags(
		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

	audioManager = (AudioManager)this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

	Button answer = (Button) findViewById(R.id.answerButton);
	answer.setOnClickListener(mClickListener);
	Button decline = (Button) findViewById(R.id.declineButton);
	decline.setOnClickListener(mClickListener);

	mAudioPlayer = new AudioPlayer(this);
	mAudioPlayer.playRingtone();
	// The speaker is turned on while ringing; CallScreenActivity switches it back off when it
	// opens.
	audioManager.setSpeakerphoneOn(true);
	mCallId = getIntent().getStringExtra("CALL_ID");

	FrameLayout lyPersonBananer = (FrameLayout) findViewById(R.id.lyPersonBananer);
	ViewGroup.LayoutParams lp = lyPersonBananer.getLayoutParams();
	DisplayMetrics dm = getResources().getDisplayMetrics();
	lp.height = dm.widthPixels / 2;
	lyPersonBananer.setLayoutParams(lp);
    }

    @Override
    protected void onServiceConnected() {

    	if (mSinchServiceInterface != null) {
    		// Created once and reused if the service connects again.
    		if (sinchCallListener == null) {
    			sinchCallListener = new SinchCallListener();
    		}
    		mSinchServiceInterface.requestAudioFocus();
    		Call call = mSinchServiceInterface.getCall(mCallId);
    		if (call != null) {
    			call.addCallListener(sinchCallListener);

    			String sNumber = call.getRemoteUserId();
    			mSinchServiceInterface.setCallId(sNumber);
    			
        		ArrayList<FriendInfo> lsFriend = MeChatApp.mInstance.getFriendList();		
        		for(FriendInfo friendInfo : lsFriend) {
        			// First friend whose phone number matches the remote user id; otherwise a
        			// placeholder built from the number is used below.
        			if (friendInfo.getPhoneNumber().equals(sNumber)) {
        				currfriendInfo = friendInfo;
        				break;
        			}
        		}

    			if(currfriendInfo == null){					
    				currfriendInfo = new FriendInfo();
    				currfriendInfo.setPhoneNumber(sNumber);
    				currfriendInfo.setNickName(sNumber);
    				currfriendInfo.setIcon(null);
    				currfriendInfo.setBanner(null);
    			}

    			TextView remoteUser = (TextView) findViewById(R.id.remoteUser);
    			remoteUser.setText(currfriendInfo.getName());

    			PersonAvaterImageView imgvFrined = (PersonAvaterImageView) findViewById(R.id.imgvFrined);
    			recycleCbImageView imgvBannerBg = (recycleCbImageView) findViewById(R.id.imgvBannerBg);

    			// The icon and banner found here are forwarded as extras when the call is
    			// answered.
    			String sIcon = currfriendInfo.getIcon();
    			if(!TextUtils.isEmpty(sIcon)) {
    				Picasso.with(getApplicationContext()).load(sIcon).resize(300, 300).centerCrop().transform(new CircleTransform()).into(imgvFrined);
    			}

    			String sBanner = currfriendInfo.getBanner();
    			if(!TextUtils.isEmpty(sBanner)) {
    				Picasso.with(getApplicationContext()).load(sBanner).resize(640, 320).centerCrop().into(imgvBannerBg);
    			}
    		} else {
    			Log.e(TAG, "Started with invalid callId, aborting");
    			finish();
    		}
    	}
    }

    private void answerClicked() {
	// The ringtone is stopped before anything else, so it stops even if the call can no longer be
	// found.
	mAudioPlayer.stopRingtone();
	if (mSinchServiceInterface == null) {
	    finish();
	    return;
	}
	Call call = mSinchServiceInterface.getCall(mCallId);
	if (call != null) {
	    try {
		call.answer();
		// "source" = "incoming" makes CallScreenActivity show the incoming label, and the CALL_ID
		// extra keeps it from placing a new call.
		Intent intent = new Intent(this, CallScreenActivity.class);
		intent.putExtra("CALL_ID", mCallId);
		intent.putExtra("source", "incoming");
		if(currfriendInfo != null) {
			intent.putExtra("responderIcon", currfriendInfo.getIcon());
			intent.putExtra("responderBanner", currfriendInfo.getBanner());
		}
		intent.putExtra("established", true);
		startActivity(intent);
		// Finishing here makes onPause remove this listener, so only CallScreenActivity records
		// how the answered call ends.
		finish();
	    } catch (MissingPermissionException e) {
	    }
	} else {
		// Call no longer exists (for example already ended), so there is nothing to answer.
		finish();
	}
    }

    private void declineClicked() {
	try{
                mAudioPlayer.stopRingtone();
                if (mSinchServiceInterface == null) {
	                finish();
	                return;
                }
                Call call = mSinchServiceInterface.getCall(mCallId);
                // The rejection is recorded with iFrom 1 before the hang-up; any exception on this
                // path is printed, and the screen still finishes below.
                updateToChat(getText(R.string.STR_CALL_REJECTED).toString(),call.getRemoteUserId(), 1);
	        if (call != null) {
	            call.hangup();
	        }
	} catch (Exception e) {
		e.printStackTrace();
	}
	finish();
    }

    @Override
    protected void onPause() {
	super.onPause();
	// Only detach when leaving for good; a transient pause must keep receiving onCallEnded.
	if(isFinishing()){
	if (mSinchServiceInterface != null && sinchCallListener != null) {
	    Call call = mSinchServiceInterface.getCall(mCallId);
	    if (call != null) {
	        call.removeCallListener(sinchCallListener);
	    }
	}
	}
    }

    private class SinchCallListener implements CallListener {

        @Override
    	public void onCallEnded(Call call) {
    		// Reached when the call ends while this screen still listens, i.e. before it was
    		// answered here; it is recorded as cancelled with iFrom 0.
    		CallEndCause cause = call.getDetails().getEndCause();
    		Log.d(TAG, "Call ended, cause: " + cause.toString());
    		updateToChat(getText(R.string.STR_CALL_CANCELLED).toString(),call.getRemoteUserId(), 0);
			mAudioPlayer.stopRingtone();
    		finish();
        }

        @Override
    	public void onCallEstablished(Call call) {
    		Log.d(TAG, "Call established");
        }

        @Override
    	public void onCallProgressing(Call call) {
    		Log.d(TAG, "Call progressing");
        }

        @Override
        public void onShouldSendPushNotification(Call call,
        		List<PushPair> pushPairs) {
        }
    }

	/**
	 * Does nothing when no user is available. The entry gets the current time, the given text and
	 * direction, and is inserted into the chat record between the current user's number and
	 * sFriend; the id returned by the insert is kept in iId.
	 */
	public static void updateToChat(final String sContent, final String sFriend, final int iFrom) {
		
	    User stUser = MeChatApp.mInstance.getUser_2();		
	    if (stUser != null) {

	    	ChatInfo chatInfo = new ChatInfo();

	    	// call record entry
	    	chatInfo.iType = 9999;
	    	chatInfo.iFrom = iFrom;
	    	chatInfo.iSendState = 0;

	    	DateTime dTime = MeChatApp.mInstance.getDateTime();
	    	chatInfo.iDate = dTime.getNow();
	    	chatInfo.sContent = sContent; 

	    	chatInfo.sRevNumber = sFriend;

	    	// Both branches below perform the same insert, whether or not the chat record was
	    	// already open.
	    	ChatRecord chatRecord = MechatService.getChatRecord(stUser.sNumber, sFriend, false);
	    	boolean bOpen = chatRecord.bHaveOpened;
	    	boolean bAlarm = false;
	    	if (!bOpen) {
	    		chatInfo.iId = chatRecord.insertChatRecord(chatInfo, sFriend);
	    	} else {
	    		chatInfo.iId = chatRecord.insertChatRecord(chatInfo, sFriend);	
	    	}
	    	
	    	// Mirrors the entry's text and time into the recent-conversations list, keyed by the
	    	// friend's number, with bAlarm always false.
	    	RecentInfo recentInfo = new RecentInfo();
	    	recentInfo.sContent = chatInfo.sContent;
	    	recentInfo.iDate = chatInfo.iDate;		
	    	recentInfo.sNumber = sFriend;

	    	MeChatApp.mInstance.replaceRecentRecord(recentInfo, bAlarm, true, 0);
	    }

	}

}
