/*
 * Opens a chat for a phone number taken from a launch URI of the form "smsto:". It parses and
 * decodes the number, shows a loading animation and starts MechatService. For a registered user
 * whose iState is 1, it opens the user database and waits for a connection callback. When
 * showMessageTip later gets event 5, the number is checked, normalised, and matched to a friend or
 * added as one, then ChatActivity or MechatEntry is opened. Any other user is sent to
 * RegeditActivity after 200 ms.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsEntryActivity extends BaseActivity {
	
	private Animation animation;
	private Bitmap bmp;
	private String sEntryNumber;
	/**
	 * Stays true until the first onResume, so the resume that follows onCreate never triggers the
	 * redirect.
	 */
	private boolean bFrist;				
	
	private Handler handler=new Handler();
	/**
	 * Always posted with a 200 ms delay and removed in onDestroy, so it cannot run after the
	 * activity is destroyed.
	 */
	private Runnable runnable= new Runnable() {
		@Override
		public void run() {
			Intent intent=new Intent(SmsEntryActivity.this,RegeditActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	private ConnectionListion connectionListion=new ConnectionListion(){
		@Override
		public void ConnectionNotify(){
			mService.startLaunch(19);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);				
		bFrist=true;
		
		
		setPage(19);
		
		sEntryNumber=null;
		
		Intent intent=getIntent();
		if(intent!=null){
			String sNumberOld=null;
			Uri uri=intent.getData();
			if(uri!=null){
				// Only a leading "smsto:" is stripped before decoding. For example,
				// "smsto:%2B4412345" becomes "%2B4412345" and then "+4412345".
				sNumberOld=uri.toString();
				if(sNumberOld.startsWith("smsto:")){
					sNumberOld=sNumberOld.substring(6);
				}
			}
			
			sNumberOld=Uri.decode(sNumberOld);
			
			sEntryNumber=sNumberOld;
		}
		
		ImageView imgvLoading=(ImageView)findViewById(R.id.imgvLoading);
		animation = AnimationUtils.loadAnimation(this, R.anim.mechat_loading);
		imgvLoading.startAnimation(animation);
		
		Intent i = new Intent(this, MechatService.class);
		startService(i);	
		
		User stUser=MeChatApp.mInstance.getUser_2();
		if(stUser!=null && stUser.iState==1){
			
			MeChatApp.mInstance.OpenUserDB();
			setOnConnectionListion(connectionListion);
			
		}else{
			
			handler.postDelayed(runnable, 200);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Later resumes redirect only when MechatService.bSynLaunch is set.
		if(!bFrist && MechatService.bSynLaunch){
			handler.postDelayed(runnable, 200);
		}
		bFrist=false;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		handler.removeCallbacks(runnable);
		animation.cancel();
		if(bmp!=null){
			MeChatApp.mInstance.RecycleBitmap(bmp);
		}
	}
	
	@Override
	public boolean showMessageTip(int iEvent,Object obj){
		boolean bCatch=false;
		
		if(iEvent==5){
			ArrayList<FriendInfo> lsFriendInfos=MeChatApp.mInstance.getFriendList();
			if(lsFriendInfos!=null){
				
				// The match fails if the number contains any of \ / ? * < > ' : | ". A null number
				// is matched as "", which passes here and is then rejected by the length check.
				String sPattern="^[^\\\\/?*<>':|\"]*$";
				Pattern p = Pattern.compile(sPattern);
				Matcher m = p.matcher(sEntryNumber==null?"":sEntryNumber);
				if(!m.matches()){
					MeChatApp.mInstance.showToast(R.string.STR_NUMBER_ERROR);
					Intent newInfo=new Intent(this,MechatEntry.class);
					startActivity(newInfo);
					finish();
					return false;
				}
				
				// The three-character minimum is checked before spaces and dashes are removed.
				if(TextUtils.isEmpty(sEntryNumber)||sEntryNumber.length()<3){
					MeChatApp.mInstance.showToast(R.string.STR_NUMBER_ERROR);
	    			Intent newInfo=new Intent(this,MechatEntry.class);
	    			startActivity(newInfo);
	    			finish();
	    			return false;
				}
				sEntryNumber=sEntryNumber.replace(" ","");
				sEntryNumber=sEntryNumber.replace("-", "");
				
				// Keeps the cleaned number before any code is added or stripped; it is passed to
				// addFriend as the name.
				String sSrcNumber=sEntryNumber;
				
				String sCode=Common.RemoveAdd(MeChatApp.mInstance.getUser_2().sCode);
				boolean bAdd=sEntryNumber.startsWith("+");
				boolean bOO=sEntryNumber.startsWith("00");
				// A leading "+" goes through Common.RemoveAdd and a leading "00" is cut off, so
				// "0012345" becomes "12345". Any other number gets the user's sCode in front: with
				// an sCode of "44", "5551234" becomes "445551234".
				if(bAdd||bOO){
					if(bAdd){
						sEntryNumber=Common.RemoveAdd(sEntryNumber);
					}else{
						sEntryNumber=sEntryNumber.substring(2);
					}
				}else{
					sEntryNumber=sCode+sEntryNumber;
				}
				
				if(sEntryNumber==null||sEntryNumber.length()<1){
					Intent newInfo=new Intent(this,MechatEntry.class);
					startActivity(newInfo);
				}else{
					int iCount=lsFriendInfos.size();
					boolean bFound=false;
					// A linear scan for an exact phone match, where the first match wins. A
					// blocked friend leads to MechatEntry and a toast instead of the chat.
					for(int i=0;i<iCount;i++){
						FriendInfo friendInfo=lsFriendInfos.get(i);
						if(friendInfo.getPhoneNumber().equals(sEntryNumber)){
							if(!friendInfo.isBlocked()){
								MeChatApp.mInstance.setCurrFriend(friendInfo);
								Intent newInfo=new Intent(this,ChatActivity.class);
								startActivity(newInfo);
							}else{
								Intent newInfo=new Intent(this,MechatEntry.class);
								startActivity(newInfo);
								
								MeChatApp.mInstance.showToast(R.string.STR_IS_BLOCKED_FRIEND);
							}
							
							bFound=true;
							break;
						}
					}
					
					if(!bFound){
						FriendInfo friendInfo=addFriend(sEntryNumber,sSrcNumber);
						MeChatApp.mInstance.setCurrFriend(friendInfo);
						Intent newInfo=new Intent(this,ChatActivity.class);
						startActivity(newInfo);
					}
				}
			}else{
				Intent newInfo=new Intent(this,MechatEntry.class);
				startActivity(newInfo);
			}
			// Every event-5 path that gets here finishes the activity. The true result tells the
			// caller the event was handled, and other events return false.
			finish();
			
			bCatch=true;
		}

		return bCatch;
	}
	
	
	/**
	 * The normalised number is used as both phone and source number, with "#" as the sort letter.
	 * The record is saved through replaceFriendRecord and appended to the in-memory friend list.
	 * If that list is absent, a new one is created and installed.
	 */
	private FriendInfo addFriend(String sNumber,String sName){
		
		FriendInfo friendInfo=new FriendInfo();
		
		friendInfo.setPhoneNumber(sNumber);
		friendInfo.setSrcNumber(sNumber, true);
		
		friendInfo.setSortLetters("#");
		
		MeChatApp.mInstance.replaceFriendRecord(friendInfo);
	
		ArrayList<FriendInfo> lsFriendInfos=MeChatApp.mInstance.getFriendList();
		if(lsFriendInfos!=null){
			lsFriendInfos.add(friendInfo);
		}else{
			lsFriendInfos=new ArrayList<FriendInfo>();
			lsFriendInfos.add(friendInfo);
			MeChatApp.mInstance.setFriendList(lsFriendInfos);
		}

		return friendInfo;
	}

}
