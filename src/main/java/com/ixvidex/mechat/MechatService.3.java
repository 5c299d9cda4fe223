package com.ixvidex.mechat;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import com.ixvidex.ad.AdMain;
import com.ixvidex.contact.SynContact;
import com.ixvidex.daemon.DaemonService1;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.network.CheckApk;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpTask;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.User;
import com.ixvidex.voicecall.SinchService;
import java.util.ArrayList;

public class MechatService extends Service {
	public static boolean bSynLaunch;
	public static String sNetWorkType;
	public static boolean bNetWorkOK = false;
	private final MechatBinder msgBinder;
	private ArrayList<MessageInfo> lsSendingQueue;
	private ArrayList<MessageInfo> lsSendQueue;
	private ArrayList<ChatInfo> lsSmsQueue;
	private Handler handler;
	private HttpTask.DownLoadInterface ADEvent;
	private static int MAX_AVATAR_WIDTH = 0, MAX_AVATAR_HEIGHT = 0;	
	public static class ServerConfig {
		public String sImServer = ""; 
		public String sApiServer = "";
		public String sWebapiServer = "";
	}
	
	private int retryIndex = 0; //尝试次数	
	
	private String GetApiWebServer(String end) {
		String sServer = null;
		ServerConfig server = MeChatApp.mInstance.getServerInfo();
		if (server!=null && server.sWebapiServer.length() >= 1) {
			sServer = server.sWebapiServer;
			if (end!=null) sServer += end;
		}
		return sServer;
	}
	
	private String GetApiServer(String end) {
		String sServer = null;
		ServerConfig server = MeChatApp.mInstance.getServerInfo();
		if (server!=null && server.sWebapiServer.length() >= 1) {
			sServer = server.sApiServer;
			if (end!=null) sServer += end;
		}
		return sServer;
	}
	
	private String GetFileServer(String end) {
		return GetApiWebServer(end);
	}
		
	private String GetVerifyServer(String end) {
		return GetApiWebServer(end);
	}
			
	private String getConfigServer(String sCode) {
		String sConfigUrl = null ;
		switch (retryIndex) {
			case 0 :
				sConfigUrl = "http://webapi.chatservice.example/server/host?cc="+sCode ;
				break ;
 
			case 1 :
				sConfigUrl = "http://webapi.chatservice.example/server/host?cc="+sCode ;
				break ;
 
			case 2 :
				sConfigUrl = "http://webapi.chatservice.example/server/host?cc="+sCode ;
				break ;
		}
		return sConfigUrl;
	}
		
	private String GetServerLinkImes( int iServerType, String sEnd ) {
		String sUrl = null;
		switch (iServerType) {
		case 25:
			sUrl = sEnd;
			break;
		case 105:
			sUrl = sEnd;
			break;
		case 106:
			sUrl = sEnd;
			break;
		case 107:
			sUrl = sEnd;
			break;
		case 108:
			sUrl = sEnd;
			break;
		case 109:
			sUrl = sEnd;
			break;
		case 110:
			sUrl = sEnd;
			break;
		case 111:
			sUrl = sEnd;
			break;
		case 112:
			sUrl = sEnd;
			break;
		case 113:
			sUrl = sEnd;
			break;
		}
		return GetApiServer(sUrl);

	}

	private String GetServerLink( int iServerType, String sEnd ) {
		String sUrl = null;
		switch (iServerType) {
		
		case 0: sUrl = "/chat/feedback"; break;
		case 1: sUrl = "/chat/background"; break;
		case 2: sUrl = "/chat/background2"; break;
		case 3: sUrl = "/chat/wallpaper"; break;
		case 4: sUrl = "/chat/wallpaper2"; break;
		case 5: sUrl = "/chat/ringtones"; break;
		case 6: sUrl = "/chat/ringtones2"; break;
		case 7: sUrl = "/chat/emotions"; break;
		case 8: sUrl = "/chat/emotions/category"; break;
		
		case 9: sUrl = "/social/profile/get"; break;
		case 10: sUrl = "/social/user/report"; break;
		case 11: sUrl = "/social/profile/update"; break;
		case 12: sUrl = "/social/gallery/upload"; break;
		case 13: sUrl = "/social/gallery/modify"; break;
		case 14: sUrl = "/social/gallery/delete"; break;
		case 15: sUrl = "/group/profile/update"; break;
		
		case 20: sUrl = "/social"; break;
		case 21: sUrl = "/social/blacklist/get"; break;
		case 22: sUrl = "/social/blacklist/add"; break;
		case 23: sUrl = "/social/blacklist/del"; break;
		case 24: sUrl = "/social/blacklist/remove"; break;
		case 25: sUrl = "/chat/discovery"; break;
		case 26: sUrl = "/books/tab"; break;
		case 27: sUrl = "/books/detail"; break;
		case 28: sUrl = "/books/category"; break;
		case 29: sUrl = "/books/buy"; break;
		case 30: sUrl = "/books/order"; break;
		case 31: sUrl = "/books/like"; break;
		case 32: sUrl = "/books/search"; break;
		case 33: sUrl = "/books/search/21"; break ;

		case 101: sUrl = "/api/file"; break;
		case 102: sUrl = "/emotions"; break;
		case 103: sUrl = "/event"; break;
		case 104: sUrl = "/event"; break;
		case 401: sUrl = "/api/send/vc"; break;
		case 402: sUrl = "/api/verify"; break;

		case 10100: return GetApiServer(sEnd) +"/imes/channel/mychannels?uid=%1$s&startpost=%2$s&phone=%3$s"; //获取喜欢的频道
		case 10101: return GetApiServer(sEnd) +"/imes/channel/myfollows?uid=%1$s&startpost=%2$s"; //获取关注的频道
		case 10102: return GetApiServer(sEnd) +"/imes/channel/apply"; //申请成为频道
		case 10103: return GetApiServer(sEnd) +"/imes/channel/category"; //频道类型
		
		case 10105: case 10110: case 10111: case 10118: case 10119: return GetApiServer(sEnd) +"/imes/channel/profile/modify"; //修改频道资料
		case 10106: return GetApiServer(sEnd) +"/imes/channel/profile?epubId=%1$d&uid=%2$d&phone=%3$s"; //获取

		case 10107: return GetApiServer(sEnd) +"/imes/channel/myhistory?uid=%1$s&startpost=%2$s"; //历史
		case 10108: return GetApiServer(sEnd) +"/imes/channel/cancel?uid=%1$s&epubId=%2$s"; //取消订阅
		case 10109: return GetApiServer(sEnd) +"/imes/channel/remove?uid=%1$s&epubId=%2$s";

		case 10112: return GetApiServer(sEnd) +"/imes/channel/modify"; //修改频道资料
		}
		if (sEnd!=null) sUrl += sEnd;
		
		if (iServerType>=400) {
			sUrl = "http://webapi.chatservice.example" + sUrl;
		} else if (iServerType<200) {
			if ( iServerType >= 100 ) {
				sUrl = GetFileServer(sUrl);
			} else if ( iServerType >= 0 ) {
				sUrl = GetApiServer(sUrl);
			}
		}
		
		if (sUrl == null || !(sUrl.startsWith("http") || sUrl.startsWith("https"))) sUrl = null;
		
		return sUrl;
	}
	
	HttpDeal httpDeal;
	private CheckApk checkApk;
	private AdMain adMain;
	private SynContact synContact ;
	private ChatNotify chatNotify;
	private ActionSdCardReceiver brSdCardAction;
	private ActionReceiver brAction;
	private ActionReceiver brSmsAction;
	private ActivityManager mActivityManager;

	public class RevSmsInfo {
		public String sNumber;
		public StringBuilder sbName;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Common.LogEx("service onUnbind");
		return super.onUnbind(intent);
	}
	@Override
	public IBinder onBind(Intent intent) {
		Common.LogEx("service onBind");
		return msgBinder;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		Intent daemonIntent = new Intent(this, DaemonService1.class);
		this.startService(daemonIntent);
		
		bSynLaunch = false;
		brAction = new ActionReceiver();
		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		actionFilter.addAction("com.maxitch.mechat.sms.send");
		actionFilter.addAction("com.maxitech.mechat.sms.delivered");
		actionFilter.addAction("com.maxitech.mechat.clear.notify");
		actionFilter.addAction("com.maxitch.mechat.sms.send.error");
		actionFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		actionFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(brAction, actionFilter);
		
		brSmsAction = new ActionReceiver();
		IntentFilter smsFilter = new IntentFilter();
		smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		smsFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(brSmsAction, smsFilter, "android.permission.BROADCAST_SMS", null);
		
		brSdCardAction = new ActionSdCardReceiver();
		actionFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		actionFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		actionFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		actionFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		actionFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		actionFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		actionFilter.addDataScheme("file");
		actionFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(brSdCardAction, actionFilter);
		mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		
		lsSendQueue = new ArrayList<MessageInfo>();		
		lsSendingQueue = new ArrayList<MessageInfo>();
		lsSmsQueue = new ArrayList<ChatInfo>();
		
		chatNotify = new ChatNotify(this);
		synContact = new SynContact(this);
		synContact.setOnListenSynContact(new SynContact.OnListenSynContact() {
			@Override
			public void finish() {
				if (!SynContact.bNotShowNewFriend) {
					synchronized (SynContact.objectNewFriendLock) {
						notifyNewFriend(synContact.getNewFriendsList());
					}
				}
				SynContact.bNotShowNewFriend = false;
				SynFriendFromServer(true);
			}
		});
		
		httpDeal = new HttpDeal(this);		
		checkApk = new CheckApk(httpDeal, this);
		adMain = new AdMain(this);
		adMain.setAdCallback(new AdMain.AdCallback() {			
			@Override
			public void downloadConfig(String sDir, String sName, String sUrl) {
				HttpTask job = new HttpTask(10031, ADEvent, null);
				job.JobPost(sUrl);
				job.setDownLoadPath(sDir, sName+".tmp");
				httpDeal.mitJob(job);
			}
			
			@Override
			public void download(String sDir, String sName, String sUrl) {
				HttpTask job = new HttpTask(10032, ADEvent, null);
				job.JobPost(sUrl);
				job.setDownLoadPath(sDir, sName+".tmp");
				httpDeal.mitJob(job);
			}

			@Override
			public void downloadPic(String sDir, String sName, String sUrl) {
				HttpTask job = new HttpTask(10033, ADEvent, null);
				job.JobPost(sUrl);
				job.setDownLoadPath(sDir, sName+".tmp");
				httpDeal.mitJob(job);
			}
		});
		
		Intent sinch = new Intent(this, SinchService.class);
		startService(sinch);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String sAction = intent.getAction();
			if (sAction!=null && sAction.length() > 0) {
				if (sAction.equals("om.maxitech.mechat.del.notify")) {
					chatNotify.recyleNotify();
				} else if (sAction.equals("com.maxitech.entry.notify")) {
					if (chatNotify!=null) {
						chatNotify.EntryChat();
					}
				} else if (sAction.equals("com.maxitech.mechat.sms.rev")) {
					DealRevSms(intent,true);
				}	
			}
		}				
		Common.LogEx("service onStartCommand");
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Common.LogEx("service onDestroy");
		unregisterReceiver(brAction);
		unregisterReceiver(brSmsAction);
		unregisterReceiver(brSdCardAction);
	}
	
	public static int getMaxAvatarWidth(Context cnt) {
		if (MAX_AVATAR_WIDTH == 0) {
			MAX_AVATAR_WIDTH = cnt.getResources().getDimensionPixelSize(R.dimen.PERSON_ICON_SIZE);;
		}
		if (MAX_AVATAR_WIDTH>300) MAX_AVATAR_WIDTH = 300;
		if (MAX_AVATAR_WIDTH<150) MAX_AVATAR_WIDTH = 150;
		return MAX_AVATAR_WIDTH;
	}
	
	public static int getMaxAvatarHeight(Context cnt) {
		if (MAX_AVATAR_HEIGHT == 0) {
			MAX_AVATAR_HEIGHT = cnt.getResources().getDimensionPixelSize(R.dimen.PERSON_ICON_SIZE);;
		}
		if (MAX_AVATAR_HEIGHT>300) MAX_AVATAR_HEIGHT = 300;
		if (MAX_AVATAR_HEIGHT<150) MAX_AVATAR_HEIGHT = 150;
		return MAX_AVATAR_HEIGHT;
	}

	private boolean isNetworkAvaibable(Context cntx) {
	    ConnectivityManager cm = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    // devices without a mobile or wifi radio return no info for that type
	    NetworkInfo gprsInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo.State gprs = gprsInfo != null ? gprsInfo.getState() : null;
	    NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
	    
	    if (gprs==NetworkInfo.State.CONNECTED||wifi==NetworkInfo.State.CONNECTED) {
	    	if (gprs==NetworkInfo.State.CONNECTED)	sNetWorkType = "mobile";
	    	else sNetWorkType = "wifi";
	    	User user = MeChatApp.mInstance.getUser_2();
	    	if (user!=null) {
	    		handler.removeMessages(2);
    			handler.sendEmptyMessageDelayed(2, 800);
	    	}
	    	bNetWorkOK = true;
			enQueueCrash();
	    	return true;
	    }
		bNetWorkOK = false;
	    return false;
	}
    
    private boolean DealRevSms(Intent intent, boolean bOnlyReg) {
		Bundle bundle = intent.getExtras();  
		if (bundle==null) return false;
		
	    Object messages[] = (Object[])bundle.get("pdus");  
	    if (messages==null || messages.length==0 ) return false;
    	try {
    		MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
    		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
    		// join the parts of multipart messages per sender
    		ArrayList<RevSmsInfo> lsRevSmsInfo = new ArrayList<RevSmsInfo>();
    		for (Object message : messages) {
    			byte[] arrayMes = (byte[])message;
    			SmsMessage mesInfo = SmsMessage.createFromPdu((byte[])arrayMes);
    			String sMessage = mesInfo.getMessageBody();
    			String sNumber = mesInfo.getOriginatingAddress();
    			
    			boolean bFound = false;
    			for ( RevSmsInfo revSmsInfo : lsRevSmsInfo) {
    				if (revSmsInfo.sNumber.equals(sNumber)) {
    					if (revSmsInfo.sbName!=null) {
    						revSmsInfo.sbName.append(sMessage);
    					} else {
    						revSmsInfo.sbName = new StringBuilder();
    						revSmsInfo.sbName.append(sMessage);
    					}
    					bFound = true;
    					break;
    				}
    				
				}
    			if (!bFound) {
    				RevSmsInfo revSmsInfo = new RevSmsInfo();
    				revSmsInfo.sNumber = sNumber;
    				revSmsInfo.sbName = new StringBuilder();
    				revSmsInfo.sbName.append(sMessage);
					lsRevSmsInfo.add(revSmsInfo);
    			}
			}
    		for ( RevSmsInfo revSmsInfo : lsRevSmsInfo) {
				String sMessage = revSmsInfo.sbName.toString();
				String sNumber = revSmsInfo.sNumber;
				if (iPage==2||iPage==5) {
					Bundle messageSocket = new Bundle();
					messageSocket.putString("content", sMessage);
					messageSocket.putString("number", sNumber);
					if (onUiSocketListen!=null && onUiSocketListen.showMessageTip(0, messageSocket)) {
						return true;
					}
				}
				if (bOnlyReg) continue;
				User user = MeChatApp.mInstance.getUser_2();
				if (user==null || user.sNumber==null) return false;
				ChatInfo sendInfo = new ChatInfo();
				
				boolean bAdd = sNumber.startsWith("+");
				boolean bOO = sNumber.startsWith("00");
				if (!bAdd&&!bOO) {
					sNumber = user.sCode + sNumber;
				} else if (bAdd) sNumber = Common.RemoveAdd(sNumber);
				else {
					sNumber = sNumber.substring(2);
				}
				
				ArrayList<FriendInfo> lsBlock = MeChatApp.mInstance.getBlockedList();
				if (lsBlock!=null) {
					for ( FriendInfo info : lsBlock) {
						if (info.getPhoneNumber().equalsIgnoreCase(sNumber)) {
							return true;
						}
					}
				}
				
				ChatRecord chatRecords = MeChatApp.mInstance.getChatRecord();
				boolean bIsRead = false;
				boolean isCurrentChat = false;
				long iNow = MeChatApp.mInstance.getDateTime().getNow();

				sendInfo.sContent = sMessage;
				sendInfo.sTranText = "";
				sendInfo.iType = 0;
				sendInfo.iFrom = 0;
				sendInfo.iSendState = 1;
				sendInfo.iDate = iNow;
				sendInfo.iTranState = 0;
				sendInfo.sRevNumber = sNumber;
				
				if (chatRecords!=null && chatRecords.getChatNumber().equalsIgnoreCase(sNumber)) {
					sendInfo.iId = chatRecords.insertChatRecord(sendInfo,sNumber);
					bIsRead = isUnRead();
					isCurrentChat = true;
				} else {
					bIsRead = true;
					chatRecords = new ChatRecord(user.sNumber, sNumber);
					sendInfo.iId = chatRecords.insertChatRecord(sendInfo,sNumber);
					chatRecords.Close();
				}
				
				if (sendInfo.iId==-1) {
					return false;
				}
				
				RecentInfo recentInfo = new RecentInfo();
				recentInfo.sContent = sendInfo.sContent;
				recentInfo.iDate = iNow;
				recentInfo.sNumber = sNumber;
				
				recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, null, revSmsInfo.sNumber, bIsRead, false, 2);
				
				if (onUiSocketListen!=null) {
					if (iPage==3) {
						if (isCurrentChat) onUiSocketListen.receivedCallback(sendInfo);
					} else if (iPage==4) {
						onUiSocketListen.receivedCallback(recentInfo);
					}
				}
				
				chatNotify.show(recentInfo, sendInfo);
				if (recentInfo.friendInfo!=null && recentInfo.friendInfo.isAuto()) {
					translate(recentInfo.friendInfo, sendInfo);
				}
			}
    		return true;
	    	}catch (Exception ex) {  
	    		ex.printStackTrace();
	    		return false;
	    	}  
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean IsDefaultSms() {
		String myPackageName = getPackageName();
		  if (myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(this))) {  
		    return true ; 
		  } 
		  else {
			  return false ;
		  }
	}
	
	private int findeMessageById(int iMessageId) {
		for (int i=0; i<lsSendingQueue.size(); i++) {
			MessageInfo msg = lsSendingQueue.get(i);
			if (msg.iMessageId==iMessageId) return i;
		}
		return -1;
	}
	
	private int findeMessageByTypeEx(int iEventType) {
		for (int i=0; i<lsSendingQueue.size(); i++) {
			MessageInfo msg = lsSendingQueue.get(i);
			if (msg.iEventType==iEventType) return i;
		}
		return -1;
	}

}
