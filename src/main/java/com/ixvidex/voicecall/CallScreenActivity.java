/*
 * Runs the in-call screen for one Sinch voice call: an outgoing call placed from a "responderID"
 * extra, or an incoming call already answered elsewhere and passed in as "CALL_ID". onCreate reads
 * the extras, wires the hang-up, speaker and mute buttons and loads the avatar and banner images,
 * while onServiceConnected places the outgoing call if needed, attaches a SinchCallListener and
 * shows the remote party's name. While the screen is resumed, a Timer refreshes the elapsed time
 * every 500 ms once the call is established. When the call ends, a summary line goes into chat
 * history through IncomingCallScreenActivity.updateToChat, and endCall closes the screen exactly
 * once, guarded by bEnd.
 */
package com.ixvidex.voicecall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.PersonAvaterImageView;
import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements CallInteruptListener so the service can toggle tvCallStatus through
 * onReceviedInterupt; it is registered in onServiceConnected.
 */
public class CallScreenActivity extends BaseActivity implements SinchService.CallInteruptListener {

	static final String TAG = CallScreenActivity.class.getSimpleName();
	public static final int ACTION_FRIEND_INFO = 0;
	public static final int ACTION_SELF_INFO = 1;
	public static final int ACTION_INVITE = 2;
	public static final int ACTION_ACCEPT = 3;
	public static final int ACTION_MATCH = 4;
	private int iCurrAction = ACTION_FRIEND_INFO;
	private String mCallId;
	/**
	 * Set when the screen opens and reset in onCallEstablished, so the displayed duration counts
	 * from the moment the call connects.
	 */
	private long mCallStart = 0;
	private String icon;
	private String banner;

	private AudioPlayer mAudioPlayer;
	private Timer mTimer;
	private UpdateCallDurationTask mDurationTask;
	private CircleTransform circleTransform;
	private PersonAvaterImageView imgvFrined;
	private Bitmap bmpDrawFriend;
	private Bitmap bmpDrawGroup;
	private Handler handler = new Handler();
	private boolean isCallConnected;
	/**
	 * Makes endCall idempotent: both the delayed rbStop and onCallEnded can reach it, and only the
	 * first one stops the tone and finishes.
	 */
	private boolean bEnd = false;
	private FriendInfo friendInfo;
	private boolean bClose;
	AudioManager audioManager;
	LinearLayout profileBanner; 
	private String responderID;
	private TextView tvCallStatus;

	//当前活动的锁屏activity
	public static Activity callScreenActivity = null;

	private TextView mCallerName;
	private TextView mCallState;
	private TextView tvSpeaker;
	private TextView tvMute;

	/**
	 * Fallback close posted one second after the hang-up button is pressed; if onCallEnded arrives
	 * first, endCall removes this pending runnable.
	 */
	private Runnable rbStop = new Runnable() {
		@Override
		public void run() {
			endCall();
		}
	};

	@Override
	public void onCallInterupt(final int iAction) {

	}

	@Override
	public void onReceviedInterupt(final int iAction) {
		//响应中断
		switch (iAction) {
		// Actions 1 and 2 show the status line; any other value hides it.
		case 1:
		case 2:
			tvCallStatus.setVisibility(View.VISIBLE);
			break;
		default:
			tvCallStatus.setVisibility(View.GONE);
			break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callscreen);

		//设置为当前活动的锁屏activity
		callScreenActivity = this;

		//关闭此标志
		bEnd = false;

		//语音管理
		audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		//音频播放
		mAudioPlayer = new AudioPlayer(this);
		//用户头像
		imgvFrined = (PersonAvaterImageView) this.findViewById(R.id.imgvFrined);
		//banner
		recycleCbImageView imgvBannerBg = (recycleCbImageView) this.findViewById(R.id.imgvBannerBg);
		//播放拨打的音乐音乐
		mAudioPlayer.playProgressTone();
		// Every call starts on the earpiece; the speaker button's initial background is chosen
		// below by reading isSpeakerphoneOn back.
		audioManager.setSpeakerphoneOn(false);

		mCallerName = (TextView) findViewById(R.id.remoteUser);
		mCallState = (TextView) findViewById(R.id.callState);
		Button endCallButton = (Button) findViewById(R.id.hangupButton);
		Button btnSpeaker = (Button) this.findViewById(R.id.btn_speaker);
		Button btnMute = (Button) this.findViewById(R.id.btnMute);

		tvSpeaker = (TextView) this.findViewById(R.id.txtSpeaker);
		tvMute = (TextView) this.findViewById(R.id.tvMute);
		tvCallStatus = (TextView) this.findViewById(R.id.tvCallStatus);
		tvCallStatus.setVisibility(View.GONE);

		//挂断
		endCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service binding may not exist yet, so the call is looked up only when it
				// does; the screen is still closed by the delayed rbStop either way.
				if(mSinchServiceInterface != null){
					Call call = mSinchServiceInterface.getCall(mCallId);
					if (call != null) {
						call.hangup();
					}
				}
				handler.postDelayed(rbStop, 1000);
			}
		});
		//头像的部分大概占到整个屏幕的一般
		FrameLayout lyPersonBananer = (FrameLayout) findViewById(R.id.lyPersonBananer);
		ViewGroup.LayoutParams lp = lyPersonBananer.getLayoutParams();
		DisplayMetrics dm =getResources().getDisplayMetrics();
		// Makes the avatar/banner area half the screen width tall, e.g. 1080 px wide gives 540 px,
		// the same 2:1 shape as the 640x320 banner crop below.
		lp.height = dm.widthPixels/2;
		lyPersonBananer.setLayoutParams(lp);
		Intent intent = getIntent();
		if(intent == null){
			finish();
		} else {
			// Provisional start time; until isCallConnected becomes true, updateCallDuration
			// leaves mCallState untouched.
			mCallStart = System.currentTimeMillis();
			if(intent.hasExtra("CALL_ID")){
				mCallId = intent.getStringExtra("CALL_ID");
			} else {
				mCallId = null;
			}
			
			// responderID is only read when no call id is present, and its presence marks the
			// outgoing-call path that onServiceConnected acts on.
			if(TextUtils.isEmpty(mCallId)){
				if(intent.hasExtra("responderID")){
					responderID = intent.getStringExtra("responderID");
				}
			}
			
			// With neither id there is no call to show or place.
			if(TextUtils.isEmpty(mCallId) && TextUtils.isEmpty(responderID)){
				finish();
			} else {

				//获取传递过来的头像、banner信息
				//对方头像
				icon = intent.getStringExtra("responderIcon");
				//对方banner
				banner = intent.getStringExtra("responderBanner");
				// Any source other than "incoming" counts as outgoing; if the extra is missing,
				// mCallState keeps its layout text.
				if(intent.hasExtra("source")){
					String str = intent.getStringExtra("source");
					if(str !=null && str.equals("incoming")){
						mCallState.setText(getResources().getText(R.string.voicecall_incoming));
					} else { 
						//拨打号码
						mCallState.setText(getResources().getText(R.string.voicecall_outgoing));
					}
				}
				//先设置一下speaker
				if(audioManager.isSpeakerphoneOn()){
					btnSpeaker.setBackgroundResource(R.drawable.cbtn_speaker_over);
				} else {
					btnSpeaker.setBackgroundResource(R.drawable.cbtn_speaker);
				}

				//设置mute
				btnMute.setBackgroundResource(R.drawable.cbtn_mute);
				btnSpeaker.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The audio mode is switched to voice communication before the speaker
						// route is toggled.
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						if(mSinchServiceInterface != null)
						{
							if(!audioManager.isSpeakerphoneOn())
							{
								audioManager.setSpeakerphoneOn(true);
								mSinchServiceInterface.speaker();
								btnSpeaker.setBackgroundResource(R.drawable.cbtn_speaker_over);
								tvSpeaker.setTextColor(Color.RED);
							} else {
								audioManager.setSpeakerphoneOn(false);
								mSinchServiceInterface.unSpeaker();
								btnSpeaker.setBackgroundResource(R.drawable.cbtn_speaker);
								tvSpeaker.setTextColor(Color.WHITE);
							}
						}
					}
				});

				btnMute.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mSinchServiceInterface != null){
							// A true result from mute() is shown as muted (red label), and false
							// as unmuted.
							if(mSinchServiceInterface.mute()) {
								btnMute.setBackgroundResource(R.drawable.cbtn_mute_over);
								tvMute.setTextColor(Color.RED);
							}else {
								btnMute.setBackgroundResource(R.drawable.cbtn_mute);
								tvMute.setTextColor(Color.WHITE);
							}
						}
					}
				});

				// Image URLs come only from intent extras here, so an outgoing call without
				// "responderIcon" keeps the default avatar.
				if(icon != null && !icon.isEmpty()) {
					Picasso.with(getApplicationContext()).load(icon).resize(300, 300).centerCrop().transform(new CircleTransform()).into(imgvFrined);
				}

				if(banner != null && !banner.isEmpty()) {
					Picasso.with(getApplicationContext()).load(banner).resize(640, 320).centerCrop().into(imgvBannerBg);
				}

				isCallConnected = false;
			}
		}
	}

	@Override
	public void onServiceConnected() {
		
		if(mSinchServiceInterface == null){
			return;
		}
		
		// Outgoing path: place the call now. If callUser returns null, mCallId stays null and the
		// check below closes the screen.
		if(TextUtils.isEmpty(mCallId) && !TextUtils.isEmpty(responderID)){
			if(!TextUtils.isEmpty(responderID) && mSinchServiceInterface != null){
				Call call = mSinchServiceInterface.callUser(responderID);
				if(call != null){
					mCallId = call.getCallId();
				}
			}
		}
		
		if (mCallId == null) {
			finish();
		} else {
			// The interrupt listener is registered only once a valid call id exists.
			mSinchServiceInterface.requestAudioFocus();
			mSinchServiceInterface.setOnCallInteruptListener(this);
			Call call = mSinchServiceInterface.getCall(mCallId);
			if (call != null) {

				call.addCallListener(new SinchCallListener());

				String sNumber = call.getRemoteUserId();
				if(mSinchServiceInterface != null){
					// Passes the remote user id, not mCallId, to setCallId.
					mSinchServiceInterface.setCallId(sNumber);
				}
				
				FriendInfo currfriendInfo = null;
				ArrayList<FriendInfo> lsFriend = MeChatApp.mInstance.getFriendList();
				
				// Linear scan of the friend list; the first entry whose phone number equals the
				// remote user id wins.
				for(FriendInfo friendInfo : lsFriend) {
					if (friendInfo.getPhoneNumber().equals(sNumber)) {
						currfriendInfo = friendInfo;
						break;
					}
				}

				// Unknown caller: a placeholder friend with the number as nickname and no images
				// is used so the name field is still filled.
				if(currfriendInfo == null){					
					currfriendInfo = new FriendInfo();
					currfriendInfo.setPhoneNumber(sNumber);
					currfriendInfo.setNickName(sNumber);
					currfriendInfo.setIcon(null);
					currfriendInfo.setBanner(null);
				}

				mCallerName.setText(currfriendInfo.getName());
			} else {
				Log.e(TAG, "Started with invalid callId, aborting.");
				finish();
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The Timer is cancelled on every pause and rebuilt in onResume; a cancelled
		// java.util.Timer cannot schedule again, so the two must stay paired.
		mDurationTask.cancel();
		mTimer.cancel();
		// Only hang up when the activity is really going away, not on a temporary pause.
		if(isFinishing()){
			if(mSinchServiceInterface != null){
				Call call = mSinchServiceInterface.getCall(mCallId);
				if (call != null) {
					call.hangup();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		mTimer = new Timer();
		mDurationTask = new UpdateCallDurationTask();
		// Fires immediately and then every 500 ms on the Timer's background thread.
		mTimer.schedule(mDurationTask, 0, 500);
	}

	@Override
	public void onBackPressed() {
		// User should exit activity by ending call, not by going back.
	}

	/**
	 * Removes the fallback runnable before finishing so it cannot run again.
	 */
	private void endCall() {
		if(!bEnd){
			handler.removeCallbacks(rbStop);
			bEnd = true;
			mAudioPlayer.stopProgressTone();
			finish();
			isCallConnected = false;
		}
	}

	/**
	 * Minutes are not wrapped into hours: 125000 ms gives 125 s, shown as "02:05", and 3725000 ms
	 * gives "62:05". Locale.US keeps the digits ASCII.
	 */
	private String formatTimespan(long timespan) {
		long totalSeconds = timespan / 1000;
		long minutes = totalSeconds / 60;
		long seconds = totalSeconds % 60;
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	private void updateCallDuration() {
		if (mCallStart > 0 && isCallConnected) {
			mCallState.setText(formatTimespan(System.currentTimeMillis()
					- mCallStart));
		}
	}

	private class UpdateCallDurationTask extends TimerTask {

		@Override
		public void run() {
			// TimerTask runs off the main thread, and views may only be changed on the UI thread.
			CallScreenActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateCallDuration();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending rbStop and undoes the MODE_IN_COMMUNICATION the speaker button may have
		// set.
		handler.removeCallbacks(rbStop);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		callScreenActivity = null;
	}

	private class SinchCallListener implements CallListener, OnClickListener {

		Call call;
		@Override
		public void onCallEnded(Call call) {
			CallEndCause cause = call.getDetails().getEndCause();
			Log.d(TAG, "Call ended. Reason: " + cause.toString());
			mAudioPlayer.stopProgressTone();
			setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
			String endMsg = "Call ended: " + call.getDetails().toString();

			// When connected, mCallState holds the last "mm:ss" written by the timer, so that text
			// becomes the recorded duration, tagged with iFrom 1.
			if(isCallConnected){
				String sText = getText(R.string.STR_CALL_DURATION).toString() + mCallState.getText().toString();
				IncomingCallScreenActivity.updateToChat(sText, call.getRemoteUserId(), 1);
			} else {
				switch(cause){
				// No answer and denial are recorded with iFrom 0; every other cause falls to
				// default and is recorded as cancelled with iFrom 1.
				case NO_ANSWER:
					//对方无应答
					String sText1 = getText(R.string.STR_CALL_NO_ANSWER).toString();
					IncomingCallScreenActivity.updateToChat(sText1, call.getRemoteUserId(), 0);
					break;
				case DENIED:
					//对方拒绝
					String sText2 = getText(R.string.STR_CALL_REJECTED).toString();
					IncomingCallScreenActivity.updateToChat(sText2, call.getRemoteUserId(), 0);
					break;
				default:
					//自己取消
					String sText = getText(R.string.STR_CALL_CANCELLED).toString();
					IncomingCallScreenActivity.updateToChat(sText, call.getRemoteUserId(), 1);
					break;
				}
			}
			// Closes through the shared guard so a later rbStop does nothing.
			endCall();
		}

		@Override
		public void onCallEstablished(Call call) {
			Log.d(TAG, "Call established");
			mAudioPlayer.stopProgressTone();
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			// Restarts the clock so the time spent ringing is excluded from the duration.
			mCallStart = System.currentTimeMillis();
			isCallConnected = true;
		}

		@Override
		public void onCallProgressing(Call call) {
			Log.d(TAG, "Call progressing");
			// The progress tone also starts in onCreate, so it is simply started again here.
			mAudioPlayer.playProgressTone();
		}

		@Override
		public void onShouldSendPushNotification(Call call,
				List<PushPair> pushPairs) {
		}

		@Override
		public void onClick(View view) {
		}
	}
}
