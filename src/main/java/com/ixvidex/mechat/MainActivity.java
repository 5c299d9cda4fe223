/*
 * Runs the launch screen and decides where the app goes next. It shows a background and a logo
 * bitmap with a looping load animation. If external storage is not writable, it only shows a
 * dialog that closes the screen. Otherwise it starts the tracking and chat services and picks a
 * route. Without a usable server setup or a user in state 1, it opens registration. A login action
 * adds an account and closes. Otherwise, with friends already loaded, it opens the entry screen, a
 * contact's chat, or a page requested through the launch extras. With no friends loaded, it waits
 * for the connection callback, and the entry screen then comes through showMessageTip type 5.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixvidex.channel.CreateChannelActivity;
import com.ixvidex.friend.CostomContact;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.group.GroupMemberListActivity;
import com.ixvidex.more.Shortcut;
import com.ixvidex.talk1.R;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.User;
import com.maxitech.metrack.MeTrackService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends BaseActivity{
	
	/**
	 * Built while the activity is being created, so the delayed runnables below run on the main
	 * thread.
	 */
	private Handler handler        = new Handler();
	private ImageView imgvLoading;
	/**
	 * Holds the launch extras only when both "page" and "phone" are present. When it is non-null,
	 * restartOtherActivity is used instead of a plain entry.
	 */
	private Bundle currBundle;
	private 
	Animation animation ;
	/**
	 * Kept so onDestroy can recycle both bitmaps.
	 */
	private Bitmap bmp, bmpLogo;
	/**
	 * Set true in onCreate so the onResume that follows creation skips the sync check. That
	 * onResume then clears it, so only later resumes can jump straight to the entry screen.
	 */
	private boolean bFirst;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		// Saving the flag before adding the shortcut means the shortcut is added on first launch
		// only.
		if(MeChatApp.mInstance.isFirstTimeLaucher()){
		    MeChatApp.mInstance.saveFirstLaunch(false);
			Shortcut.addShortcut(this);
		}
		imgvLoading = (ImageView)findViewById(R.id.imgvLoading);
		//show background
		ImageView imgvBackground = (ImageView)findViewById(R.id.imgvBackground);
		// An OutOfMemoryError only leaves the background empty. In that case bmp stays null and
		// onDestroy skips recycling it.
		try{
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.splashpage_panda_bg);
			imgvBackground.setImageBitmap(bmp);
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		//show panda
		ImageView imgvLogo = (ImageView)findViewById(R.id.imgvPanda);
		bmpLogo = readBitMap(this, R.drawable.splashpage_logo);
		imgvLogo.setImageBitmap(bmpLogo);
		animation = AnimationUtils.loadAnimation(this, R.anim.mechat_loading);
		imgvLoading.startAnimation(animation);
		// When storage is not writable, no service starts and no route is taken; the dialog's
		// button or back key ends the activity.
		if(!Common.getExternalWritable()){
			//check sdcard
			popuSDcardPulloutTips();
		}
		else{
			startService(new Intent(this, MeTrackService.class));
			currBundle = null;
			Intent intent_ = getIntent();
			// Both extras are required; a launch with only "page" leaves currBundle null and goes
			// to the plain entry screen.
			if(intent_ != null && intent_.hasExtra("page") && intent_.hasExtra("phone")){
				currBundle = intent_.getExtras();
			}
			Common.LogEx("MainActivity:bFrist="+bFirst);
			bFirst = true;
			setPage(7);
			Intent mechatIntent = new Intent(this, MechatService.class);
			startService(mechatIntent);
			User stUser = MeChatApp.mInstance.getUser_2();
			MechatService.ServerConfig serverConfig = MeChatApp.mInstance.getServerInfo();
			// The logged-in path needs a server config with a non-empty IM server and user state
			// 1. For example, an empty sImServer has length 0, so registration opens after 200 ms.
			if(serverConfig != null && serverConfig.sImServer.length() >= 1){
				if(stUser != null && stUser.iState == 1){ 
					Intent intent = getIntent();
					String action = intent.getAction();
					Bundle bundle = intent.getExtras();
					String type = intent.getType();
					Uri uri = intent.getData();
					// The login action never reaches the main screens: it tries to add an account
					// with the response passed in the extras, then always finishes.
					if(action != null && action.equals("com.maxitech.zippi.LOGIN")){
						if(bundle != null)
						{
							try{
								AccountAuthenticatorService.addAccount(this, getString(R.string.app_name), "", bundle.getParcelable("accountAuthenticatorResponse"));
							}
							catch(Exception e){
								e.printStackTrace();
								Common.LogEx("Unable to add account");
							}
						}
						finish();
					}
					else{
						// The user database is opened before the friend list is read from it.
						MeChatApp.mInstance.OpenUserDB();
						ArrayList<FriendInfo> lsFriends = MeChatApp.mInstance.getFriendList();
					    if(lsFriends != null && lsFriends.size() > 0)	{				
						   // A contact-profile item with a URI is resolved to a phone number. If
						   // it matches the user's own number, PersonInfoActivity opens with
						   // action 1; any other number opens a chat. If no number is found, the
						   // code falls through to the delayed entry below.
						   if(type != null && type.equals("vnd.android.cursor.item/vnd.com.maxitech.zippi.profile") && uri != null)
						   {
							   	CostomContact costomContact = new CostomContact(this);
							   	String number = null;
							   	if((number = costomContact.getPhoneContact(uri)) != null){					   		
							   		String ckNumber = MeChatApp.mInstance.GetWholeNumber(number);
							   		// The entry screen is started first so it sits beneath the
							   		// profile or chat screen.
							   		startEntry();
							   		if(stUser.sNumber.equals(ckNumber)){
							   			Intent intent2 = new Intent(this, PersonInfoActivity.class);
							   			intent2.putExtra("action", 1);
							   			startActivity(intent2);							   		
							   		}
							   		else{
							   			FriendInfo friendInfo = MeChatApp.mInstance.getFriendInfoByNumber(ckNumber, number, number, false);
							   			MeChatApp.mInstance.setCurrFriend(friendInfo);
							   			startActivity(new Intent(this, ChatActivity.class));
							   		}
							   		finish();
							   		// Returning here keeps the delayed entry runnable from also
							   		// being posted.
							   		return ;
							   	}
							   								   
						   }
						   handler.postDelayed(runnableEntry, 200);
					    }
					    else{
					    	// With no friends loaded yet, nothing is posted now; the connection
					    	// callback starts launch 7 instead.
					    	setOnConnectionListion(connectionListion);
					    }
					}
				}
				else{
					handler.postDelayed(runnable, 200);
				}
			}
			else{
				handler.postDelayed(runnable, 200);
			}
		}
	}

	
	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing MechatEntry in the task, delivering the intent
	 * to it and removing the activities above it, instead of stacking a new copy.
	 */
	private void startEntry(){
		Intent intent = new Intent(this, MechatEntry.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	@Override
	public void onResume() {
		super.onResume();
		if(Common.getExternalWritable()){
		    // On resumes after the first one, a finished sync launch (MechatService.bSynLaunch)
		    // sends the user to the entry screen and closes this one.
		    if(!bFirst && MechatService.bSynLaunch){
		    	startEntry();
		    	finish();
		    }
		    bFirst = false;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(imgvLoading != null){
			imgvLoading.clearAnimation();
		}
		if(animation != null){
			animation.cancel();
		}
		if(bmp != null){			
			MeChatApp.mInstance.RecycleBitmap(bmp);
		}
		if(bmpLogo != null){
			MeChatApp.mInstance.RecycleBitmap(bmpLogo);
		} 		
		// Removing both runnables stops a pending 200 ms post from starting an activity after this
		// one is destroyed.
		handler.removeCallbacks(runnableEntry);
		handler.removeCallbacks(runnable);
		currBundle = null;
	}
	
	/**
	 * Posted on the logged-in path with friends loaded. It honours a requested page when extras
	 * are present and always finishes the launch screen.
	 */
	private Runnable runnableEntry = new Runnable() {
		@Override
		public void run() {
			if(currBundle != null){
				restartOtherActivity();
			}
			else{
				startEntry();
			}
			finish();
		}
	};
	
	/**
	 * Opens registration for users who are not logged in or have no server setup.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(MainActivity.this, RegeditActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	
	@Override
	public boolean showMessageTip(int iType, Object msg){
		boolean bResult = false;
		if(iType == 5){
			if(currBundle != null){
				restartOtherActivity();
				finish();
			}
			else{
				startEntry();
				finish();
			}
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Needs currBundle to be non-null. It always starts the entry screen first, then stacks the
	 * page named by "page": 3 opens a chat, 92 a photo preview, 11 a group member list, 1002
	 * channel creation, 70 the user's own info. Any other value leaves only the entry screen.
	 */
	private void restartOtherActivity(){		

		startEntry();
		int ipage = currBundle.getInt("page");
		String sNumber = currBundle.getString("phone");
		switch(ipage){
		case 3:
			FriendInfo friendInfo = MeChatApp.mInstance.getFriendInfoByNumber(sNumber, sNumber);
			MeChatApp.mInstance.setCurrFriend(friendInfo);
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtras(currBundle);
			intent.setAction("com.maxitech.entry.preview");
			startActivity(intent);
			break;
		// The user's extension info and photo list are loaded lazily with type 1 and cached on the
		// user. If either is still null, no preview is started.
		case 92:
			User stUser = MeChatApp.mInstance.getUser_2();
			if(stUser != null){
				if(stUser.friendExtensionInfo == null){
					stUser.friendExtensionInfo = MeChatApp.mInstance.getExtensionInfo(stUser.iId, 1);
				}
				if(stUser.friendExtensionInfo != null){
					if(stUser.friendExtensionInfo.getPhotoList() == null){
						ArrayList<FriendExtensionInfo.PhotoInfo> lsPhotoInfos = MeChatApp.mInstance.getPhotoList(stUser.iId, 1);
						stUser.friendExtensionInfo.setPhotoList(lsPhotoInfos);
					}
				}
				if(stUser.friendExtensionInfo != null){
					ArrayList<FriendExtensionInfo.PhotoInfo> lsPhotoInfos = stUser.friendExtensionInfo.getPhotoList();
					if(lsPhotoInfos != null){
						// The photo list is passed through a static field rather than through the
						// intent.
						PersonPhotoPreviewActivity.lsPhotoInfos = lsPhotoInfos;
						Intent intent_ = new Intent(this, PersonPhotoPreviewActivity.class);
						intent_.putExtras(currBundle);
						intent_.setAction("com.maxitech.entry.preview");
						startActivity(intent_);
					}
				}
			}
			break;
		case 11:
			// This reuses the friendInfo variable declared in case 3, which is allowed because
			// switch cases share one scope. If no record matches, a group placeholder is built
			// using the number as nickname, phone and name.
			friendInfo = MeChatApp.mInstance.getFriendInfoByNumber(sNumber, sNumber);
			if(friendInfo == null){
				friendInfo = new FriendInfo();
				friendInfo.setChatType(FriendInfo.FriendType.FriendType_GROUP);
				friendInfo.setNickName(sNumber);
				friendInfo.setPhoneNumber(sNumber);
				friendInfo.setName(sNumber);
			}
			MeChatApp.mInstance.setCurrGroupInfo(friendInfo);
			Intent intent_ = new Intent(this, GroupMemberListActivity.class);
			intent_.putExtras(currBundle);
			intent_.setAction("com.maxitech.entry.preview");
			startActivity(intent_);
			break;
		case 1002:
			Intent intent_1 = new Intent(this, CreateChannelActivity.class);
			intent_1.putExtras(currBundle);
			intent_1.setAction("com.maxitech.entry.preview");
			startActivity(intent_1);
			break;
		case 70:
			Intent intent_2 = new Intent(this, PersonInfoActivity.class);
			intent_2.putExtra("action", 1);
			intent_2.putExtras(currBundle);
			intent_2.setAction("com.maxitech.entry.preview");
			startActivity(intent_2);
			break;
		}
	}
	
	private ConnectionListion connectionListion = new ConnectionListion(){
		@Override
		public void ConnectionNotify() {
			mService.startLaunch(7);
			
		}					
	};
	
	/**
	 * Both the single OK button and the back key finish the activity; -1 asks for no second
	 * button.
	 */
	private void popuSDcardPulloutTips(){
		PopuDialog popuTips = new PopuDialog(this);
		popuTips.setPopuIconType(1);
		popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick(){
			@Override
			public void onClick(boolean bLeft) {
				finish();
			}
		});
		
		popuTips.setOnKeyListen(new PopuDialog.OnKeyListen(){

			@Override
			public void onKey(int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					finish();
				}
			}
			
		});
		int iTitle = R.string.STR_SDCARD_PULLOUT_TITLE;
		int iTips = R.string.STR_SDCARD_PULLOUT;
		popuTips.setPopuButton(R.string.STR_OK, -1);
		popuTips.setPopuTitle(iTitle);
		popuTips.setPopuText(iTips);
		popuTips.show();	
	}
	
	/**
	 * RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. A 720x1280 image then takes
	 * 1,843,200 bytes instead of 3,686,400. The stream is closed in finally even when decoding
	 * throws, and a failure to close is only printed.
	 */
	public static Bitmap readBitMap(Context context, int resId){
	     BitmapFactory.Options opt = new BitmapFactory.Options();
	     opt.inPreferredConfig = Bitmap.Config.RGB_565;  
	     opt.inPurgeable = true;
	     opt.inInputShareable = true;
	     //获取资源图片
	     InputStream is = context.getResources().openRawResource(resId);
	     try{
	    	 return BitmapFactory.decodeStream(is,null,opt);
	     }
	     finally{
	    	 try{
	    		 is.close();
	    	 }
	    	 catch(IOException e){
	    		 e.printStackTrace();
	    	 }
	     }
	 }
	
}
