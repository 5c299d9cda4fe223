package com.ixvidex.mechat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import com.ixvidex.BrocastList.BroadcastListAdpter;
import com.ixvidex.ad.AdMain;
import com.ixvidex.channel.ChannelComparator;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.channel.ChannelSettingAdpter;
import com.ixvidex.channel.CreateChannelActivity;
import com.ixvidex.channel.OnDownloadMyChannel;
import com.ixvidex.contact.SynContact;
import com.ixvidex.daemon.DaemonService1;
import com.ixvidex.entity.DiscoveryPagerInfo;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.friend.FriendExtensionInfo.PhotoInfo;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.friend.FriendView;
import com.ixvidex.ftp.FtpTask;
import com.ixvidex.gift.CataBgMainAdpter;
import com.ixvidex.gift.RingtonesDB;
import com.ixvidex.gift.RingtonesInfo;
import com.ixvidex.gift.StickerTypesDB;
import com.ixvidex.group.GroupMemberListActivity;
import com.ixvidex.group.MemberDB;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.FileBody;
import com.ixvidex.httpmine.content.StringBody;
import com.ixvidex.location.Cell2LatLon;
import com.ixvidex.more.Zip;
import com.ixvidex.music.EventDB;
import com.ixvidex.music.EventInfo;
import com.ixvidex.music.TipsDB;
import com.ixvidex.music.TipsInfo;
import com.ixvidex.network.CheckApk;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.network.HttpTask;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.stickers.StickerItemInfo;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.translator.TransAdpter;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.EditInfoActivity;
import com.ixvidex.user.EmojiAdpter;
import com.ixvidex.user.ModifyPersonActivity;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.RevFileInfo;
import com.ixvidex.user.SendMsgInfo;
import com.ixvidex.user.User;
import com.ixvidex.voicecall.SinchService;
import com.ixvidex.websocket.WebSocket;
import com.ixvidex.websocket.client.WebSocketClient;
import com.ixvidex.websocket.drafts.Draft;
import com.ixvidex.websocket.drafts.Draft_17;
import com.ixvidex.websocket.exceptions.WebsocketNotConnectedException;
import com.ixvidex.websocket.framing.Framedata;
import com.ixvidex.websocket.framing.GoBackFrame;
import com.ixvidex.websocket.handshake.ServerHandshake;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that owns the chat socket, the send queues and the download callbacks.
 * Results go to the current UI listener only when its page number matches the page expected for
 * each task type.
 */
/**
 * Service that turns server JSON into profile, gallery and background models and queues HTTP jobs
 * on httpDeal. The numeric job types (10002, 10003, 10010, 10011, 10040, 10051, 10081) tell the
 * shared download callback which request finished.
 */
/**
 * Service that handles server replies for registration, login, password change and message send
 * acknowledgements, and updates the stored user and chat records from them.
 */
/*********************************************************************
 * 摘要说明     :处理服务端来的消息
 *********************************************************************/
/**
 * Background service that turns pushed JSON messages into stored chat records, recent-list
 * entries, notifications and server acknowledgements.
 */
/**
 * Service that turns server JSON into local state and UI callbacks, queues outgoing chat messages
 * and sends SMS. Most parse methods report to the UI only when a listener is set and the current
 * page id matches.
 */
/**
 * Service that turns server JSON about groups into local group and member records, and rebuilds
 * the outgoing message queue from cached unsent messages.
 */
/**
 * Builds server requests for friends, groups, events, tips, ringtones, stickers and discovery
 * pages, and parses ringtone and sticker JSON into the gather and category objects.
 */
/**
 * Android service that queues the app's HTTP requests. Every request is gated on the static
 * bNetWorkOK flag, and replies go to the current UI listener.
 */
/**
* 针对WebSocket Client API编写的发送和接收消息的Service。
* 
*/
public class MechatService extends Service {
	/** 启动同步完成*/
	public static final int HANDLER_LAUNCH_FINISH = 12;
	public static final int HANDLER_ENCRYPT = 13;
	
	/**
	 * Static, so one flag is shared by every instance. It starts false.
	 */
	public static boolean bSynLaunch = false;

	/**
	 * Runs the launch-time friend sync on its own thread, then reports to the given handler and to
	 * WebSocketClient. objLockBlcok is released before WebSocketClient.lockObject is taken, so the
	 * two locks are never held together.
	 */
	public static class LaunchThread extends Thread {
		private SynContact synContact;

		private Handler mHandler;

		public LaunchThread(SynContact contact, Handler handler) {
			synContact = contact;

			mHandler = handler;
		}

		/**
		 * This only drops the SynContact reference. It does not stop a run already in progress.
		 */
		public void clear() {
			synContact = null;
		}

		@Override
		public void run() {
			// One static lock is shared by every LaunchThread, so two launch syncs never run the
			// friend and contact step at the same time. A second thread blocks here until the
			// first leaves the block.
			synchronized (objLockBlcok) {
				// The contact sync runs only when refreshFriendList() returns true. Otherwise the
				// thread goes straight to the notifications below.
				if (MeChatApp.mInstance.refreshFriendList()) {

					synContact.startSynFriendFromContact();
				}
		
			}
			
			// This is sent whether or not a contact sync ran, so each run posts exactly one
			// HANDLER_LAUNCH_FINISH. It is sent before WebSocketClient is released.
			mHandler.sendEmptyMessage(HANDLER_LAUNCH_FINISH);
			// 通知WebSocketClient同步已完成
			synchronized (WebSocketClient.lockObject) {
				WebSocketClient.bSyn = true;
			    WebSocketClient.lockObject.notify();
			}		
			
		}
		
	}

	/**
	 * Hands bound clients the service object itself. Casting the returned IBinder to MechatBinder
	 * works only for clients in the same process.
	 */
	public class MechatBinder extends Binder {
		public MechatService getService() {
			return MechatService.this;
		}
	}
	
	
	/**
	* 客户端与Mechat后台通信中 连接的命令和关键字
	*/
    public static final String ACTION_REGISTER = "register"; // 注册
	 /** 失败命令 */
    public static final String ACTION_ERROR = "error";	//错误命令
    /** 登录命令 */
    public static final String ACTION_LOGIN = "login";	//登录命令
    public static final String ACTION_STATUS = "signature";
    public static final String ACTION_AVATAR = "avatar";
    public static final String ACTION_NICKNAME = "modify";
    public static final String ACTION_PARAM = "param";	//params
    /** 系统信息：数据同步 */
    public static final String ACTION_SYSTEM_INFOS = "system_informs";
    public static final String ACTION_TIPS ="tips";
    //收发信息
    /** 表示消息发送*/
    public static final String ACTION_SEND_MSG = "send";	
    /** 表示消息接收*/
    public static final String ACTION_RECEIVE_MSG = "push";	
    /** 表示消息发送响应*/
    public static final String ACTION_SEND_MSG_RSP = "send";	
    /** 表示消息接收响应*/
    public static final String ACTION_RECEIVE_MSG_RSP = "receive rsp";	
    /** 表示文件上传*/
    public static final String ACTION_UPLOAD_FILE_RSP = "upload";	
    public static final String ACTION_GROUP_CREATE = "groupnew";
    public static final String ACTION_USER_LIST = "userlist";
    public static final String ACTION_CHANGE_PASSWORD = "changepwd";
    public static final String ACTION_LOGOUT = "logout";
    public static final String ACTION_DATA = "data";
    public static final String ACTION_CONFIG = "config";
    /**新加好友到群*/
    public static final String ACTION_GROUP_ADD = "groupuseradd";
    /**从群中删除好友*/
    public static final String ACTION_GROUP_DELETE = "groupuserdelete";
    /**群主委托给新的群主*/
    public static final String ACTION_GROUP_ADMIN_DEL_SET_NEW = "GroupAdminDelSetNew";
    /**群主委托新的架构管理员*/
    public static final String ACTION_GROUP_SET_ADMIN = "groupadminadd";
    /**架构管理员撤销*/
    public static final String ACTION_GROUP_REMOVE_ADMIN = "groupadmindel";
    public static final String ACTION_GROUP_LIST = "grouplist";
    public static final String ACTION_MY_GROUP_LIST = "mygrouplist";
    public static final String ACTION_TRANSLATE = "translate";
    public static final String ACTION_MSG_CB = "callbackreceived";
    
    
    /**
     * Several keys share one wire string. PARAM_MSG_TYPE and PARAM_TYPE are both "type", PARAM_MSG
     * and PARAM_TIP_CONTENT are both "msg", and PARAM_NAME and PARAM_SENDER_NAME are both "name".
     * One object cannot carry both keys of such a pair as separate fields. Some ACTION_ and PARAM_
     * constants also share a value: "param", "data", "avatar", "signature" and "userlist".
     * ACTION_SEND_MSG and ACTION_SEND_MSG_RSP are both "send".
     */
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_PARAM = "param";
    public static final String PARAM_DATA = "data";
    public static final String PARAM_MSG_TYPE = "type";
    public static final String PARAM_CODE = "code";
    public static final String PARAM_MSG = "msg";
    public static final String PARAM_UID = "uid";
    public static final String PARAM_CID = "cid";
    public static final String PARAM_PID = "pid";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_ONLINE_NAME = "filename";
    public static final String PARAM_ORIGINAL_NAME = "originalname";
    public static final String PARAM_TIME = "time";
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_URL = "url";
    public static final String PARAM_IMEI = "imei";
    public static final String PARAM_MAC = "mac";
    public static final String PARAM_SDKVER = "sdkver";
    public static final String PARAM_IMSI = "imsi";
    public static final String PARAM_APP_VERSION = "ver";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_ID = "id";
    public static final String PARAM_HEARTBEAT_TIME = "heartbeat_interval";
    public static final String PARAM_STATE = "state";
    public static final String PARAM_ARCA = "arca";
    public static final String PARAM_LAN = "lan";
    public static final String PARAM_OS = "os";
    public static final String PARAM_COUNTRYCODE = "countrycode";
    public static final String PARAM_NICKNAME = "nickname";
    public static final String PARAM_SIGNATURE = "signature";
    public static final String PARAM_PASSWORD = "passwd";
    public static final String PARAM_GENDER = "gender";
    public static final String PARAM_AGE = "age";
    public static final String PARAM_BIRTHDAY = "birthday";
    public static final String PARAM_CONTENT = "content";
    public static final String PARAM_NICKNAMES = "nicknames";
    public static final String PARAM_LENGTH = "length";
    public static final String PARAM_FILESIZE = "filesize";
    public static final String PARAM_SENDER = "sender";
    public static final String PARAM_TARGET = "target";
    public static final String PARAM_RECEIVE = "receiver";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_AUTHOR = "author";
    public static final String PARAM_ARTIST = "artist";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_COPYRIGHT = "copyright";
    public static final String PARAM_HITS = "hits";
    public static final String PARAM_CREATEDATE = "createDate";
    public static final String PARAM_ISNEW = "isNew";
    public static final String PARAM_CCODE = "ccode";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_CITY = "city";
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_CATEGORID = "categoryid";
    public static final String PARAM_NEW_PASSWORD = "newpwd";
    public static final String PARAM_SOURCE = "source";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_STATUS = "status";
    /**
     * PARAM_GROUP_ID ("groupid") and PARAM_GROUP_ID2 ("group_id") are different keys, so a value
     * put under one is not found under the other. The same holds for PARAM_EPUBID and
     * PARAM_EPUB_ID.
     */
    public static final String PARAM_GROUP_ID = "groupid";
    public static final String PARAM_GROUP_USER_LIST = "userlist";
    public static final String PARAM_GROUP_ID2 = "group_id";
    public static final String PARAM_GROUP_TITLE = "group_title";
    public static final String PARAM_GROUP_ICON = "group_icon";
    public static final String PARAM_OWNER = "owner";
    public static final String PARAM_GROUP_BANNER = "group_banner";
    public static final String PARAM_GROUP_IDS = "groupids";
    public static final String PARAM_LIST = "list";
    public static final String PARAM_START = "start";
    /**
     * The wire key is "siteurl".
     */
    public static final String PARAM_STORE_URL = "siteurl";
    public static final String PARAM_SORTURL = "sorturl";
    public static final String PARAM_FLAG = "flag";
    public static final String PARAM_USERID = "userId";
    public static final String PARAM_EPUBID = "epubId";
    public static final String PARAM_EPUB_ID = "epub_id";
    public static final String PARAM_PHOTOID = "photoId";
    public static final String PARAM_TIP_NOTICE = "tip_notice";
    public static final String PARAM_TIP_CONTENT = "msg";
    public static final String PARAM_TIP_IMAGE = "pic";
    public static final String PARAM_FILE_BIG = "filebig";
    public static final String PARAM_FILE_TH = "fileth";
    public static final String PARAM_WIDTH = "width";
    public static final String PARAM_HEIGHT = "height";
    public static final String PARAM_IC1 = "ic1";
    public static final String PARAM_IC2 = "ic2";
    public static final String PARAM_HOME_BANNER = "home_banner";
    public static final String PARAM_LINK = "link";
    public static final String PARAM_MODEL = "model";
    public static final String PARAM_PRODUCT = "product";
    public static final String PARAM_SERVER = "server";
    
    /**
     * The wire key is "last_action_dt", not the constant's name.
     */
    public static final String PARAM_LAST_ONLINE_TIME = "last_action_dt";
    
    public static final String PARAM_ICON = "icon";
    public static final String PARAM_AVATAR = "avatar";
    public static final String PARAM_GALLERY = "gallery";
    public static final String PARAM_BADGE = "badge";
    public static final String PARAM_BANNER = "banner";
    public static final String PARAM_PHOTOS = "photos";
    public static final String PARAM_PICS = "pics";
    public static final String PARAM_RELATIONSHIP = "relationshop";
    public static final String PARAM_ABOUTME = "aboutMe";
    public static final String PARAM_GROUPMEMBERS = "groupMembers";
    public static final String PARAM_HIDEBIRTHYEAR = "hideBirthYear";
    public static final String PARAM_SENDER_NAME = "name";
    public static final String PARAM_RESEND = "resend";
    
    /**
     * PARAM_WELCOME1 is the message key and PARAM_WELCOME is the URL key.
     */
    public static final String PARAM_WELCOME1 = "welcome_msg";
    public static final String PARAM_WELCOME = "welcome_url";
    
    public static final String PARAM_DOWNLOAD = "download";
    
    
    /**
     * The mini size is half the full size: 300 / 2 = 150.
     */
    public static final int MAX_AVATAR_SIZE = 300;
    public static final int MAX_AVATAR_SIZE_MINI = 150;
    /**
     * Not final and starting at 0, so any read before assignment gets 0.
     */
    private static int MAX_AVATAR_WIDTH = 0;
    private static int MAX_AVATAR_HEIGHT = 0;
    /**
     * The banner bound has a 2:1 ratio, 640 x 320.
     */
    public static final int MAX_BANNER_WIDTH = 640;
    public static final int MAX_BANNER_HEIGHT = 320;
    
    public static final String PARAM_RECEIVER_UID = "receiver_uid";
    public static final String PARAM_REASON = "reason";
    public static final String PARAM_SEND_UID = "sender_uid";    
    
    public static final String PARAM_GROUP_IS_EXIT = "exit";
    
    //群管理用到的Key and value
    public static final String PARAM_GROUP_MASTER = "master";
    public static final String PARAM_IS_MASTER = "is_master";
    
    public static final String CLEAR_MSG_NOTIFY = "com.maxitech.mechat.clear.notify";
    
    
    /**
     * An app-defined action name, so the sender and the receiver must use this same constant.
     */
    private static final String SMS_SEND_ACTIOIN = "com.maxitch.mechat.sms.send";
    private static final String SMS_SEND_ACTIOIN_ERROR = "com.maxitch.mechat.sms.send.error";
    /**
     * This is the platform's broadcast action for an incoming SMS, so the string must match
     * exactly.
     */
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private static final String SMS_DELIVERED_ACTION = "com.maxitech.mechat.sms.delivered";
    
    //numberType
    public static final String PARAM_PHONE = "phone";
    public static final String PARAM_PHONE_TYPE = "phone_type";
    
    //电话簿
    public final static String PARAM_PHONES = "phones";
    
    public final static String PARAM_CATEGORY = "category";
    private MessageInfo regeditMessageInfo;
    private ActionReceiver brAction;
    private ActionSdCardReceiver brSdCardAction;
    
    /**
    * MAX_CONNECT_TRY_TIMES 连接服务器最大的尝试次数
    * CONNECT_TIME 两次尝试的时间间隔
    * bConnecting 表示是否连接
    */
    private static int MAX_CONNECT_TRY_TIMES = 10;
    
    
    private HashMap<String, Object> hashRefer;	//流程控制
    /**
     * HANDLER_ what codes in this class are all distinct: 1 to 10, 12, 13, 100 to 103 and 200. A
     * new code sent to the same Handler must not reuse one of them.
     */
    public static final int HANDLER_SEND = 1;
    public static final int HANDLER_CONNECT = 2;
    public static final int HANDLER_CONTACT = 3;
    public static final int HANDLER_REV_TEXT = 4;
    public static final int HANDLER_SOCKET_OPEN = 5;
    public static final int HANDLER_SOCKET_ERROR = 6;
    public static final int HANDLER_SOCKET_CLOSE = 7;
    public static final int HANDLER_SEND_LOGIN = 8;
    public static final int HANDLER_SEND_REGEDIT = 9;
    public static final int HANDLER_SEND_PASSWORD = 10;
    /**群创建*/
    public static final int HANDLER_SEND_GROUP_CREATE = 100;
    /**群退出*/
    public static final int HANDLER_SEND_GROUP_EXIT = 101;
    /**群用户删除*/
    public static final int HANDLER_SEND_GROUP_DELETE = 102;
    /**群中加好友*/
    public static final int HANDLER_SEND_GROUP_ADD = 103;
    /**为切换服务器而断开连接*/
    public static final int HANDLER_SOCKET_CLOSE_FOR_CHANGE_SERVER = 200;
    
    /**
     * Status codes are distinct integers. RESPONE_STATUS_ERROR is 99, outside the 1 to 12 range of
     * the others, and is a separate value from RESPOSNE_STATUS_FAIL (2).
     */
    public static final int RESPOSNE_STATUS_SUCC = 1;
    public static final int RESPOSNE_STATUS_FAIL = 2;
    public static final int RESPOSNE_STATUS_USER_EXIST = 3;
    /**对方不在线*/
    public static final int RESPOSNE_STATUS_OFFLINE = 4;
    /**对方不是好友*/
    public static final int RESPOSNE_STATUS_NOT_MEMBER = 5;
    /**服务器已经收到，对方不接受*/
    public static final int RESPOSNE_STATUS_REVMSG_BACK = 7;
    public static final int RESPOSNE_STATUS_NOT_USERNAME_PASSWORD_ERROR = 8;
    /**对方好友类型不支持*/
    public static final int RESPOSNE_STATUS_FRIEND_NOT_SUPPORT = 9;
    /**未登录*/
    public static final int RESPOSNE_STATUS_NOT_LOGIN = 10;
    public static final int RESPOSNE_STATUS_NOT_IN_GROUP = 11;
    public static final int RESPOSNE_STATUS_TOKEN_ERRRO = 12;
    public static final int RESPONE_STATUS_ERROR = 99;
    /**
     * Read as milliseconds, 120000 is two minutes. This default is static and not final, while
     * iSendHeartTime holds the per-instance value.
     */
    private static long defaultSendHeartTime = 120000;
    private long iSendHeartTime;
    
    private LaunchThread launchThread;
    
    /**
     * Because this lock is static, it orders LaunchThread runs across all service instances, not
     * just within one.
     */
    private static final Object objLockBlcok = new Object();
    
    public static final String PARAM_CATEID = "cateId";
    
  
    public static final String TMP_EXT=".tmp";



	 /** 网络访问类型 */
	public static String sNetWorkType;
	private AdMain adMain;
	/**
	 * Static and false until assigned, so a read before the first assignment sees the network as
	 * not OK.
	 */
	public static boolean bNetWorkOK = false;
	
	/**
	 * Static, so these outlive any one service instance while the process runs. They are null
	 * until assigned.
	 */
	public static RecentInfo newFriendrecentInfo = null;
	private CheckApk checkApk;
	private MessageInfo loginMessageInfo;
	private ActivityManager mActivityManager;
	private MessageInfo passwordMessageInfo;
	private SynContact synContact;

  /**
   * Host names for the API, IM and web API servers. Each defaults to an empty string.
   */
  public static class ServerConfig
  {
    public String sApiServer = "";
    public String sImServer = "";
    public String sWebapiServer = "";
  }

  private final String ACTION_NETWOEK = "android.net.conn.CONNECTIVITY_CHANGE";

  private HttpTask.DownLoadInterface ADEvent = new HttpTask.DownLoadInterface() {
    public void download_percent(int iPercent, Object oInputParam, Object oOutParam)
    {
    }

    public void download_finish(int iReason, Object oInputParam, Object oOutParam)
    {
      HttpTask httpTask = (HttpTask)oOutParam;
      int banneriId = httpTask.iType;
      String sOldName = httpTask.sName;
      File fileOld = new File(httpTask.sDir, sOldName);
      File file = null;
      // A missing file also reports length 0, so it is handled here as well. Anything under 10
      // bytes is treated as a failed download and is never parsed.
      if (fileOld.length() < 10L)
      {
        fileOld.delete();
        return;
      }
      if (fileOld.exists())
      {
        String sNameFile = httpTask.sName;
        // Strip the temporary ".tmp" suffix.
        int tmpLen = ".tmp".length();
        // Drops the ".tmp" suffix. For example, "a.png.tmp" (9 chars) becomes "a.png". The name
        // must end in ".tmp", and a name shorter than 4 chars throws.
        String sName = sNameFile.substring(0, -tmpLen + sNameFile.length());
        file = new File(httpTask.sDir, sName);
        // sDir must start with the ad directory. The remainder is the sub-folder that the parsers
        // receive.
        String dirName = httpTask.sDir.substring(AdMain.getAdDir().length());
        // Any previous copy is removed first, so the new download takes the final name.
        if (file.exists())
        {
          file.delete();
        }
        fileOld.renameTo(file);
        // The task type picks the parser. Files of any other type are renamed but not parsed.
        if (banneriId == 10032)
        {
          adMain.ParseAd(file,dirName);
          return;
        }
        if (banneriId == 10031)
        {
          adMain.parseConfig(file);
          return;
        }
        if (banneriId == 10033)
        {
          adMain.parsePic(dirName);
          return;
        }
      }
    }
  };


  private HttpTask.DownLoadInterface inf = new HttpTask.DownLoadInterface() {
    public void download_percent(int curr, Object rev, Object other)
    {
      RevFileInfo info = (RevFileInfo)rev;
      MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      if (onUiSocketListen == null)
      {
        return;
      }
      // Page 3 receives the whole RevFileInfo, page 94 only its sRev. Other pages get no progress.
      if (iPage == 3)
      {
        onUiSocketListen.showPercent(info.iChatId, curr, info);
      }
      else if(iPage == 94)
      {
        onUiSocketListen.showPercent(info.iChatId, curr, info.sRev);
      }
    }

    public void download_finish(int type, Object input, Object output)
    {
      RevFileInfo revFileInfo = (RevFileInfo)input;
      HttpTask task = (HttpTask)output;
      String sDir = task.sDir;
      String sName = task.sName;
      File file1 = new File(sDir, sName);
      File file2 = new File(sDir, sName.substring(0, -".tmp".length() + sName.length()));
      // bHaveRename makes the rename happen once per task even if finish is reported again. If the
      // temp file is gone, a success is downgraded to failure type 1.
      if ((type == 0) && (!task.bHaveRename))
      {
        if (file1.exists())
        {
          file1.renameTo(file2);
          task.bHaveRename = true;
        }
        else
        {
         type = 1;
        }
      }
      // The final name without ".tmp" is passed whatever the outcome.
      parseDownloadPic(revFileInfo, type, sDir, sName.substring(0, -".tmp".length() + sName.length()));
    }
  };

  private HttpTask.DownLoadInterface infAvatar = new HttpTask.DownLoadInterface() {

    public void download_percent(int curr, Object rev, Object other)
    {
      MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      HttpTask httpTask = (HttpTask)other;
      // Background downloads (10006/10018) report progress by background id on page 17. Banner
      // downloads (10011) report on page 40 under FriendView.BANNAER_ID.
      if ((httpTask.iType != 10006) && (httpTask.iType != 10018))
      {
        if (httpTask.iType == 10011 && onUiSocketListen != null && iPage == 40)
        {
          onUiSocketListen.showPercent(FriendView.BANNAER_ID, curr);
        }
      }
      else
      {
        CataBgMainAdpter.BackgroundInfo backgroundInfo = (CataBgMainAdpter.BackgroundInfo)rev;
        if (onUiSocketListen != null && iPage == 17)
        {
          onUiSocketListen.showPercent(backgroundInfo.iId, curr);
        }
      }
    }

    public void download_finish(int type, Object input, Object output)
    {

      MeChatApp.OnUiSocketListen onUiSocketListen= MeChatApp.mInstance.getOnUiSocketListen();
      int iPage=MeChatApp.mInstance.getOnUiSocketPage();

      HttpTask httpTask = (HttpTask)output;
      if(httpTask.iType==10081)
      {
        String sKey = input.toString();
        if (type == 0)
        {
          renameJob(httpTask, Common.getNameFromeUrl(sKey), 10);
          if(onUiSocketListen!=null&&iPage==106){
            onUiSocketListen.showMessageTip(90,sKey);
          }
        }
      }
      else if (httpTask.iType == 10003)
      {
        User user = (User)input;
        if (type == 0)
        {
          // The cached bitmap is refreshed and iUpdateCount bumped only when the rename succeeded,
          // so views redraw only for a file that exists.
          if (renameJob(httpTask, "" + Common.getNameFromeUrl(user.sIcon), 10))
          {
            Common.getUserBitmap(MechatService.this, user.sIcon, true);
            user.iUpdateCount++;
          }
          if(onUiSocketListen!=null&&iPage==4){
            onUiSocketListen.showMessageTip(6,null);
          }
        }
      }
      else if (httpTask.iType == 10011)
      {
        User user = null;
        FriendInfo info=null;
        String sBannerName=null;
        // The input may be a User or a FriendInfo. Any other input leaves sBannerName null.
        if (input instanceof User)
        {
          user = (User)input;
        }
        else if (input instanceof FriendInfo)
        {
          info = (FriendInfo)input;
        }
        if (type == 0)
        {
          if (user != null)
          {
            sBannerName="" + Common.getNameFromeUrl(user.sBanner);
          }
          else if(info!=null)
          {
              sBannerName=info.getBannerOnlyName();
          }
          if (renameJob(httpTask, sBannerName, 10))
          {
            if (user != null)
            {
              user.iUpdateCount++;
              Common.getUserBannerBitmap(MechatService.this, user.sBanner, true);
            }

          }


          if(onUiSocketListen!=null&&(iPage==4||iPage==9||iPage==40||iPage==70||iPage==11)){
              onUiSocketListen.showMessageTip(8,null);
          }
        }
      }
      else if (httpTask.iType == 10002)
      {
        FriendInfo friendInfo = (FriendInfo)input;
        if (type == 0)
        {
          renameJob(httpTask, friendInfo.getIconOnlyName(), 10);
          // The icon is flagged as updated whatever renameJob returned.
          friendInfo.setIconUpdate(true);
          if(onUiSocketListen!=null) {
              // On the chat page, only the friend of the open conversation is notified.
              if (iPage == 3) {
                ChatRecord chatRecord = MeChatApp.mInstance.getChatRecord();
                if (chatRecord != null) {
                  String sChatPhoneNum = chatRecord.getChatNumber();
                  if (sChatPhoneNum != null && sChatPhoneNum.equals(friendInfo.getPhoneNumber()) && onUiSocketListen != null) {
                    onUiSocketListen.showMessageTip(4, friendInfo);
                  }
                }
              } else if (iPage == 4 || iPage == 40 || iPage == 11
                      || iPage == 70 || iPage == 91 || iPage == 81) {
                  onUiSocketListen.showMessageTip(4, friendInfo);
              }
          }
        }
      }
      else if ((httpTask.iType == 10004) || (httpTask.iType == 10016))
      {
        CataBgMainAdpter.ChatBg chatBg = (CataBgMainAdpter.ChatBg)input;
        // The page index is 0 for 10004 and 1 for 10016, and is passed to the parsers.
        int page = 0;
        if (httpTask.iType == 10004)
        {
          page = 0;
        }
        else
        {
          page = 1;
        }
        if (type != 0)
        {
          if(onUiSocketListen!=null&&iPage==16){
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            onUiSocketListen.sendCallback(1, input);
          }
        }
        else
        {
          // The response body of a request task is stored in the temp folder, named by the task
          // id.
          File httpTaskfile = new File(HttpDeal.sTempFolder, String.valueOf(httpTask.iTaskId));
          if (!httpTaskfile.exists())
          {
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, input);
            }
          }
          else
          {
            String sData = Common.ReadString(httpTaskfile);
            JSONArray jsonArray;
            if (sData != null)
            {
              try {
                JSONObject jPar = new JSONObject(sData);
                // Top, New and All are each optional. A section that is present is cleared first,
                // so it holds only this response's entries.
                if (jPar.has("Top"))
                {
                  jsonArray = jPar.getJSONArray("Top");
                  chatBg.bgCataTopOrNew[0].lsBg = null;
                  parseGifImage(jsonArray, chatBg.bgCataTopOrNew[0], page);
                }
                if (jPar.has("New"))
                {
                  jsonArray = jPar.getJSONArray("New");
                  chatBg.bgCataTopOrNew[1].lsBg = null;
                  parseGifImage(jsonArray, chatBg.bgCataTopOrNew[1], page);
                }

                if (jPar.has("All"))
                {
                  jsonArray = jPar.getJSONArray("All");
                  chatBg.bgCataGather.lsCatas = null;
                  parseGifAll(jsonArray, chatBg.bgCataGather, page);
                }

                if(onUiSocketListen!=null&&iPage==16){
                  onUiSocketListen.sendCallback(0, chatBg);
                }

                // Success returns here. A null body or a JSON error falls through to the failure
                // callback below.
                return;
              }
              catch (JSONException e) {
                e.printStackTrace();
              }

            }
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, input);
            }
          }
        }
      }
      else if ((httpTask.iType == 10019) || (httpTask.iType == 10020))
      {
        CataBgMainAdpter.BgCata bgCata = (CataBgMainAdpter.BgCata)input;
        int page;
        if (httpTask.iType == 10019)
        {
          page = 0;
        }
        else
        {
          page = 1;
        }
        CataBgMainAdpter.BgCataRank bgCataRank = new CataBgMainAdpter.BgCataRank();
        bgCataRank.bgCata = bgCata;
        bgCataRank.iPage = page;
        if (type != 0)
        {
          if(onUiSocketListen!=null&&iPage==16){
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            onUiSocketListen.sendCallback(1, bgCataRank);
          }
        }
        else
        {
          File httpTaskfile = new File(HttpDeal.sTempFolder, String.valueOf(httpTask.iTaskId));
          if (!httpTaskfile.exists())
          {
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, bgCataRank);
            }
          }
          else
          {
            String sData = Common.ReadString(httpTaskfile);
            if (sData != null)
            {
              try {
                JSONArray jsonArray = new JSONArray(sData);
                parseGifImage(jsonArray, bgCata, page);
                // Success is reported on page 16 or 23, but failure only on page 16.
                if(onUiSocketListen!=null&&(iPage==16||iPage==23)){
                  onUiSocketListen.sendCallback(0, bgCataRank);
                }
                return;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, bgCataRank);
            }
          }
        }
      }
      else if ((httpTask.iType == 10021) || (httpTask.iType == 10022))
      {
        CataBgMainAdpter.BgCataGather bgCataGather = (CataBgMainAdpter.BgCataGather)input;
        int page;
        if (httpTask.iType == 10004)
        {
          page = 0;
        }
        else
        {
          page = 1;
        }
        CataBgMainAdpter.BgCataRank bgCataRank = new CataBgMainAdpter.BgCataRank();
        bgCataRank.bgCata = bgCataGather;
        bgCataRank.iPage = page;
        if (type != 0)
        {
          if(onUiSocketListen!=null&&iPage==16){
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            onUiSocketListen.sendCallback(1, bgCataRank);
          }
        }
        else
        {
          File httpTaskfile = new File(HttpDeal.sTempFolder, String.valueOf(httpTask.iTaskId));
          if (!httpTaskfile.exists())
          {
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, bgCataRank);
            }
          }
          else
          {
            String sData = Common.ReadString(httpTaskfile);
            if (sData != null)
            {
              try {
                JSONArray jsonArray = new JSONArray(sData);
                parseGifAll(jsonArray, bgCataGather, page);
                if(onUiSocketListen!=null&&iPage==16){
                  onUiSocketListen.sendCallback(0, bgCataRank);
                }
                return;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            if(onUiSocketListen!=null&&iPage==16){
              onUiSocketListen.sendCallback(1, bgCataRank);
            }
          }
        }
      }
      else if ((httpTask.iType == 10005) || (httpTask.iType == 10017))
      {
        // The rename must succeed before either page is told. A failure sends nothing.
        if (type == 0 && renameJob(httpTask, -1))
        {
          int page;
          if (httpTask.iType == 10005)
          {
            page = 0;
          }
          else
          {
            page = 1;
          }
          if(onUiSocketListen!=null&&(iPage==16||iPage==23)){
            onUiSocketListen.sendCallback(0, page);
          }
        }
      }
      else if ((httpTask.iType == 10006) || (httpTask.iType == 10018))
      {
        if (type != 0)
        {
          if(onUiSocketListen!=null&&iPage==17){
            onUiSocketListen.sendCallback(2, input);
          }
        }
        else if (!renameJob(httpTask, -1))
        {
          if(onUiSocketListen!=null&&iPage==17){
            onUiSocketListen.sendCallback(2, input);
          }
        }
        else
        {
          CataBgMainAdpter.BackgroundInfo backgroundInfo = (CataBgMainAdpter.BackgroundInfo)input;
          // bLoading is cleared only after a successful rename. The media scanner is then given
          // the final path without ".tmp".
          backgroundInfo.bLoading = false;
          if(onUiSocketListen!=null&&iPage==17)
            onUiSocketListen.sendCallback(1, input);
          int iNameNoPointIndex = ".tmp".length();
          String sName = httpTask.sName.substring(0, -iNameNoPointIndex + httpTask.sName.length());
          File file2 = new File(httpTask.sDir, sName);
          MediaScanner.scannerFile(MechatService.this, file2.toString());
        }
      }
      else if (httpTask.iType == 10039)
      {
        Common.LogEx("download person gallery iReson:"+type+" sName:"+httpTask.sName);
        // bFinish is set before the result is checked, so it marks the end of the attempt, not
        // success.
        if (input != null)
        {
          if(input instanceof PersonInfoActivity.PhotoDownloadInfo)
          {
            PersonInfoActivity.PhotoDownloadInfo photoDownloadInfo=( PersonInfoActivity.PhotoDownloadInfo)input;
            if(photoDownloadInfo.photoInfo!=null){
              photoDownloadInfo.photoInfo.bFinish=true;
            }
          }
        }

        if (type != 0)
        {
          if(onUiSocketListen!=null&&(iPage==70||iPage==92)){
            onUiSocketListen.showMessageTip(httpTask.iType,type,input);
          }
        }
        else
        {
          if (!renameJob(httpTask,-1))
          {
            if(onUiSocketListen!=null&&(iPage==70||iPage==92)){
              onUiSocketListen.showMessageTip(httpTask.iType, 1, input);
            }
          }
          else
          {
            if(onUiSocketListen!=null&&(iPage==70||iPage==91||iPage==92)){
              onUiSocketListen.showMessageTip(httpTask.iType, type, input);
            }
          }
        }
      }
      else if (httpTask.iType == 10040)
      {
        if (type != 0)
        {
          if(onUiSocketListen!=null&&(iPage==70||iPage==3||iPage==93)){
            onUiSocketListen.showMessageTip(httpTask.iType,type,input);
          }
        }
        else
        {
          File httpTaskfile = new File(HttpDeal.sTempFolder, String.valueOf(httpTask.iTaskId));
          if (!httpTaskfile.exists())
          {
            if(onUiSocketListen!=null&&(iPage==70||iPage==3||iPage==93)){
              onUiSocketListen.showMessageTip(httpTask.iType, 1, input);
            }
          }
          else
          {
            FriendInfo friendInfo;
            String sData = null;
            sData = Common.ReadString(httpTaskfile);
            if (sData != null)
            {
              try {
                Common.LogEx("DOWNLOAD_ID_PERSON_INFO sData:"+sData);
                friendInfo=(FriendInfo)input;
                // An empty body or the literal "null" marks the friend as not a registered user.
                // That is still reported as result 0. A body that fails to parse falls through to
                // result 1.
                if(sData!=null&&sData.length()>=1&&!sData.equalsIgnoreCase("null")){
                  if(parsePersonInfo(sData,friendInfo))
                  {
                    friendInfo.setZippiUser(true);
                    if (onUiSocketListen != null && (iPage == 70 || iPage == 71 || iPage == 3 || iPage == 93 || iPage == 4 || iPage == 1005)) {
                      onUiSocketListen.showMessageTip(httpTask.iType, 0, input);
                    }
                    return;
                  }

                }
                else
                {
                  friendInfo.setZippiUser(false);
                  if(onUiSocketListen!=null&&(iPage==3||iPage==93||iPage==4)){
                    onUiSocketListen.showMessageTip(httpTask.iType, 0, input);
                  }
                  return;
                }
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
            if(onUiSocketListen!=null&&(iPage==70||iPage==3)){
              onUiSocketListen.showMessageTip(httpTask.iType,1,input);
            }
          }
        }
      }
      else if(httpTask.iType==10051)
      {
        if (type != 0)
        {
          if(onUiSocketListen!=null&&(iPage==4||iPage==81)){
            onUiSocketListen.showMessageTip(httpTask.iType,type,input);
          }
        }
        else
        {
          File httpTaskfile = new File(HttpDeal.sTempFolder, String.valueOf(httpTask.iTaskId));
          if (!httpTaskfile.exists())
          {
            if(onUiSocketListen!=null&&(iPage==4||iPage==81)){
              onUiSocketListen.showMessageTip(httpTask.iType, 1, input);
            }
          }
          else
          {
            FriendInfo friendInfo;
            String sData = null;
            sData = Common.ReadString(httpTaskfile);
            if (sData != null)
            {
              try {
                Common.LogEx("DOWNLOAD_ID_PERSON_INFO sData:"+sData);
                friendInfo=(FriendInfo)input;
                // Same rule as the person-info download: an empty or "null" body clears the user
                // flag and reports 0.
                if(sData.length()>=1&&!sData.equalsIgnoreCase("null")){
                  if(parsePersonInfo(sData,friendInfo))
                  {
                    friendInfo.setZippiUser(true);
                    if (onUiSocketListen != null && (iPage == 4 || iPage == 81)) {
                      onUiSocketListen.showMessageTip(httpTask.iType, 0, input);
                    }
                    return;
                  }

                }
                else
                {
                  friendInfo.setZippiUser(false);
                  if(onUiSocketListen!=null&&(iPage==4||iPage==81)){
                    onUiSocketListen.showMessageTip(httpTask.iType, 0, input);
                  }
                  return;
                }
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
            if(onUiSocketListen!=null&&(iPage==4||iPage==81)){
              onUiSocketListen.showMessageTip(httpTask.iType,1,input);
            }
          }
        }
      }

    }
  };

  /**
   * Runs on the thread that created the service. Codes: 1 sends queued data, 2 connects, 3 shows a
   * tip on page 4, 4 handles incoming data, 5 logs in again, 6 and 7 handle connect failure and
   * close, 8 to 10 send the pending login, register and password messages, 12 finishes launch, 13
   * shows a tip on page 95.
   */
  private Handler handler = new Handler(new Handler.Callback()
  {
    @Override
    public boolean handleMessage(Message msg)
    {
      boolean bRet = true;
      switch (msg.what)
      {
        case 1:
          deQueue();
          break;
        case 2:
          webSocktContect();
          break;
        case 3:
        {
          MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
          int iPage = MeChatApp.mInstance.getOnUiSocketPage();
          if (listen != null && iPage == 4) {
            listen.showMessageTip(1, null);
          }
          break;
        }
        case 4:
        {
          String sData = String.valueOf(msg.obj);
          // A null result from jni_parse_cookiess, or a payload that is not JSON, drops the
          // message without parsing.
          if (MeChatApp.mInstance.bUseCookiess) {
            // The payload arrives as {"p0": key, "p1": encoded data}.
            try {
              JSONObject jsonObject = new JSONObject(sData);
              String sKey = Common.getJsonString(jsonObject, "p0");
              String sNewData = Common.getJsonString(jsonObject, "p1");
              sNewData = MeChatApp.mInstance.jni_parse_cookiess(sKey, sNewData);
              if (sNewData != null) {
                Common.LogEx("onMessage s=" + sNewData);
                parseData(sNewData);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
            break;
          }
          Common.LogEx("onMessage s=" + sData);
          parseData(sData);
          break;
        }
        case 5:
          reLogin();
          break;
        case 6:
        {
          // A close made to switch servers skips the retry and the failure toast.
          if (isCloseForChangeServer) {
            bRet = true;
            break;
          }
          User stUser = MeChatApp.mInstance.getUser_2();
          if (stUser != null) {
            stUser.bLogin = false;
            // Earlier connect requests are removed first, so only one reconnect is pending. It
            // fires after 20 s.
            MechatService.this.handler.removeMessages(2);
            MechatService.this.handler.sendEmptyMessageDelayed(2, 20000L);
          }
          int iPage = MeChatApp.mInstance.getOnUiSocketPage();
          MeChatApp.mInstance.HideProgressDialog();
          if (iPage == 1) {
            MeChatApp.mInstance.showToast(R.string.STR_LOGIN_FAIL);
          } else if (iPage == 2) {
            MeChatApp.mInstance.showToast(R.string.STR_REGEDIT_FAILTURE);
          }
          break;
        }
        case 7:
        {
          bConnecting = false;
          // Both queues and the pending registration are dropped before the server-switch check. A
          // close always resets the session state, and only the UI reporting is skipped.
          lsSendingQueue.clear();
          lsSendQueue.clear();
          regeditMessageInfo = null;
          User stUser = MeChatApp.mInstance.getUser_2();
          if (stUser != null) {
            stUser.bLogin = false;
            MechatService.this.handler.removeMessages(2);
            MechatService.this.handler.sendEmptyMessageDelayed(2, 20000L);
          }
          MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
          if (isCloseForChangeServer) {
            // The flag is consumed here, so only one close is treated as a server switch.
            isCloseForChangeServer = false;
            bRet = true;
            break;
          }
          int iPage = MeChatApp.mInstance.getOnUiSocketPage();
          MeChatApp.mInstance.HideProgressDialog();
          if (iPage == 1) {
            MeChatApp.mInstance.showToast(R.string.STR_LOGIN_FAIL);
          } else if (iPage == 2 || iPage == 5 || iPage == 14 || iPage == 13) {
            if (onUiSocketListen != null) {
              onUiSocketListen.sendCallback(1, null);
            }
          }
          break;
        }
        case 8:
        {
          if (webSocketClient != null && webSocketClient.isOpen()) {
            // bSend makes each MessageInfo go out once, even if several code-8 messages were
            // queued.
            if (loginMessageInfo != null && !loginMessageInfo.bSend) {
              loginMessageInfo.bSend = true;
              Common.LogDebug("send:" + loginMessageInfo.sData);
              WebSocketClientSend(webSocketClient, loginMessageInfo.sData, false);
            }
            break;
          }
          // Until the socket is open, the check repeats every 300 ms.
          MechatService.this.handler.sendEmptyMessageDelayed(8, 300L);
          break;
        }
        case 9:
        {
          if (webSocketClient != null && webSocketClient.isOpen()) {
            if (regeditMessageInfo != null && !regeditMessageInfo.bSend) {
              regeditMessageInfo.bSend = true;
              Common.LogDebug("send:" + regeditMessageInfo.sData);
              WebSocketClientSend(webSocketClient, regeditMessageInfo.sData, false);
            }
            break;
          }
          MechatService.this.handler.sendEmptyMessageDelayed(9, 300L);
          break;
        }
        case 10:
        {
          if (webSocketClient != null && webSocketClient.isOpen()) {
            if (passwordMessageInfo != null && !passwordMessageInfo.bSend) {
              passwordMessageInfo.bSend = true;
              Common.LogDebug("send:" + passwordMessageInfo.sData);
              WebSocketClientSend(webSocketClient, passwordMessageInfo.sData, false);
            }
            break;
          }
          MechatService.this.handler.sendEmptyMessageDelayed(10, 300L);
          break;
        }
        case 12:
        {
          regeditMessageInfo = null;
          bSynLaunch = true;
          stopLaunch();
          MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
          int iPage = MeChatApp.mInstance.getOnUiSocketPage();
          // Launch pages 1 and 7 sync friends with false. Page 2 syncs with true and also adds the
          // system account. Other pages do neither.
          switch (iLaunchPage) {
            case 1:
            case 7:
              addCacheToQueue();
              startHttpToQueue();
              SynFriendFromServer(false);
              break;
            case 2:
              addCacheToQueue();
              startHttpToQueue();
              SynFriendFromServer(true);
              AccountAuthenticatorService.addAndSyncAccount(MechatService.this,
                      MechatService.this.getString(R.string.app_name), "", null);
              break;
            default:
              break;
          }
          // The avatar and banner are fetched after every completed launch, whatever the launch
          // page.
          downLoadUserIcon(MeChatApp.mInstance.getUser_2());
          downLoadBannerIcon(MeChatApp.mInstance.getUser_2());
          if (listen == null) {
            bRet = true;
            break;
          }
          switch (iPage) {
            case 1:
              listen.sendCallback(0, loginMessageInfo);
              break;
            case 2:
              listen.sendCallback(0, null);
              break;
            case 7:
            case 19:
              listen.showMessageTip(5, null);
              break;
            default:
              break;
          }
          break;
        }
        case 13:
          if (MeChatApp.mInstance.getOnUiSocketListen() != null
                  && MeChatApp.mInstance.getOnUiSocketPage() == 95) {
            MeChatApp.mInstance.getOnUiSocketListen().showMessageTip(84, null);
          }
          break;
        default:
          bRet = false;
          break;
      }
      return bRet;
    }
  });
  /**
   * Chooses the post-login work in handler code 12: 1 and 7 log in, 2 also adds the account.
   */
  private int iLaunchPage;

  private Runnable errCheckRunnable = new Runnable()
  {
    public void run()
    {
      // While the keyguard blocks input, the check repeats every second. Once unlocked,
      // RegeditActivity is started with the logged-in-elsewhere extra.
      KeyguardManager mKeyguardManager = (KeyguardManager)getSystemService("keyguard");
      if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
        handler.postDelayed(MechatService.this.errCheckRunnable, 1000L);

      }
      else
      {
        Intent intent = new Intent(MechatService.this, RegeditActivity.class);
        intent.setFlags(872415232);
        intent.putExtra(RegeditActivity.INTENT_IS_LOGING_OTHER_PLACE, "");
        MechatService.this.startActivity(intent);

      }
      
    }
  };

  /**
   * Requests the logged-in user's channels from index 0. It does nothing when no user is set.
   */
  private OnDownloadMyChannel onDownloadMyChannel=new OnDownloadMyChannel() {
    @Override
    public void onDownloadMyChannel()
    {
        User user=MeChatApp.mInstance.getUser_2();
        if(user!=null){
          requestMyChannel(user.iId,user.sNumber,0);
        }

    }
  };

  Map<String, Integer> map = new HashMap<>();

  private HttpTask.DownLoadInterface infEvent = new HttpTask.DownLoadInterface() {
    @Override
    public void download_finish(int iReason, Object oInputParam, Object oOutParam)
    {
      String jsonString = null;
      int iCbType = 0;
      int iCallBackPage = 0;
      MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      // Leaving this block tells the page iCallBackPage about iCbType and jsonString.
      notifyPage:
      {
        int iType;
        if (iReason == 0)
        {
          try
          {
            HttpTask job = (HttpTask) oOutParam;
            iType = job.iType;
            switch (iType)
            {
              case 10007:
                break;
              case 10008:
                iCbType = 21;
                break;
              case 10009:
                iCallBackPage = 18;
                iCbType = 22;
                break notifyPage;
              case 10013:
                iCbType = 24;
                // falls through
              case 10012:
              case 10024:
              {
                iCallBackPage = 21;
                // 10013 falls through with 24 already set, so only 10012 and 10024 take 23 here.
                // The page, 21, is shared by all three.
                if (iCbType == 0)
                {
                  iCbType = 23;
                }
                File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                if (file.exists())
                {
                  try
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    if (iType == 10013)
                    {
                      RingtonesDB ringtonesDB = (RingtonesDB) oInputParam;
                      String sData = new String(buffer);
                      JSONObject jsonParent = new JSONObject(sData);
                      JSONArray jsonArray;
                      if (jsonParent.has("Top"))
                      {
                        jsonArray = jsonParent.getJSONArray("Top");
                        ringtonesDB.ringtonesTopOrNew[0].lsRingtones = null;
                        parseRingtonesCata(jsonArray, ringtonesDB.ringtonesTopOrNew[0]);
                      }
                      if (jsonParent.has("New"))
                      {
                        jsonArray = jsonParent.getJSONArray("New");
                        ringtonesDB.ringtonesTopOrNew[1].lsRingtones = null;
                        parseRingtonesCata(jsonArray, ringtonesDB.ringtonesTopOrNew[1]);
                      }
                      if (jsonParent.has("All"))
                      {
                        jsonArray = jsonParent.getJSONArray("All");
                        ringtonesDB.ringtonesCataGather.lsCatas = null;
                        parseRingtonesAll(jsonArray, ringtonesDB.ringtonesCataGather);
                      }
                      if (onUiSocketListen != null && iPage == 21)
                      {
                        onUiSocketListen.sendCallback(0, ringtonesDB);
                      }
                      return;
                    }
                    if (iType == 10012)
                    {
                      String sData = new String(buffer);
                      JSONArray jsonArray = new JSONArray(sData);
                      RingtonesDB.RingtonesCata ringtonesCata = (RingtonesDB.RingtonesCata) oInputParam;
                      parseRingtonesCata(jsonArray, ringtonesCata);
                      if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                      {
                        onUiSocketListen.sendCallback(0, ringtonesCata);
                      }
                      return;
                    }
                    RingtonesDB.RingtonesCataGather ringtonesCataGather = (RingtonesDB.RingtonesCataGather) oInputParam;
                    String sData = new String(buffer);
                    JSONArray jsonArray = new JSONArray(sData);
                    parseRingtonesAll(jsonArray, ringtonesCataGather);
                    if (onUiSocketListen != null && iPage == 16)
                    {
                      onUiSocketListen.sendCallback(0, ringtonesCataGather);
                    }
                    return;
                  }
                  catch (Exception e)
                  {
                    if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                    {
                      onUiSocketListen.sendCallback(1, oInputParam);
                    }
                    return;
                  }
                }
                if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                {
                  onUiSocketListen.sendCallback(1, oInputParam);
                }
                return;
              }
              case 10014:
              {
                RingtonesInfo ringtonesInfo = (RingtonesInfo) oInputParam;
                ringtonesInfo.isDownloading = false;
                ringtonesInfo.iPercent = 100;
                iCallBackPage = 21;
                iCbType = 25;
                if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                {
                  onUiSocketListen.sendCallback(0, ringtonesInfo);
                }
                return;
              }
              case 10023:
              {
                File fileOld = new File(job.sDir, job.sName);
                // A body under 10 bytes, or a missing file, is deleted and no page is told.
                if (fileOld.length() < 10L)
                {
                  fileOld.delete();
                  return;
                }
                if (fileOld.exists())
                {
                  int iLen = ".tmp".length();
                  String sName = job.sName.substring(0, job.sName.length() - iLen);
                  File fileDes = new File(job.sDir, sName);
                  if (fileDes.exists())
                  {
                    fileDes.delete();
                  }
                  fileOld.renameTo(fileDes);
                  if (onUiSocketListen != null && iPage == 21)
                  {
                    onUiSocketListen.sendCallback(0, null);
                    return;
                  }
                }
                return;
              }
              case 10025:
                iCbType = 24;
                // falls through
              case 10026:
              {
                iCallBackPage = 25;
                // 10025 falls through with 24 already set, so only 10026 takes 30 here.
                if (iCbType == 0)
                {
                  iCbType = 30;
                }
                File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                if (file.exists())
                {
                  try
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    if (iType == 10025)
                    {
                      StickerTypesDB stickerTypesDB = (StickerTypesDB) oInputParam;
                      String sData = new String(buffer);
                      JSONObject jsonParent = new JSONObject(sData);
                      JSONArray jsonArray;
                      if (jsonParent.has("Top"))
                      {
                        jsonArray = jsonParent.getJSONArray("Top");
                        stickerTypesDB.ringtonesTopOrNew[0].lsRingtones = null;
                        parseStickerTypesCata(jsonArray, stickerTypesDB.ringtonesTopOrNew[0]);
                        // bCanUpdate is cleared on each Top/New section that was refreshed.
                        stickerTypesDB.ringtonesTopOrNew[0].bCanUpdate = false;
                      }
                      if (jsonParent.has("New"))
                      {
                        jsonArray = jsonParent.getJSONArray("New");
                        stickerTypesDB.ringtonesTopOrNew[1].lsRingtones = null;
                        parseStickerTypesCata(jsonArray, stickerTypesDB.ringtonesTopOrNew[1]);
                        stickerTypesDB.ringtonesTopOrNew[1].bCanUpdate = false;
                      }
                      if (jsonParent.has("All"))
                      {
                        jsonArray = jsonParent.getJSONArray("All");
                        stickerTypesDB.StickerTypesCataGather.lsCatas = null;
                        parseStickerTypesAll(jsonArray, stickerTypesDB.StickerTypesCataGather);
                      }
                      if (onUiSocketListen != null && iPage == 25)
                      {
                        onUiSocketListen.sendCallback(0, stickerTypesDB);
                      }
                      return;
                    }
                    String sData = new String(buffer);
                    JSONArray jsonArray = new JSONArray(sData);
                    StickerTypesDB.StickerTypesCata ringtonesCata = (StickerTypesDB.StickerTypesCata) oInputParam;
                    parseStickerTypesCata(jsonArray, ringtonesCata);
                    if (onUiSocketListen != null && iPage == 25)
                    {
                      onUiSocketListen.sendCallback(0, ringtonesCata);
                    }
                    return;
                  }
                  catch (Exception e)
                  {
                    if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                    {
                      onUiSocketListen.sendCallback(1, oInputParam);
                    }
                    return;
                  }
                }
                if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                {
                  onUiSocketListen.sendCallback(1, oInputParam);
                }
                return;
              }
              case 10027:
              {
                File fileOld = new File(job.sDir, job.sName);
                if (fileOld.exists())
                {
                  int iLen = ".tmp".length();
                  String sName = job.sName.substring(0, job.sName.length() - iLen);
                  File fileDes = new File(job.sDir, sName);
                  if (fileDes.exists())
                  {
                    fileDes.delete();
                  }
                  fileOld.renameTo(fileDes);
                  if (onUiSocketListen != null)
                  {
                    if (iPage == 25)
                    {
                      onUiSocketListen.sendCallback(0, null);
                      return;
                    }
                    if (iPage == 3)
                    {
                      onUiSocketListen.showMessageTip(38, null);
                    }
                    return;
                  }
                }
                return;
              }
              case 10028:
              {
                iCallBackPage = 26;
                File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                StickerTypeInfo stickerTypeInfo = null;
                if (file.exists())
                {
                  try
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    String sData = new String(buffer);
                    JSONObject jsonParent = new JSONObject(sData);
                    // Any read or parse error leaves stickerTypeInfo null, which the page receives
                    // as result 1.
                    stickerTypeInfo = parseStickerTypeDetails(jsonParent);
                    // Keeps the link the details were fetched from.
                    stickerTypeInfo.sSrcUrl = job.sLink;
                  }
                  catch (Exception e)
                  {
                  }
                }
                if (onUiSocketListen != null && iPage == 26)
                {
                  if (stickerTypeInfo != null)
                  {
                    onUiSocketListen.sendCallback(0, stickerTypeInfo);
                  }
                  else
                  {
                    onUiSocketListen.sendCallback(1, null);
                  }
                }
                break notifyPage;
              }
              case 10029:
              {
                String sFolder = job.sDir;
                String sFileName = job.sName;
                // 10029 unzips the downloaded file under its name as given. 10030 renames it first
                // and unzips the name without ".tmp".
                String zipFileString = sFolder + "/" + sFileName;
                String ZipFileFolder = sFolder + "/" + StickerTypeInfo.sThFolder;
                Zip.UnZipFolder(zipFileString, ZipFileFolder);
                if (onUiSocketListen != null && iPage == 26)
                {
                  Long lId = (Long) oInputParam;
                  HashMap<Integer, Integer> mHashMap = new HashMap<>();
                  // The map is keyed by task type, with the Long id narrowed to int.
                  mHashMap.put(10029, lId.intValue());
                  onUiSocketListen.sendCallback(0, mHashMap);
                }
                break notifyPage;
              }
              case 10030:
              {
                renameJob(job, -1);
                int iLen = ".tmp".length();
                String sName = job.sName.substring(0, job.sName.length() - iLen);
                String sFolder = job.sDir;
                String sFileName = sName;
                String zipFileString = sFolder + "/" + sFileName;
                String ZipFileFolder = sFolder + "/" + StickerTypeInfo.sBigFolder;
                Zip.UnZipFolder(zipFileString, ZipFileFolder);
                if (onUiSocketListen != null && iPage == 26)
                {
                  Long lId = (Long) oInputParam;
                  HashMap<Integer, Integer> mHashMap = new HashMap<>();
                  mHashMap.put(10030, lId.intValue());
                  onUiSocketListen.sendCallback(0, mHashMap);
                }
                break notifyPage;
              }
              case 10037:
                iCbType = 35;
                // falls through
              case 10036:
              {
                iCallBackPage = 29;
                // 10037 falls through with 35 already set, so only 10036 takes 34 here.
                if (iCbType == 0)
                {
                  iCbType = 34;
                }
                File file = new File(job.sDir, job.sName);
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[(int) (file.length() + 1L)];
                fileInputStream.read(buffer, 0, buffer.length);
                fileInputStream.close();
                jsonString = new String(buffer);
                if (jsonString != null)
                {
                  // Inserts the "start" field right after the opening brace. For example, a body
                  // {"a":1} with start 5 becomes {"start":5,"a":1}. This assumes the body is a
                  // JSON object whose first character is '{'.
                  jsonString = "{\"start\":" + (Long) oInputParam + "," + jsonString.substring(1);
                }
                break notifyPage;
              }
              case 10038:
                iCallBackPage = 29;
                iCbType = 36;
                break notifyPage;
              case 10042:
              {
                iCallBackPage = 80;
                // 10042 reads a fixed file from MatchFriendInfo, not the task's temp file.
                File file = new File(MatchFriendInfo.fileDirString, MatchFriendInfo.jsonFileName);
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[(int) (file.length() + 1L)];
                fileInputStream.read(buffer, 0, buffer.length);
                fileInputStream.close();
                jsonString = new String(buffer);
                iCbType = 70;
                break notifyPage;
              }
              case 10043:
                // If the rename fails, the avatar is cleared so the entry no longer points at a
                // missing file. Either way, downloading ends.
                if (job.iReson == 0)
                {
                  if (renameJob(job, 10))
                  {
                    if (oInputParam != null)
                    {
                      MatchFriendInfo matchFriendInfo = (MatchFriendInfo) oInputParam;
                      matchFriendInfo.setDownloading(false);
                    }
                  }
                  else if (oInputParam != null)
                  {
                    MatchFriendInfo matchFriendInfo = (MatchFriendInfo) oInputParam;
                    matchFriendInfo.setDownloading(false);
                    matchFriendInfo.setAvatar("");
                  }
                }
                iCbType = 71;
                if (onUiSocketListen != null && (iPage == 80 || iPage == 70))
                {
                  onUiSocketListen.showMessageTip(iCbType, oInputParam);
                }
                break notifyPage;
              case 10048:
              {
                iCallBackPage = 4;
                // 10048 reads a fixed file from DiscoveryPagerInfo, not the task's temp file.
                File file = new File(DiscoveryPagerInfo.fileDirString, DiscoveryPagerInfo.jsonFileName);
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[(int) (file.length() + 1L)];
                fileInputStream.read(buffer, 0, buffer.length);
                fileInputStream.close();
                jsonString = new String(buffer);
                iCbType = 83;
                break notifyPage;
              }
              case 10049:
                iCbType = 81;
                if (onUiSocketListen != null && iPage == 4)
                {
                  onUiSocketListen.showMessageTip(iCbType, oInputParam);
                }
                break notifyPage;
              case 10050:
                iCbType = 82;
                if (onUiSocketListen != null && iPage == 4)
                {
                  onUiSocketListen.showMessageTip(iCbType, oInputParam);
                }
                break notifyPage;
              case 10060:
                if (onUiSocketListen != null && iPage == 99)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    // Unlike the cases below, this call passes the page first and the task type
                    // second.
                    onUiSocketListen.showMessageTip(iPage, iType, jsonString);
                  }
                }
                break notifyPage;
              case 10071:
              case 10078:
              case 10082:
                if (onUiSocketListen != null && iPage == 101)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    onUiSocketListen.showMessageTip(iType, iReason, jsonString);
                  }
                }
                break notifyPage;
              case 10072:
              {
                if (onUiSocketListen != null && iPage == 101)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    String jsonString1 = new String(buffer);
                    try
                    {
                      JSONObject jsonObject = new JSONObject(jsonString1);
                      if (jsonObject.has("welcome_msg"))
                      {
                        ChannelInfo channelInfo = (ChannelInfo) oInputParam;
                        channelInfo.sMessage = jsonObject.getString("welcome_msg");
                      }
                    }
                    catch (JSONException e)
                    {
                      e.printStackTrace();
                    }
                  }
                  // The page is told even when the body is missing or lacks "welcome_msg". In that
                  // case sMessage is left unchanged.
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                // After a follow change, the user's follow list is requested again whatever page
                // is showing.
                User stUser = MeChatApp.mInstance.getUser_2();
                if (stUser != null)
                {
                  requestMyFollow(stUser.iId, 0);
                }
                break notifyPage;
              }
              case 10073:
              {
                if (onUiSocketListen != null && iPage == 101)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                User stUser = MeChatApp.mInstance.getUser_2();
                if (stUser != null)
                {
                  requestMyFollow(stUser.iId, 0);
                }
                break notifyPage;
              }
              case 10074:
              case 10079:
                if (onUiSocketListen != null && iPage == 102)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    onUiSocketListen.showMessageTip(iType, iReason, jsonString);
                  }
                }
                break notifyPage;
              case 10075:
              case 10080:
                if (onUiSocketListen != null && (iPage == 103 || iPage == 107 || iPage == 108))
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    onUiSocketListen.showMessageTip(iType, iReason, jsonString);
                  }
                }
                break notifyPage;
              case 10083:
                if (onUiSocketListen != null && iPage == 102)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10084:
                if (onUiSocketListen != null && iPage == 103)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    onUiSocketListen.showMessageTip(iType, iReason, jsonString);
                  }
                }
                break notifyPage;
              case 10085:
                if (onUiSocketListen != null && iPage == 109)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    jsonString = new String(buffer);
                    onUiSocketListen.showMessageTip(iType, iReason, jsonString);
                  }
                }
                break notifyPage;
              case 10086:
                if (onUiSocketListen != null && iPage == 102)
                {
                  File file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
                  if (file.exists())
                  {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) (file.length() + 1L)];
                    fileInputStream.read(buffer, 0, buffer.length);
                    fileInputStream.close();
                    String jsonString1 = new String(buffer);
                    try
                    {
                      JSONObject jsonObject = new JSONObject(jsonString1);
                      if (jsonObject.has("code"))
                      {
                        int code = jsonObject.getInt("code");
                        // Only "code" equal to 1 is reported as success (0). A missing code,
                        // another value or a parse error is reported as 1.
                        if (code == 1)
                        {
                          onUiSocketListen.showMessageTip(iType, 0, oInputParam);
                          return;
                        }
                      }
                    }
                    catch (JSONException e)
                    {
                      e.printStackTrace();
                    }
                  }
                  onUiSocketListen.showMessageTip(iType, 1, oInputParam);
                }
                break notifyPage;
              default:
                return;
            }
            // Only 10007 and 10008 get here. Their body is read from sDir/sName, not from the temp
            // folder, and both report to page 18. 10008 keeps type 21, and 10007 takes the default
            // 20.
            iCallBackPage = 18;
            if (iCbType == 0)
            {
              iCbType = 20;
            }
            File file = new File(job.sDir, job.sName);
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[(int) (file.length() + 1L)];
            fileInputStream.read(buffer, 0, buffer.length);
            fileInputStream.close();
            jsonString = new String(buffer);
            if (jsonString != null)
            {
              jsonString = "{\"start\":" + (Long) oInputParam + "," + jsonString.substring(1);
            }
          }
          catch (Exception e)
          {
            // Any read or parse error still reaches the page notification, but with a null
            // payload.
            jsonString = null;
          }
        }
        else if (iReason == 1)
        {
          try
          {
            HttpTask job = (HttpTask) oOutParam;
            iType = job.iType;
            switch (iType)
            {
              case 10007:
                break;
              case 10008:
                iCbType = 21;
                break;
              case 10009:
                iCallBackPage = 18;
                iCbType = 22;
                break notifyPage;
              case 10012:
              case 10013:
                if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                {
                  onUiSocketListen.sendCallback(1, oInputParam);
                }
                return;
              case 10014:
              {
                RingtonesInfo ringtonesInfo = (RingtonesInfo) oInputParam;
                ringtonesInfo.isDownloading = false;
                ringtonesInfo.iPercent = 0;
                if (onUiSocketListen != null && (iPage == 21 || iPage == 24))
                {
                  onUiSocketListen.sendCallback(1, oInputParam);
                }
                return;
              }
              case 10028:
                break notifyPage;
              case 10030:
                if (onUiSocketListen != null && iPage == 26)
                {
                  onUiSocketListen.sendCallback(1, null);
                }
                break notifyPage;
              case 10042:
                if (onUiSocketListen != null && iPage == 80)
                {
                  onUiSocketListen.showMessageTip(iReason, iType, oInputParam);
                }
                break notifyPage;
              case 10053:
              case 10066:
                if (onUiSocketListen != null && iPage == 96)
                {
                  onUiSocketListen.showMessageTip(iReason, iType, oInputParam);
                }
                break notifyPage;
              case 10057:
                if (onUiSocketListen != null && iPage == 97)
                {
                  // The page number comes first and the task type is boxed as the payload.
                  onUiSocketListen.showMessageTip(iPage, Integer.valueOf(iType));
                }
                break notifyPage;
              case 10059:
              case 10069:
                if (onUiSocketListen != null && iPage == 98)
                {
                  onUiSocketListen.showMessageTip(iReason, iType, oInputParam);
                }
                break notifyPage;
              case 10061:
                if (onUiSocketListen != null && iPage == 95)
                {
                  onUiSocketListen.showMessageTip(iReason, iType, oInputParam);
                }
                break notifyPage;
              case 10064:
                if (onUiSocketListen != null && iPage == 97)
                {
                  onUiSocketListen.showMessageTip(iPage, Integer.valueOf(iType));
                }
                break notifyPage;
              case 10071:
              case 10078:
                if (onUiSocketListen != null && iPage == 101)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10072:
                if (onUiSocketListen != null && iPage == 101)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10073:
                if (onUiSocketListen != null && iPage == 101)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10074:
              case 10079:
                if (onUiSocketListen != null && iPage == 102)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10075:
              case 10080:
                if (onUiSocketListen != null && (iPage == 103 || iPage == 107 || iPage == 108))
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10077:
                if (onUiSocketListen != null && iPage == 105)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10082:
                if (onUiSocketListen != null && iPage == 101)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10083:
                if (onUiSocketListen != null && iPage == 102)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              case 10086:
                if (onUiSocketListen != null && iPage == 102)
                {
                  onUiSocketListen.showMessageTip(iType, iReason, oInputParam);
                }
                break notifyPage;
              default:
                return;
            }
            // On failure only 10007 and 10008 get here, and they report to page 18 with no
            // payload.
            iCallBackPage = 18;
            if (iCbType == 0)
            {
              iCbType = 20;
            }
          }
          catch (Exception e)
          {
          }
        }
      }
      if (onUiSocketListen != null && iPage == iCallBackPage)
      {
        onUiSocketListen.showMessageTip(iCbType, jsonString);
      }
    }

    @Override
    public void download_percent(int iPercent, Object oInputParam, Object oOutParam)
    {
      HttpTask job = (HttpTask) oOutParam;
      MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      int iId;
      // 10029 and 10030 carry a Long id. Every other type carries a RingtonesInfo. Either id is
      // narrowed to int.
      if (job.iType != 10030 && job.iType != 10029)
      {
        RingtonesInfo ringtonesInfo = (RingtonesInfo) oInputParam;
        iId = (int) ringtonesInfo.getId();
      }
      else
      {
        Long lId = (Long) oInputParam;
        iId = lId.intValue();
      }
      // Progress is shown only on pages 21, 24 and 26.
      if (listen != null && (iPage == 21 || iPage == 24 || iPage == 26))
      {
        listen.showPercent(iId, iPercent);
      }
    }
  };

  /**
   * Verification-code requests ignore both progress and result.
   */
  private HttpTask.DownLoadInterface infVerticationCode = new HttpTask.DownLoadInterface() {
    @Override
    public void download_finish(int iReason, Object oInputParam, Object oOutParam)
    {
    }

    @Override
    public void download_percent(int iPercent, Object oInputParam, Object oOutParam)
    {
    }
  };


  private final MechatBinder msgBinder = new MechatBinder();

  /**
   * Each server kind owns a block of 100 ids: API 0-99, file 100-199, web API from 200, keep from
   * 300, verification from 400. For example, GET_VERTICATION_CODE is 401 and
   * CHECK_VERTICATION_CODE is 402.
   */
  final int SERVER_TYPE_API_START = 0;
  final int SERVER_TYPE_API_FEEDBACK = SERVER_TYPE_API_START + 0;
  final int SERVER_TYPE_API_CHAT_BACKGROUND = SERVER_TYPE_API_START + 1;
  final int SERVER_TYPE_API_CHAT_BACKGROUND2 = SERVER_TYPE_API_START + 2;
  final int SERVER_TYPE_API_WALLPAPER = SERVER_TYPE_API_START + 3;
  final int SERVER_TYPE_API_WALLPAPER2 = SERVER_TYPE_API_START + 4;
  final int SERVER_TYPE_API_RINGTONE = SERVER_TYPE_API_START + 5;
  final int SERVER_TYPE_API_RINGTONE2 = SERVER_TYPE_API_START + 6;
  final int SERVER_TYPE_API_EMOTIONS = SERVER_TYPE_API_START + 7;
  final int SERVER_TYPE_API_EMOTIONS_CATEGORY = SERVER_TYPE_API_START + 8;
  final int SERVER_TYPE_API_PERSONINFO = SERVER_TYPE_API_START + 9;
  final int SERVER_TYPE_API_REPORT = SERVER_TYPE_API_START + 10;
  final int SERVER_TYPE_API_UPDATE_USER_INFO = SERVER_TYPE_API_START + 11;
  final int SERVER_TYPE_API_PHOTO_LIST_ADD = SERVER_TYPE_API_START + 12;
  final int SERVER_TYPE_API_PHOTO_LIST_EDIT = SERVER_TYPE_API_START + 13;
  final int SERVER_TYPE_API_PHOTO_LIST_DEL = SERVER_TYPE_API_START + 14;
  final int SERVER_TYPE_API_UPDATE_GROUP_INFO = SERVER_TYPE_API_START + 15;

  final int SERVER_TYPE_MATCH_FRIEND = SERVER_TYPE_API_START + 20;
  final int SERVER_TYPE_BLOCK_LIST = SERVER_TYPE_API_START + 21;
  final int SERVER_TYPE_SET_BLOCK = SERVER_TYPE_API_START + 22;
  final int SERVER_TYPE_SET_UNBLOCK = SERVER_TYPE_API_START + 23;
  final int SERVER_TYPE_SET_ALL_UNBLOCK = SERVER_TYPE_API_START + 24;

  final int SERVER_TYPE_DISCOVERY = SERVER_TYPE_API_START + 25;

  final int SERVER_TYPE_GAMESTATION= SERVER_TYPE_API_START + 26;
  final int SERVER_TYPE_GAMESTATION_INFO= SERVER_TYPE_API_START + 27;
  final int SERVER_TYPE_GAMESTATION_FREE= SERVER_TYPE_API_START + 28;
  final int SERVER_TYPE_GAMESTATION_DOWNLOAD_STATUS= SERVER_TYPE_API_START + 29;

  final int SERVER_TYPE_TRANSACTION= SERVER_TYPE_API_START + 30;
  final int SERVER_TYPE_LIKE= SERVER_TYPE_API_START + 31;
  final int SERVER_TYPE_MAIN_SEARCH= SERVER_TYPE_API_START + 32;
  final int SERVER_TYPE_FREE_SEARCH= SERVER_TYPE_API_START + 33;




  final int SERVER_TYPE_FILE_START = SERVER_TYPE_API_START + 100;
  final int SERVER_TYPE_FILE_API_FILE = SERVER_TYPE_FILE_START + 1;
  final int SERVER_TYPE_FILE_EMOTIONS = SERVER_TYPE_FILE_START + 2;
  final int SERVER_TYPE_FILE_EVENT = SERVER_TYPE_FILE_START + 3;
  final int SERVER_TYPE_FILE_TIPS = SERVER_TYPE_FILE_START + 4;
  final int SERVER_TYPE_GET_CATEGORY = SERVER_TYPE_FILE_START + 5;
  final int SERVER_TYPE_FOLLOW = SERVER_TYPE_FILE_START + 6;
  final int SERVER_TYPE_UNFOLLOW = SERVER_TYPE_FILE_START + 7;
  final int SERVER_TYPE_WALL = SERVER_TYPE_FILE_START + 8;
  final int SERVER_TYPE_GET_COMMENTS = SERVER_TYPE_FILE_START + 9;
  final int SERVER_TYPE_POST_COMMENTS = SERVER_TYPE_FILE_START + 10;
  final int SERVER_TYPE_POST_WALL = SERVER_TYPE_FILE_START + 11;
  final int SERVER_TYPE_SEARCH= SERVER_TYPE_FILE_START+12;
  final int SERVER_TYPE_PROFILE_MESS= SERVER_TYPE_FILE_START+13;

  final int SERVER_TYPE_WEBAPI_START = SERVER_TYPE_FILE_START + 100;

  final int SERVER_TYPE_KEEP_START = SERVER_TYPE_WEBAPI_START + 100;

  final int SERVER_TYPE_VERITY_START = SERVER_TYPE_KEEP_START + 100;
  final int SERVER_TYPE_GET_VERTICATION_CODE = SERVER_TYPE_VERITY_START + 1;
  final int SERVER_TYPE_CHECK_VERTICATION_CODE = SERVER_TYPE_VERITY_START + 2;

  /**
   * 20000 ms, the same 20 s delay the handler uses before reconnecting.
   */
  private final int CONNECT_RETRY_TIME = 1000 * 20;
  private final int CONNECT_TIME = 800;
  /**
   * Cleared when the socket closes (handler code 7).
   */
  private boolean bConnecting = false;
  /**
   * Runs at most five tasks at once. Further tasks wait in the pool's queue.
   */
  private ExecutorService FULL_TASK_EXECUTOR = Executors.newFixedThreadPool(5);
  /**
   * Read on the connect-failure and close paths to suppress the retry and the failure UI. The
   * close path resets it.
   */
  private boolean isCloseForChangeServer = false;
  private HttpTask.DownLoadInterface infServer = new HttpTask.DownLoadInterface() {

    @Override
    public void download_percent(int iPercent, Object oInputParam, Object oOutParam) {

    }

    // On success, the returned hosts replace the current ones, then the service registers or
    // connects. On any failure it falls back to getUrlRequest. Only when that returns false is
    // page 2 told of failure (1).
    @Override
    public void download_finish(int type, Object input, Object output) {
      HttpTask task = (HttpTask) output;
      User user = (User) input;
      boolean bUseOldServer = false;
      MeChatApp.OnUiSocketListen onUiSocketListen=MeChatApp.mInstance.getOnUiSocketListen();
      int iPage=MeChatApp.mInstance.getOnUiSocketPage();
      if (type == 0) {
        File file = new File(HttpDeal.sTempFolder,
                String.valueOf(task.iTaskId));
        if (file.exists()) {
          String sData = Common.ReadString(file);
          try {
            JSONObject jPar = new JSONObject(sData);
            // A missing or non-boolean "result" throws and is handled as a fallback.
            boolean bIsSuccess = jPar.getBoolean("result");
            if (bIsSuccess) {
              JSONObject jServerPar = jPar.getJSONObject("serverhost");
              ServerConfig serverConfig = parseServerConfig(jServerPar);
              // A null config means the hosts could not be parsed, so the old servers stay in use.
              if (serverConfig == null) {
                bUseOldServer = true;
              }
              else {
                MeChatApp.mInstance.replaceServer(serverConfig);
              }
            } else {
              bUseOldServer = true;
            }

          } catch (JSONException e) {
            e.printStackTrace();

            bUseOldServer = true;
          }

        } else {
          bUseOldServer = true;
        }
        if (bUseOldServer) {
          // The flag is reused: after this line it is true only when getUrlRequest returned false.
          bUseOldServer = false;
         if (!getUrlRequest(user)) {
            retryIndex = 0;
            bUseOldServer = true;
          }
          if (bUseOldServer) {
              if(onUiSocketListen!=null&&iPage==2){
                  onUiSocketListen.sendCallback(1,null);
              }

          }
        } else {
          retryIndex = 0;
          if (user.bRegedit)
            sendRegedit(user);
          else {
            handler.removeMessages(2);
            // Earlier connect requests are removed, so exactly one immediate connect runs.
            handler.sendEmptyMessage(2);
          }
        }

      } else if (type == 2) {

        // Type 2 is reported to page 2 as result 4, with no fallback request.
        if(onUiSocketListen!=null&&iPage==2){
            onUiSocketListen.sendCallback(4,null);
        }


      } else {
        bUseOldServer = false;
          if (!getUrlRequest(user)) {
            retryIndex = 0;
            bUseOldServer = true;
          }

       if(bUseOldServer){
           if(onUiSocketListen!=null&&iPage==2){
               onUiSocketListen.sendCallback(1,null);
           }
       }

      }

    }
  };

  /**
   * Routes multipart post results by request type. Unknown types with a response are ignored.
   */
  HttpMultipartPost.CallBackMsg mCallBackMsg = new HttpMultipartPost.CallBackMsg() {
    public void msg(int page, String s, Object o) {
      MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      // A null response means the post failed. The page is then told with result 3 and the
      // original object.
      if(s!=null) {

        Common.LogEx("setCallBackMsg iType= "+page+"\nmsg="+s);
        switch (page) {
          case 10102:
          case 10112:
            parseApplyChannel(s,onUiSocketListen,iPage,page);
            break;
          case 10105:
          case 10110:
          case 10111:
          case 10118:
          case 10119:
            parseUpdateChannelProfile(s,onUiSocketListen,iPage,page,o);
            break;
          default:
            break;
        }
      }
      else if (onUiSocketListen != null) {
        onUiSocketListen.showMessageTip(page,3,o);
      }
    }
  };

  /**
   * Channel and location requests. Failures report the reason to any page. Successes go to the
   * type's parser.
   */
  private HttpTask.DownLoadInterface mRequestNewCallback = new HttpTask.DownLoadInterface() {
    @Override
    public void download_percent(int iPercent, Object oInputParam, Object oOutParam)
    {
      HttpTask job = (HttpTask) oOutParam;
      switch (job.iType)
      {
        case 10113:
        {
          // Progress for 10113 also updates ChannelSettingAdpter, whatever page is showing.
          ChannelSettingAdpter.updateSoProgress(iPercent);
          MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
          MeChatApp.mInstance.getOnUiSocketPage();
          if (onUiSocketListen != null)
          {
            onUiSocketListen.showPercent(job.iType, iPercent, null);
          }
          break;
        }
        default:
          break;
      }
    }

    @Override
    public void download_finish(int iReason, Object oInputParam, Object oOutParam)
    {
      HttpTask job = (HttpTask) oOutParam;
      MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
      int iPage = MeChatApp.mInstance.getOnUiSocketPage();
      if (iReason != 0)
      {
        switch (job.iType)
        {
          case 10113:
            // The 10113 task state is reset on both failure and success.
            ChannelSettingAdpter.initSoTask();
            break;
          default:
            break;
        }
        if (onUiSocketListen != null)
        {
          onUiSocketListen.showMessageTip(job.iType, iReason, null);
        }
      }
      else
      {
        boolean bGetData = true;
        switch (job.iType)
        {
          case 10113:
            ChannelSettingAdpter.initSoTask();
            // 10113 and 10115 pass false to getRequestData. All other types pass true.
            bGetData = false;
            break;
          case 10115:
            bGetData = false;
            break;
          default:
            break;
        }
        String sData = getRequestData(job, bGetData);
        // A null body is reported as result 3, the same code the multipart callback uses for no
        // response.
        if (sData == null)
        {
          if (onUiSocketListen != null)
          {
            onUiSocketListen.showMessageTip(job.iType, 3, null);
          }
        }
        else
        {
          switch (job.iType)
          {
            case 10100:
              parseChannel(sData, onUiSocketListen, iPage, job.iType);
              break;
            case 10101:
              parseChannel(sData, onUiSocketListen, iPage, job.iType);
              break;
            case 10103:
              parseChannelCategroy(sData, onUiSocketListen, iPage, job.iType);
              break;
            case 10106:
              parseChannelProfile(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10107:
              parseChannel(sData, onUiSocketListen, iPage, job.iType);
              break;
            case 10108:
              parseCancelChannel(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10109:
              parseDeleteChannel(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10113:
              parseDownloadSo(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10115:
              parseRequestLocCell(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10116:
              parseLocationName(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10117:
              parseLocationName(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            case 10120:
              parseRequestLocCellNew(sData, onUiSocketListen, iPage, job.iType, oInputParam);
              break;
            default:
              break;
          }
        }
      }
    }
  };
	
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
	private ActionReceiver brSmsAction;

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
    			SmsMessage mesInfo = SmsMessage.createFromPdu(arrayMes);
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
	private ArrayList<MessageInfo> lsSendQueue;          //要发送的数据
	/**
	 * Looks only in the in-flight list, never the pending queue. Returns null when no entry has
	 * this event type, and with bRemove also takes the first match out.
	 */
	private MessageInfo getMessageByTypeEx(int iEventType, boolean bRemove) {
		MessageInfo stMessageInfo = null;
		int iIndex = findeMessageByTypeEx(iEventType);
		if (iIndex >= 0) {
			stMessageInfo = lsSendingQueue.get(iIndex);
			if (bRemove)
				lsSendingQueue.remove(iIndex);
		}
		return stMessageInfo;
	}
	private MessageInfo getMessageByTypeEx(int iEventType) {
		return getMessageByTypeEx(iEventType,  false);
	}	
	/**
	 * Drops only the first in-flight entry of this event type and reports whether one was found.
	 */
	private boolean removeMessageByTypeEx(int iEventType) {
		boolean bRet = false;
		int iIndex = findeMessageByTypeEx(iEventType);
		if (iIndex >= 0) 
		{
			lsSendingQueue.remove(iIndex);
			bRet = true;
		}
		return bRet;
	}
	//发送聊天消息
	public void enQueueChatText(ChatInfo chat, String sText,  boolean bShowNoNetWorl) {
		String sSender = null; String sSenderName = null; //发送人
		// This only warns. The message is still saved locally and queued when the network is down.
		if (bShowNoNetWorl && !bNetWorkOK) {
			MeChatApp.mInstance.showToast(R.string.STR_SEND_MESSAGE_NO_NETWORK);
		}		
		// A channel message that carries its own sender is sent on that sender's behalf. Otherwise
		// it uses the logged-in user, and with no user nothing is saved or queued.
		if (chat.ischannel && !TextUtils.isEmpty(chat.sSender)) {
			sSender = chat.sSender;
			sSenderName = chat.sSenderName;
		} else {
			User stUser  =MeChatApp.mInstance.getUser_2();
			if (stUser == null)
				return;
			sSender = stUser.sNumber;
			sSenderName = stUser.sNickname;
		}		
		String sRev = null;
		
		boolean bBroadcast = false;
		bBroadcast = BroadcastListAdpter.BroadcastInfo.isBroadcast(chat.sRevNumber);
		// For a broadcast the receiver becomes the member numbers joined by commas, e.g. members
		// 111 and 222 give "111,222". A missing or empty member list drops the message before
		// anything is saved.
		if (bBroadcast) {
			if (chat.lsBroadcastMember == null) {
				chat.lsBroadcastMember = MeChatApp.mInstance.getBroadcastMemberBySId(chat.sRevNumber);
			}
			if (chat.lsBroadcastMember != null) {
				StringBuilder sCommition = MeChatApp.mInstance.getBuilder();
				boolean bFirst = true;
				for (FriendInfo stMember : chat.lsBroadcastMember) {
					if (bFirst) {
						sCommition.append(stMember.getPhoneNumber());
						bFirst =false;
					} else {
						sCommition.append(",").append(stMember.getPhoneNumber());
					}
				}
				sRev = sCommition.toString();
				if (TextUtils.isEmpty(sRev))
					return;
			} else {
				return;
			}
		} else {
			sRev = chat.sRevNumber;
		}
		
		//先保存到本地。然后根据回调状态，修改本地状态
		ChatSocketMsgInfo stSocketMsg = new ChatSocketMsgInfo();
		stSocketMsg.iChatId = chat.iId;
		stSocketMsg.iDate = chat.iDate;
		stSocketMsg.iType = chat.iType;
		stSocketMsg.sContent = sText;
		stSocketMsg.sSender  = sSender;
		// The local row keeps the broadcast id rather than the expanded list. The server gets the
		// list as "receiver" and the id as "client_parameter".
		stSocketMsg.sReceiver = chat.sRevNumber;
		stSocketMsg.sUrl      = chat.sHttpUrl;
		stSocketMsg.bResend = false;
		// The row is inserted before queueing so the send result can update it through this id.
		stSocketMsg.iId = ChatSocketMsgInfo.insertSend(stSocketMsg);	
		
		//生成服务器需要的
		HashMap<String, Object> hmap = new HashMap<String, Object>();		
		hmap.put("sender", sSender);
		hmap.put("name", sSenderName);
		hmap.put("type", chat.iType);
		hmap.put("content", sText);
		hmap.put("receiver", sRev);
		if (bBroadcast) {
			hmap.put("client_parameter", chat.sRevNumber);
		}
		if (chat.sHttpUrl != null && chat.sHttpUrl.length() > 0) {
			hmap.put("url", chat.sHttpUrl);
		}
		// This is the chat id, not the local row id returned by insertSend.
		hmap.put("id", stSocketMsg.iChatId);
		
		DateTime stTime = MeChatApp.mInstance.getDateTime();
		String sTime = stTime.parseDateTime(chat.iDate);
		hmap.put("time", sTime);
		
		String sData = Common.GenJson("send", hmap);
		MessageInfo stMessageInfo = new MessageInfo();
		stMessageInfo.sData = sData;
		stMessageInfo.inObject = stSocketMsg;
		// Event type 7 marks chat sends. Unlike enQueueMsgByEventDel, the entry is not flagged for
		// removal after sending.
		stMessageInfo.iEventType = 7;
		stMessageInfo.bsendRemove = false;
		lsSendQueue.add(stMessageInfo);
		
		// Each enqueue posts its own delayed message 1, so several can be pending at once.
		handler.sendEmptyMessageDelayed(1, 100);
	}
		
	//新增其他类型消息，利用InObject区分不同事件类型
	public void enQueueMsgByEvent(String sText, int iMessageID, int iEventType, Object inObject) {
		MessageInfo stMessageInfo = new MessageInfo();
		stMessageInfo.iEventType  = iEventType;
		stMessageInfo.sData = sText;
		stMessageInfo.inObject = inObject;
		stMessageInfo.iMessageId = iMessageID;
		lsSendQueue.add(stMessageInfo);
		
		handler.sendEmptyMessageDelayed(1, 100);
	}
	
	//新增其他类型消息，利用InObject区分不同事件类型。发送完毕后删除消息
	public void enQueueMsgByEventDel(String sText, int iMessageID, int iEventType, Object inObject) {
		MessageInfo stMessageInfo = new MessageInfo();
		stMessageInfo.iEventType  = iEventType;
		stMessageInfo.sData = sText;
		stMessageInfo.inObject = inObject;
		stMessageInfo.iMessageId = iMessageID;
		stMessageInfo.bsendRemove = true;
		lsSendQueue.add(stMessageInfo);
		
		handler.sendEmptyMessageDelayed(1, 100);
	}
	
	public void removeQueueMsgByEventType(int iEventType) {
		if (lsSendQueue != null) {
			// Only the first pending entry of this type is removed. The break is required because
			// the for-each loop would throw ConcurrentModificationException if it continued after
			// a removal.
			for (MessageInfo stInfo: lsSendQueue) {
				if (stInfo.iEventType == iEventType) {
					lsSendQueue.remove(stInfo);
					break;
				}
			}
		}
	}	
	
	/*********************发给服务器收到，再发给服务器确认************************/
	//发送不支持消息给sock服务器
	private void sendNoSupportToServer(String sSend, String sRev, String sGroupId, int iId, String sId, boolean bResend) {		
		// Same payload as sendRevMsgToServer plus "support" false. "groupid" and "sid" are left
		// out when null.
		final String sFuncName = "callbackreceived";
		HashMap<String, Object> hmap = new HashMap<String, Object>();		
		hmap.put("id", iId);
		hmap.put("sender", sSend);
		hmap.put("receiver", sRev);
		if (sGroupId != null)
			hmap.put("groupid", sGroupId);
		if (sId != null)
			hmap.put("sid", sId);
		hmap.put("resend", bResend);
		hmap.put("support", false);
		String sData = Common.GenJson(sFuncName, hmap);
		
		// Stored locally as type 10 with empty content and date 0, then queued for removal after
		// sending.
		ChatSocketMsgInfo stChatSocketMsg = new ChatSocketMsgInfo();
		stChatSocketMsg.iChatId = iId;
		stChatSocketMsg.sGroupId = sGroupId;
		stChatSocketMsg.sID        = sId;
		stChatSocketMsg.iDate   = 0;
		stChatSocketMsg.iType  = 10;
		stChatSocketMsg.sContent = "";
		stChatSocketMsg.sSender = sSend;
		stChatSocketMsg.sReceiver = sRev;
		stChatSocketMsg.bResend= bResend;
		stChatSocketMsg.iId = ChatSocketMsgInfo.insertSend(stChatSocketMsg);
		
		stChatSocketMsg.inObject = null;
		enQueueMsgByEventDel(sData, MessageInfo.getMessageId(), 10, stChatSocketMsg);		
	}
	//发送确认收到消息给sock服务器
	private void sendRevMsgToServer(String sSend, String sRev, String sGroupId, int iId, String sId, boolean bResend) {
		final String sFuncName = "callbackreceived";
		HashMap<String, Object> hmap = new HashMap<String, Object>();		
		hmap.put("id", iId);
		hmap.put("sender", sSend);
		hmap.put("receiver", sRev);
		if (sGroupId != null)
			hmap.put("groupid", sGroupId);
		if (sId != null)
			hmap.put("sid", sId);
		hmap.put("resend", bResend);
		String sData = Common.GenJson(sFuncName, hmap);
		
		ChatSocketMsgInfo stChatSocketMsg = new ChatSocketMsgInfo();
		stChatSocketMsg.iChatId = iId;
		stChatSocketMsg.sGroupId = sGroupId;
		stChatSocketMsg.sID        = sId;
		stChatSocketMsg.iDate   = 0;
		stChatSocketMsg.iType  = 10;
		stChatSocketMsg.sContent = "";
		stChatSocketMsg.sSender = sSend;
		stChatSocketMsg.sReceiver = sRev;
		stChatSocketMsg.bResend= bResend;
		stChatSocketMsg.iId = ChatSocketMsgInfo.insertSend(stChatSocketMsg);	
		
		stChatSocketMsg.inObject = null;
		enQueueMsgByEventDel(sData, MessageInfo.getMessageId(), 10, stChatSocketMsg);
	}	
	
	
	/*********************处理发送错误的消息************************/
	public void DealSendError(ChatInfo chatInfo, boolean bSnyc) {
		String sSender = null;
		ChatRecord stNewRecord  = null;
		try {
			//设置发送状态为失败
			chatInfo.iSendState = 3;
			//找到聊天记录，设置发送状态
			if (chatInfo.ischannel && !TextUtils.isEmpty(chatInfo.sSender)) {
				sSender = chatInfo.sSender;
				stNewRecord = this.getChatRecord(sSender, chatInfo.sRevNumber,true);
			} else {
				User stUser  =MeChatApp.mInstance.getUser_2();
				if (stUser != null) {
					stNewRecord = this.getChatRecord(stUser.sNumber, chatInfo.sRevNumber, false);	
				}
				if (stNewRecord == null)
					return;
			}
			// Records not open in the UI are updated without a refresh and closed in finally.
			// Opened ones stay open.
			if (!stNewRecord.bHaveOpened) { //未打开不更新界面
				stNewRecord.UpdateSendState(3, chatInfo.iId, false, chatInfo.sRevNumber);	
			} else {
				stNewRecord.UpdateSendState(3, chatInfo.iId, true, chatInfo.sRevNumber);	
				//通知UI
				MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();
				// The UI is notified only when page 3 is showing and bSnyc is set.
				if (listen != null && iPage == 3 && bSnyc) {
					listen.sendCallback(1, null);
				}		
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			//未打开的聊天记录用完即关闭
			if (stNewRecord != null && !stNewRecord.bHaveOpened) {
				stNewRecord.Close();
			}
		}
	}	
	

	
	//奔溃日志
	public void enQueueCrash() {
		// The flag blocks a second crash upload while one is pending. The response callback clears
		// it.
		boolean bSend = MeChatApp.mInstance.getCrashState();
		if (!bSend) {
			MeChatApp.mInstance.setCrashState(true);
			//发送奔溃日志
			final int iFileType = 3;
			String sCategory = "crash";
			String sPath = MeChatApp.mInstance.getLastCrash();
			File file = new File(sPath);
			if (file.exists()) {
				ArrayList<String> lsFile = new ArrayList<String>();
				lsFile.add(sPath);
				enQueueFeedBack(iFileType, sCategory, lsFile, false);
			}
		}
	}
	
	/****************************************反馈************************************************/
	//iType为3时是奔溃日志
	public boolean enQueueFeedBack(final int iType, String sCategory, ArrayList<String> lsFile,  boolean bShow) {
		// Returns true once the upload is submitted, not when it succeeds. iType 3 means a crash
		// log.
		boolean bSuccess = false; 
		if (!bNetWorkOK) {
			if (bShow)
				MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}else {
			final User stUser = MeChatApp.mInstance.getUser_2();
			if (stUser == null) {
				if (bShow)
					MeChatApp.mInstance.showToast(R.string.STR_SNED_ABNORMAL);
			} else {
				// Slots 10 to 12 are filled here. The rest are left to GetPhoneFormBoady.
				final FormBodyPart[] formBodyParts = new FormBodyPart[13];
				if (!Common.GetPhoneFormBoady(this, formBodyParts)) {
					if (bShow)
						MeChatApp.mInstance.showToast(R.string.STR_SNED_ABNORMAL);
				} else {
					try {				
						formBodyParts[10] = new FormBodyPart(
								"msg", new StringBody(sCategory));		
						formBodyParts[11] = new FormBodyPart("mobile", new StringBody(stUser.sNumber));						
						formBodyParts[12] = new FormBodyPart("category", new StringBody(String.valueOf(iType)));
					}catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();						
						// This toast shows even when bShow is false.
						MeChatApp.mInstance.showToast(R.string.STR_SNED_ABNORMAL);
						return false;
					}
	        		String sUrl = GetServerLink(0, null);
	        		if (sUrl == null)
	        		{   
	        			MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
	        		    int iPage = MeChatApp.mInstance.getOnUiSocketPage();
	        			// Page 20 gets failure callback 2.
	        			if (listen != null && iPage == 20) {
	        				listen.sendCallback(2, null);
	        			}
						return false;	        			
	        		}
        			HttpMultipartPost post = null;
        			if (lsFile == null) {
        				// A null file list sends the form fields with an empty file array.
        				post = new HttpMultipartPost(sUrl, iType, new String[]{}, "UTF-8", formBodyParts);
        			} else {
        				String formatSrc[] = new String[lsFile.size()];					
    					for (int i =0;i < lsFile.size(); i++){
    						String stmp = lsFile.get(i);
    						formatSrc[i] = stmp;
    					}
    					post = new HttpMultipartPost(sUrl, iType, formatSrc, "UTF-8", formBodyParts);
        			}
        			post.setCallBack(new HttpMultipartPost.CallBack() {
						
						@Override
						public void update(int current, Integer sentKbs, Object userObj) {				
						}
					});
        			post.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
						
						@Override
						public void msg(int status, String msg, Object userObj) {
							Common.LogEx("enQueueFeedBack:"+msg);
							// Only Integer user objects are handled.
							if (userObj instanceof Integer) {
								int iUserType = (Integer) userObj;
								if (iUserType == 3) { //奔溃日志
									// The flag is cleared on any response. The log file is deleted
									// only when a message came back.
									MeChatApp.mInstance.setCrashState(false);
									//有返回后，删除本次日志信息
									if (msg != null) {
									   String sPath = MeChatApp.mInstance.getLastCrash();
									   File file = new File(sPath);
									   if (file.exists()) {
										   file.delete();
									   }
									}
								} else {
									MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
								    int iPage = MeChatApp.mInstance.getOnUiSocketPage();
									if (msg != null && msg.length()> 0) {	       									
										if (listen != null && iPage == 20) {
											try {
												JSONObject json2 = new JSONObject(msg);
												int iCode = json2.getInt("code");
												// Code 1 gives callback 1. Any other code or a parse
												// error gives 2.
												if (iCode == 1){
													listen.sendCallback(1, null);
												}
												else {
													listen.sendCallback(2, null);
												}
											} catch (Exception e) {
												e.printStackTrace();
												if (listen != null && iPage == 20) {
													listen.sendCallback(2, null);
												}
											}
										}
									} else {
										// A null or empty response gives 2 with the raw message.
										if (listen != null && iPage == 20) {
											listen.sendCallback(2, msg);
										}
									}
								
								}
							}
						}
					});
        			executeOnExecutor(post);
        			bSuccess = true;
				}
			}
		}
		return bSuccess;
	}
	
	/**
	 * iType 0, 1 and 2 map to event types 6, 39 and 40. Other types, or no listener, do nothing.
	 */
	public void enQueueIconCallback(int iType, int iSuccess, Object object){
		MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		if (listen != null) 
		{
			final int UPGRADE_IMAGE_AVATAR = 6;
			int iEventType;
			switch (iType){
			case 0:
				iEventType = UPGRADE_IMAGE_AVATAR;
				break;
			case 1:
				iEventType = 39;
				break;
			case 2:
				iEventType = 40;
				break;
			default:
				return;
			}
				
			// Type 40 is handled only on pages 70 and 92. The photo is marked 100% finished
			// whether or not the upload succeeded.
			if (iEventType == 40) {
				if ((iPage == 70||iPage==92)) {
					if (object instanceof FriendExtensionInfo.PhotoInfo) {
						final FriendExtensionInfo.PhotoInfo stInfo = (FriendExtensionInfo.PhotoInfo) object;
						///设置进度100%.
						stInfo.iPercent = 100;
						stInfo.bFinish = true;
                       
						if (iSuccess != 0) {
							// On success with edit type 2, the photo with the same id leaves the
							// user's album list. The break stops the loop right after remove, so
							// the index shift does not matter.
							if (stInfo.iEditType == 2) {//从相册列表中移除
								User user = MeChatApp.mInstance.getUser_2();
								
								if(user!=null&&user.friendExtensionInfo!=null)
								{
									ArrayList<FriendExtensionInfo.PhotoInfo> lsPhotoInfos=user.friendExtensionInfo.getPhotoList();//获取相册列表
									if (lsPhotoInfos!=null) {
										for (int i = 0; i < lsPhotoInfos.size(); i++) {
											if (stInfo.iId==lsPhotoInfos.get(i).iId) {
												lsPhotoInfos.remove(i);
												break;
											}
										}
									}
								}
							}
						}
					}
					// Type 40 passes the object through. The other types pass only the success
					// value.
					listen.showMessageTip(iEventType, iSuccess, object);
				}				
			}else {
				if (iPage == 70||iPage==92) {
					listen.showMessageTip(iEventType, Integer.valueOf(iSuccess));
				}else if (iPage == 4) {
					listen.showMessageTip(iEventType, Integer.valueOf(iSuccess));
				}
			}
				
		}
	}
	public void enQueueIcon(final String sPath, final int type, final boolean bDelOld) {
		
		// With no network only a toast is shown and no callback fires, unlike the null-user path
		// below.
		if(!bNetWorkOK) {
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
			return;
		}
		
		final User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser == null) {
			enQueueIconCallback(type, 1, null);
			return;
		}
		
		FormBodyPart n[] = new FormBodyPart[3];

		try {
			n[0] = new FormBodyPart("phone", new StringBody(stUser.sNumber));
			String sType = null;
			if(type == 0) {
				sType = "avatar";
			} else if(type == 1) {
				sType = "homebanner";
			} else {
				// Any type other than 0 or 1 returns here without calling enQueueIconCallback.
				return;
			}
			n[1] = new FormBodyPart("targettype", new StringBody(sType));
			n[2] = new FormBodyPart("token", new StringBody(User.getToken()));

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String sUrl = GetServerLink(101, null);
		if(sUrl == null) {
			enQueueIconCallback(type, 1, null);
			return;
		}
		// type, path and del travel with the request so the callbacks read them back from
		// useObject instead of the enclosing parameters.
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putString("path", sPath);
		bundle.putBoolean("del", bDelOld);	
		
		HttpMultipartPost mUploadIcon = new HttpMultipartPost(sUrl, 
				bundle, new String[] { sPath }, "UTF-8", n);
		
		mUploadIcon.setCallBack(new HttpMultipartPost.CallBack() {
			@Override
			public void update(int iType, Integer percent, Object useObject) {
				Common.LogEx("percent:" + percent);

				// The upload callback never reports more than 95, so the bar cannot show a
				// finished upload before the server reply has been handled in msg().
				if(percent >= 95) {
					percent = 95;
				}
				MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();
				// Progress goes only to page 70; the type from the bundle tells the listener which
				// image is uploading.
				if(listen != null && iPage == 70) {
					
					Bundle bundle = (Bundle) useObject;
					if(bundle != null) {
						int type = bundle.getInt("type");
						listen.showPercent(type, percent);
					}

				}//end if
			}//end method
		});
		
		mUploadIcon.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
			@Override
			public void msg(int iHttpType, String msg, Object useObject) {

				Bundle bundle = (Bundle) useObject;
				if(bundle == null) return;
				int type = bundle.getInt("type");
				String path = bundle.getString("path");
				boolean bDel = bundle.getBoolean("del");
				User stUser = MeChatApp.mInstance.getUser_2();
				if (stUser == null) {
					enQueueIconCallback(type, 1, null);
					return;
				}
				
				// The upload flag is set as soon as any reply arrives, before the local file check
				// and the result parse.
				if(type == 0) {
					stUser.bUploadAvater = true;
				} else {
					stUser.bUploadBanner = true;
				} 
				
				File file = new File(path);
				if(!file.exists()) {
					enQueueIconCallback(type, 1, null);
					return;
				}
				
				// Counted for every reply whose local file still exists, whether or not the server
				// reports success.
				stUser.iUpdateCount++;
				if(msg != null) {	
					JSONObject j1;
					try {
						j1 = new JSONObject(msg);
						JSONObject json = j1.getJSONObject("upload");
						int nResult = json.getInt("result");
						if(nResult == 1) {
							String sOriginalName = json.getString("originalname");
							String nsFileName = json.getString("filename");
							String nsUrl = json.getString("url");
							
							if(type == 0) {
								// The old avatar file must be removed before sIcon is overwritten,
								// because its local name is derived from sIcon.
								if (stUser.sIcon != null && stUser.sIcon.length() > 0) {
									File fileOld = new File("" + User.getUserLogo(stUser.sIcon));
									if (fileOld.exists()) {
										fileOld.delete();
									}
								}
								stUser.sIcon = nsUrl;
								MeChatApp.mInstance.saveUser(stUser);

								// The avatar is copied and the source is removed only when bDel is
								// set; the banner below is moved with renameTo regardless of bDel.
								File fileNew = new File(
										User.getUserLogo(nsFileName + ""));
								try {
									Common.copyFile(file, fileNew);
									if(bDel) {
										file.delete();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// Group entries in the recent list are flagged so their icons are
								// rebuilt with the new avatar.
								stUser.bUpdateGroundList = true;
								final ArrayList<RecentInfo> lsRecentList = MeChatApp.mInstance.getRecentList();
								if(lsRecentList != null) {
									for(RecentInfo sub : lsRecentList) {
										if(sub.friendInfo != null && sub.friendInfo.isGroup()) {
											sub.friendInfo.setIconUpdate(true);
										}
									}								
								}
								Common.getUserBitmap(MechatService.this, stUser.sIcon, true);
							} else {
								if (stUser.sBanner != null && stUser.sBanner.length() > 0) {
									File fileOld = new File(User.getUserLogo("" + Common.getNameFromeUrl(stUser.sBanner)));
									if (fileOld.exists()) {
										fileOld.delete();
									}
								}
								stUser.sBanner = nsUrl;
								MeChatApp.mInstance.saveUser(stUser);
								
								File fileNew = new File(User.getUserLogo(nsFileName + ""));
								file.renameTo(fileNew);
								Common.getUserBannerBitmap(MechatService.this, stUser.sBanner, true);
							}
						} else {
							enQueueIconCallback(type, 1, null);
							return;
						}
					} catch (JSONException e) {
						enQueueIconCallback(type, 1, null);
						e.printStackTrace();
					}
				} else {
					enQueueIconCallback(type, 1, null);
					return;
				}//end if(msg != null)

				// Reached only after a result of 1 was handled; code 0 means success and 1 means
				// failure.
				enQueueIconCallback(type, 0, null);
			}//end method
		});
		
		executeOnExecutor(mUploadIcon);
		
	}//end method
	
	public void enQueueFile(final ChatInfo chatInfo) {

		if(!bNetWorkOK) {
			MeChatApp.mInstance.showToast(R.string.STR_SEND_MESSAGE_NO_NETWORK);
			DealSendError(chatInfo, true);
			return;
		}
		// Progress restarts at 0 for every new attempt, including retries of the same ChatInfo.
		chatInfo.iDownPercent = 0;
		
		String sTargetType = null;
		FormBodyPart n[] = new FormBodyPart[1];
		
		try {
			
			sTargetType = "file";
			n[0] = new FormBodyPart("targettype", new StringBody(sTargetType));
			
		} catch (Exception e1) {
		}
		
		String sUrl = GetServerLink(101, null);
		if(sUrl == null) {
			DealSendError(chatInfo, true);
			return;
		}
		
		String sPath = null;
		// Type 39 uploads the big picture path; every other type treats sContent as the local file
		// path.
		if (chatInfo.iType == 39) {
			sPath = chatInfo.sBigPicPath;
		} else {
			sPath = chatInfo.sContent;
		}
		
		HttpMultipartPost mUpLoadFile = new HttpMultipartPost(sUrl, 
				chatInfo, new String[] { sPath }, "UTF-8", true, n);
		
		mUpLoadFile.setCallBack(new HttpMultipartPost.CallBack() {
			@Override
			public void update(int iType, Integer percent, Object useObject) {
				Common.LogEx("percent:" + percent);

				if(percent >= 95) {
					percent = 95;
				}

				ChatInfo chatInfo = (ChatInfo) useObject;	
				
				MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();
				// Progress is shown only on page 3 and only for chat type 1, keyed by the chat id.
				if(listen != null && iPage == 3 
						&& chatInfo.iType == 1) {
					listen.showPercent(chatInfo.iId, percent);
				}//end if
			}//end method
		});
		
		mUpLoadFile.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
			@Override
			public void msg(int iHttpType, String msg, Object useObject) {
				if(msg == null) {
					ChatInfo chatInfo = (ChatInfo) useObject;	
					DealSendError(chatInfo, true);
					return;
				}

				
				Common.LogEx("current thread" + Thread.currentThread().getName());
				
				ChatRecord chatRecord = null;
				boolean bOpen = false;
				
				try {
					JSONObject j1 = new JSONObject(msg);
					JSONObject json = j1.getJSONObject("upload");

					int nResult = json.getInt("result");
					if(nResult == 1) {
						String sOriginalName = json.getString("originalname");
						String nsFileName = json.getString("filename");
						
						String nsUrl = "";
						// The url field is optional in the reply and defaults to an empty string.
						if(json.has("url")) {
							nsUrl = json.getString("url");
						}

						ChatInfo chatInfo = (ChatInfo) useObject;	
						if(chatInfo == null) return;

						chatInfo.sSocketUrl = nsFileName;
						chatInfo.sHttpUrl = nsUrl;
						
						if(chatInfo.ischannel && !TextUtils.isEmpty(chatInfo.sSender)) {
							chatRecord = getChatRecord(chatInfo.sSender, chatInfo.sRevNumber, true);
						} else {
							User user = MeChatApp.mInstance.getUser_2();
							if(user != null) {
								chatRecord = getChatRecord(user.sNumber, chatInfo.sRevNumber, false);	
							}							
							if(chatRecord == null) return;
						}

						bOpen = chatRecord.bHaveOpened;
						
						chatRecord.UpdateSocketUrl(nsFileName, nsUrl, chatInfo.iId, chatInfo.sRevNumber);
						
						// Closes early on success; the finally block repeats the same check for
						// the error paths.
						if(!bOpen) {
							chatRecord.Close();
						}
						
						// For type 39 the original text content is sent; for other types the chat
						// text becomes the server file name.
						if (chatInfo.iType == 39) {
							enQueueChatText(chatInfo, chatInfo.sContent, false);
						} else {
							enQueueChatText(chatInfo, nsFileName, false);
						}

					} else {
						ChatInfo chatInfo = (ChatInfo) useObject;	
						DealSendError(chatInfo, true);
					}
				} catch (JSONException e) {
					ChatInfo chatInfo = (ChatInfo) useObject;	
					DealSendError(chatInfo, true);
					e.printStackTrace();
				} finally {
					// Only a record this callback opened (bHaveOpened was false) is closed; a
					// record that was already open elsewhere is left open.
					if(!bOpen && chatRecord != null) {
						chatRecord.Close();
					}
				}
								
			}//end method
			
		});
		
		executeOnExecutor(mUpLoadFile);
		
	}//end method
	
	public void enQueueFtpFile(final ChatRecord chatRecord, final ChatInfo chatInfo) {
		
		if(!bNetWorkOK) {
			MeChatApp.mInstance.showToast(R.string.STR_SEND_MESSAGE_NO_NETWORK);
			DealSendError(chatInfo, true);
			return;
		}
		
		final User user = MeChatApp.mInstance.getUser_2();
		if(user == null) {
			DealSendError(chatInfo, true);
			return;
		}
		
		FtpTask.CallBack stCallBack = new FtpTask.CallBack() {
			@Override
			public void update(int iType, Integer percent, Object userObj) {
				Common.LogEx("percent:" + percent);
				if(percent >= 95) {
					percent = 95;
				}

				ChatInfo chatInfo = (ChatInfo) userObj;
				
				MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();
				if(listen != null && iPage == 3) {
					listen.showPercent(chatInfo.iId, percent);
				}
			}//end method
			
		};
		
		FtpTask.CallBackMsg stCallBackMsg = new FtpTask.CallBackMsg() {
			@Override
			public void msg(int iType, final FtpTask.FtpCallBackInfo info, Object userObj) {
				
				if(info == null) {
					ChatInfo chatInfo = (ChatInfo) userObj;
					DealSendError(chatInfo, true);
					return;
				}

				Common.LogEx("current thread" + Thread.currentThread().getName());
				
				ChatRecord chatRecord = null;
				boolean bOpen = false;
				try {
							
					// States 0 and 2 both count as a finished transfer; any other state is a send
					// error.
					if(info.iState == 0 || info.iState == 2) {
												
						String sTempFile = info.sName;
						String sTempUrl = info.sUrl;
						
						
						ChatInfo chatInfo = (ChatInfo) userObj;	
						if(chatInfo == null) return;
						
						chatInfo.sHttpUrl = sTempUrl;
						
						if(chatInfo.ischannel && !TextUtils.isEmpty(chatInfo.sSender)) {
							chatRecord = getChatRecord(chatInfo.sSender, chatInfo.sRevNumber, true);
						} else {
							User user = MeChatApp.mInstance.getUser_2();
							if(user != null) {
								chatRecord = getChatRecord(user.sNumber, chatInfo.sRevNumber, false);	
							}							
							if(chatRecord == null) return;
						}
						bOpen = chatRecord.bHaveOpened;
						
						// FTP uploads have no server file name, so the socket url is stored empty
						// and only the http url is kept.
						chatRecord.UpdateSocketUrl("", sTempUrl, chatInfo.iId, chatInfo.sRevNumber);

						if(!bOpen) {
							chatRecord.Close();
						}	
						
						enQueueChatText(chatInfo, sTempFile, false);
												
					} else {
						ChatInfo chatInfo = (ChatInfo) userObj;
						DealSendError(chatInfo, true);
						return;
					}
				} catch(Exception e) {
					
					ChatInfo chatInfo = (ChatInfo) userObj;
					DealSendError(chatInfo, true);
					e.printStackTrace();
				} finally {
					if(!bOpen && chatRecord != null) {
						chatRecord.Close();
					}
				}
			}//end method
			
		};
		
		FtpTask ftpTask = FtpTask.createFtpTask(chatInfo.sBigPicPath, user.iId + "" , 
				chatInfo, stCallBackMsg, stCallBack);

		chatInfo.iDownPercent = 0;
		// iTaskId is read from the static FtpTask.iFtpTask straight after createFtpTask, so it
		// takes whatever value that call left there.
		chatInfo.iTaskId = FtpTask.iFtpTask;
		
		// This is the chatRecord parameter, not the locals of the same name inside the callback; a
		// null record skips storing the task id.
		if(chatRecord != null) {
			chatRecord.UpdateTaskId(chatInfo.iId, chatInfo.sRevNumber, chatInfo.iTaskId);
		}
		
		if(ftpTask != null) {
			// executeOnExecutor exists only from API level 11; older devices fall back to plain
			// execute().
			if (Build.VERSION.SDK_INT >= 11) {
				ftpTask.executeOnExecutor(FULL_TASK_EXECUTOR, new String[] {});
			} else {
				ftpTask.execute(new String[] {});
			}
		}
		
	}//end method
	
	public boolean uploadGroupBanner(final GroupMemberListActivity.GroupUpdateBanner info) {
		if(!bNetWorkOK || info == null || info.sUploadPath == null 
				|| info.friendInfo == null) return false;
		final User user = MeChatApp.mInstance.getUser_2();
		String targetType = null;
		String sFriendName = info.friendInfo.getPhoneNumber();
		if(sFriendName == null) return false;
		if(user == null) return false;
		// The group id is sent without its prefix, e.g. "grp_123" becomes "123".
		if(sFriendName.startsWith("grp_")) {
			sFriendName = sFriendName.substring("grp_".length());
		}
		String userid = null;
		FormBodyPart n[] = new FormBodyPart[2];

		try {
			targetType = "groupid";
			n[0] = new FormBodyPart(targetType, new StringBody(sFriendName));
			userid = "userid";
			n[1] = new FormBodyPart(userid, new StringBody(String.valueOf(user.iId)));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		}
	
		String sUrl = GetServerLink(15, null);
		
		HttpMultipartPost mUploadIcon = new HttpMultipartPost(sUrl, 
				info, new String[] { info.sUploadPath }, "UTF-8", false, n);
		
		mUploadIcon.setCallBack(new HttpMultipartPost.CallBack() {
			@Override
			public void update(int iType, Integer percent, Object useObject) {
				Common.LogEx("percent:" + percent);

				if(percent >= 95) {
					percent = 95;
				}
				MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();
				if(listen != null && iPage == 11) {
					listen.showPercent(41, percent, useObject);
				}//end if
			}//end method
		});
		
		mUploadIcon.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
			@Override
			public void msg(int iHttpType, String msg, Object useObject) {
				String message = null;
				MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();	
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();	
				// Starts as failure (1); only a reply with code 1 turns it into success (0).
				int result = 1;
				String url = null;
				
				if(!TextUtils.isEmpty(msg)) {
					Common.LogEx("current thread" + Thread.currentThread().getName());
					Common.LogEx("setCallBackMsg" + msg);
										
					try {
						JSONObject jh = new JSONObject(msg);
						int code = jh.getInt("code");
						if(code == 1) {
							result = 0;
						}
						message = jh.getString("status");
						if(jh.has("url") && !jh.isNull("url")) {
							url = jh.getString("url");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The banner is stored only when the server returned success and a non-null
					// url.
					if(result == 0 && url != null && useObject != null 
							&& (useObject instanceof GroupMemberListActivity.GroupUpdateBanner)) {					
						
						GroupMemberListActivity.GroupUpdateBanner updateBanner = (GroupMemberListActivity.GroupUpdateBanner)useObject;						
						try {
							updateBanner.friendInfo.setBanner(url);
							MeChatApp.mInstance.replaceFriendRecord(updateBanner.friendInfo);
							// The upload source is copied, not moved, so sUploadPath stays on
							// disk.
							File bannerFile = new File(FriendInfo.getFriendBanner(updateBanner.friendInfo));
							File mannerSourceFile = new File(updateBanner.sUploadPath);
							Common.copyFile(mannerSourceFile, bannerFile);
						} catch(Exception e) {
						} 
					}//end if
				}//end if
								
				// The tip is shown even for an empty reply, then with result 1 and a null message.
				if(listen != null && iPage == 11) {
					listen.showMessageTip(10047, result, message);
				}//end if
								
			}//end method
		});
		
		executeOnExecutor(mUploadIcon);
	
		return true;
	}//end method

    /*
     * Sends a photo edit request (0, 1 or 2) as a multipart post and updates
     * the local photo data and list from the server's reply.
     */
    public void uploadPhotoList(final PhotoInfo photo,int iType)
    {
    	// The reply handler reads the edit type and progress back from the photo object, so both
    	// are set here before any request starts.
    	photo.iEditType = iType;
    	photo.iPercent = 0;
    	
    	// When offline, no request is made and the callback is queued at once.
    	if(!bNetWorkOK)
    	{
    		
    		enQueueIconCallback(2,4,photo);
    		
    		return ;
    	}	
    	
    	HttpMultipartPost post = null;
    	String url = null;
    	FormBodyPart[] bodyParts = null;
    	
    	
    	switch (iType) {
    	case 2:
    		bodyParts = new FormBodyPart[1];
    		try {
				bodyParts[0] = new FormBodyPart("uid", new StringBody(String.valueOf(photo.iId)));
	    		url = GetServerLink(12,null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
    		
    		break;
    	case 0:
    		bodyParts = new FormBodyPart[2];
    		try {
				bodyParts[0] = new FormBodyPart("uid", new StringBody(String.valueOf(photo.iId)));
				bodyParts[1] = new FormBodyPart("photoid", new StringBody(String.valueOf(photo.iPhotoId)));
	    		url = GetServerLink(13,null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
    		break;
    	case 1:
    		bodyParts = new FormBodyPart[2];
    		try {
				bodyParts[0] = new FormBodyPart("uid", new StringBody(String.valueOf(photo.iId)));
				bodyParts[1] = new FormBodyPart("photoid", new StringBody(String.valueOf(photo.iPhotoId)));
	    		url = GetServerLink(14,null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
    		break;
    	default:
    		return;
    	
    	}
    	    
    	
    	// Type 1 sends only the form fields; types 0 and 2 also upload the file at sUploadPath as
    	// UTF-8.
    	if(iType == 1)
    	{
    		post = new HttpMultipartPost(url,photo, null, bodyParts);
    	}
    	else
    	post = new HttpMultipartPost(url, photo,new String[]{photo.sUploadPath}, "UTF-8", false, bodyParts);

    	   post.setCallBack(new HttpMultipartPost.CallBack() {
               public void update(int iSucc,Integer percent,Object useObject) {
            		 int percentvalue;
            	     percentvalue = percent.intValue(); 
            	     Common.LogEx("percent:"+percentvalue);
            		 
                     // Progress is capped at 95 so that 100 is only reported once the reply has
                     // been handled below.
                     if (percentvalue >= 95) {
                    	 percentvalue = 95;
                     }
                     
                     MeChatApp.OnUiSocketListen uiListen = null;
                     int iPage;

                 	uiListen = MeChatApp.mInstance.getOnUiSocketListen();
                 	 iPage = MeChatApp.mInstance.getOnUiSocketPage();
                 	
                 	// Progress is forwarded only when a listener exists and the current page is
                 	// one of the two listed.
                 	if(uiListen != null &&
                 				(iPage == 70
        						||iPage == 92)
                 			)
               		{
                     
                     PhotoInfo photoinfo = (PhotoInfo) useObject;
                     
           			 photoinfo.iPercent = percentvalue;
           			 if(photoinfo != null)
           			 {
           				uiListen.showPercent(40,percentvalue,useObject);
           			 }
          			}
                     
               }
           });   
    	     
    	    post.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {//save file
	
				@Override
				public void msg(int id,String result,Object useObject) {	
					
					User objUser = MeChatApp.mInstance.getUser_2();
					
					
										
					if(null == result)
					{
						enQueueIconCallback(2,1,useObject);
						return;
					}
					
					PhotoInfo photoinfo = (PhotoInfo) useObject;
					
					if(photoinfo==null)
					{
						enQueueIconCallback(2,1,useObject);
						return;
					}
		        	 
					JSONObject json = null;
		        	
					// remove the photo locally
					if(photoinfo.iEditType != 2 && photoinfo.iEditType != 0)
					{
						int iCode = 0;
						
						try {
							json = new JSONObject(result);
							iCode = Common.getJsonInt(json, "code", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
								
						// A parse failure leaves iCode at 0, so it is reported the same way as a
						// failed reply.
						if(iCode == 0)
						{
							enQueueIconCallback(2,1,useObject);
							return;
						}
						
						if(objUser != null)
						{
							String sDir = null;
				     		String sName =null;
				    		File fileNomoid = null;
				    	
				    	
				    		sDir = FriendInfo.getFriendIconDir();
				    	
				    		fileNomoid = new File(sDir, objUser.sNumber);
				    		
				    		sName = Common.getNameFromeUrl(photoinfo.sUrl);
				    		
				    		File file = new File(fileNomoid, sName);
				               // The file is deleted only if its canonical path stays inside the
				               // user's icon folder.
				               if (isInDirectory(fileNomoid, file) && file.exists()) 
				            	   file.delete();
						}
						
						MeChatApp.mInstance.deletePhotoByPhotoId(photoinfo,1);
					  
						if(objUser.friendExtensionInfo == null) {
							enQueueIconCallback(2,1,useObject);
							return;
						}
						
						ArrayList<PhotoInfo> listPhoto = objUser.friendExtensionInfo.getPhotoList();
						if(listPhoto == null ) {
							enQueueIconCallback(2,1,useObject);
							return;
						}
					
						for(int i=0;i<listPhoto.size();i++) {
							if( listPhoto.get(i).iPhotoId == photoinfo.iPhotoId) {
								listPhoto.remove(i);
								break;
							}
						}	
					
						}
						else{
							 int iPhotoId = -1;
							 String sUrl = null;
							
							  
							File upfile = new File(photoinfo.sUploadPath);
							
					    	if(!upfile.exists())
					    	{
					    		enQueueIconCallback(2,1,useObject);
					    		return;
					    	}
					    	try {
						    	json = new JSONObject(result);
								int iCode = Common.getJsonInt(json, "code", 0);
			        			if(iCode == 0)
			        			{
			        				enQueueIconCallback(2,1,useObject);
						    		return;
			        			}
					    	} catch (JSONException e) {
						     	e.printStackTrace();	
						     	enQueueIconCallback(2,1,useObject);
					    		return;
					    	}
					    	
		        			if(json.has("photos"))
		        			{
		        				
								try {
									JSONArray array = json.getJSONArray("photos");
									if(array.length()>0)
									{
										json = array.getJSONObject(0);
									    iPhotoId = Common.getJsonInt(json,"id",-1);
									    sUrl = Common.getJsonString(json,"url");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
		        			}
		        			    		
					    	// The reply must carry both a photo id and a non-empty url, or the
					    	// edit is reported as failed.
					    	if(iPhotoId == -1 || sUrl == null || sUrl.length()<1)
					    	{
					    		enQueueIconCallback(2,1,useObject);
					    		return;
					    	}
		     		
		     		
				    		String sName = null;
				    		String sPath = null;
				    		String sNewUrl = null;
				    		
				    		int k = photoinfo.sUploadPath.lastIndexOf("/");
		            
				    		if(k == -1)
				    		{
				    			enQueueIconCallback(2,1,useObject);
					    		return;
				    		}
		            
						 	// The slash is kept, so "/x/y/a.jpg" gives "/x/y/".
						 	sPath = photoinfo.sUploadPath.substring(0, k+1);
						 
						 	sNewUrl = sUrl;
						 	sName = Common.getNameFromeUrl(sNewUrl);
		    			
			    		 // The old id is kept so a list entry still holding it can be found after
			    		 // photoinfo takes the new id.
			    		 int iOldPhotoId = photoinfo.iPhotoId;
			    		 
			    		 File fileNew = new File(sPath,sName);
						
			    		 // The file name comes from the server url, so the target must resolve
			    		 // inside the upload folder.
			    		 if(!isInDirectory(new File(sPath), fileNew))
			    		 {
			    			 enQueueIconCallback(2,1,useObject);
			    			 return;
			    		 }
						
			    		 // What renameTo does with an existing target depends on the platform, so
			    		 // the target is removed first.
			    		 if(fileNew.exists())
			    			 fileNew.delete();
			    			 
			    		 upfile.renameTo(fileNew);
			    		
			    		// Type 2 adds a new photo. Type 0 replaces one, so its old row is deleted
			    		// by the old id before the id changes.
			    		if(photoinfo.iEditType == 2)
			    		{
			    		    photoinfo.sUrl = sNewUrl;
					    	photoinfo.iPhotoId = iPhotoId;
					    	
					    	MeChatApp.mInstance.insertPhoto(photoinfo,1);
					    	
					    	if(objUser != null)
					    	{
					    		if(objUser.friendExtensionInfo == null)
					    		{
					    			objUser.friendExtensionInfo = new FriendExtensionInfo();
					    			MeChatApp.mInstance.replaceExtensionInfo(objUser.iId, objUser.friendExtensionInfo, 1);
					    		}
					    		
					    		ArrayList<PhotoInfo> listPhoto = objUser.friendExtensionInfo.getPhotoList();
					    		
					    		boolean bExist = false;
					    		
					    		PhotoInfo phototmp;
					    		
					    		if(listPhoto != null)
					    		{
					    		
					    		 for(int i = 0; i < listPhoto.size(); i ++)
					    		 {
					    			 phototmp = listPhoto.get(i);
					    			 
					    			 // Matching either id lets an entry that was already updated
					    			 // be reused instead of being added twice.
					    			 if(phototmp.iPhotoId == iOldPhotoId || phototmp.iPhotoId == iPhotoId)
					    			 {
					    				 phototmp.sUrl = photoinfo.sUrl;
					    				 phototmp.iPhotoId = photoinfo.iPhotoId;
					    				 bExist = true;
					    				 break;
					    			 }
					    		 }
					    		 
					    		 if(!bExist)
					    		 {
					    			 objUser.friendExtensionInfo.addToPhotoList(photoinfo);
					    		 }
					    		}
					    		else
					    		{
					    			objUser.friendExtensionInfo.addToPhotoList(photoinfo);
					    		}
					    	}	 
			    		}
			    		else
			    		{
					    	MeChatApp.mInstance.deletePhotoByPhotoId(photoinfo,1);
			    			photoinfo.sUrl = sNewUrl;
					    	photoinfo.iPhotoId = iPhotoId;
					    	MeChatApp.mInstance.insertPhoto(photoinfo,1);
					    	
					    	if(objUser.friendExtensionInfo == null)
			    			{
			    				enQueueIconCallback(2,1,useObject);
					    		return;
			    			}
			    			
			    			ArrayList<PhotoInfo> listPhoto = objUser.friendExtensionInfo.getPhotoList();
			    			
			    			if(listPhoto == null)
			    			{
			    				enQueueIconCallback(2,1,useObject);
					    		return;
			    			}
			    				    			
			    			PhotoInfo phototmp;
			    			for(int i = 0; i < listPhoto.size(); i ++)
				    		{
				    			phototmp = listPhoto.get(i);
				    			 
				    			if(phototmp.iPhotoId == photoinfo.iPhotoId)
				    			{
				    				phototmp.sUrl = photoinfo.sUrl;
				    				phototmp.iPhotoId = photoinfo.iPhotoId;
				    				
				    				break;
				    			}
				    		}
					    	
					    	
			    		}
		        		
		        	}
		        	// Set only on full success. Every failure path returns earlier with its own
		        	// callback.
		        	photoinfo.iPercent = 100;
	                enQueueIconCallback(2,0,useObject);
					
	        	}
			});	
    	 
    
    	executeOnExecutor(post);
    }

    /**
     * Canonical paths resolve ".." and links before the check. The trailing separator keeps "/a/b"
     * from matching "/a/bc/x". If the path cannot be resolved, the file counts as outside.
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void executeOnExecutor(HttpMultipartPost post){
        // executeOnExecutor is used from API 11 on; older versions fall back to plain execute.
        if (Build.VERSION.SDK_INT >= 11) {
        	post.executeOnExecutor(FULL_TASK_EXECUTOR,new HttpResponse[]{});
        } else {
        	post.execute(new HttpResponse[]{});
        }
    }

	/**
	 * Finishes a received file. reason 0 means success and any other value failure. Nothing
	 * happens when path or name is null or empty.
	 */
	private void parseDownloadPic(RevFileInfo revFileInfo, int reason,
								  String path, String name) {
		MeChatApp.OnUiSocketListen uiSocketListen = MeChatApp.mInstance
				.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		if (path != null && name != null && path.length() >= 1
				&& name.length() >= 1) {
			MeChatApp.mInstance.delRevFileRecord(revFileInfo);
			File pic = new File(path, name);
			// Big pictures and type 38 files only update their existing chat row, then return.
			// Their states are 2/3 and 3/4 for success/failure.
			if (revFileInfo.iType == 1) {
				if (revFileInfo.iBig == 1) {
					ChatRecord chatRecord = getChatRecord(revFileInfo.sSend,
							revFileInfo.sRev,
							MeChatApp.mInstance.isEpuNumber(revFileInfo.sSend));
					if (reason == 0) {
						chatRecord.UpdateDownloadState(
								2, pic.toString(),
								revFileInfo.iChatId, revFileInfo.sRev);
					} else {
						chatRecord.UpdateDownloadState(
								3, pic.toString(),
								revFileInfo.iChatId, revFileInfo.sRev);
					}

					// A record that was already open belongs to someone else and stays open; only
					// one opened here is closed.
					if (chatRecord.bHaveOpened) {
						if (uiSocketListen != null
								&& iPage == 3
								&& revFileInfo.sRev.equals(chatRecord.getChatNumber())) {
							uiSocketListen.showPercent(revFileInfo.iChatId, 100);
						}

					} else {
						chatRecord.Close();
					}

					if (uiSocketListen != null
							&& iPage == 94) {
						uiSocketListen.showPercent(revFileInfo.iChatId, 100,
								revFileInfo.sRev);
					}

					// The media scanner is told only about a file that actually exists.
					if (pic.exists()) {
						MediaScanner.scannerFile(MechatService.this, pic.toString());
					}

					return;
				}
			} else if (revFileInfo.iType == 38) {
				ChatRecord chatRecord = getChatRecord(revFileInfo.sSend,
						revFileInfo.sRev,
						MeChatApp.mInstance.isEpuNumber(revFileInfo.sSend));
				if (reason == 0) {
					chatRecord.UpdateDownloadState(3,
							pic.toString(), revFileInfo.iChatId, revFileInfo.sRev);
				} else {
					chatRecord.UpdateDownloadState(4,
							pic.toString(), revFileInfo.iChatId, revFileInfo.sRev);
				}

				if (chatRecord.bHaveOpened) {
					if (uiSocketListen != null
							&& iPage == 3
							&& revFileInfo.sRev.equals(chatRecord.getChatNumber())) {
						uiSocketListen.showPercent(revFileInfo.iChatId, 100);
					}

				} else {
					chatRecord.Close();
				}
				return;

			}

			String firstNumber = revFileInfo.sSend;
			boolean isEupNumber = MeChatApp.mInstance.isEpuNumber(revFileInfo.sRev);

			// Group messages to a non-Epu receiver are filed under the group number rather than
			// the sender.
			if (!isEupNumber) {
				if (revFileInfo.sGroup != null) {
					firstNumber = revFileInfo.sGroup;
				}
			}

			if (reason == 0) {
				MeChatApp.mInstance.delRevFileRecord(revFileInfo);
				ChatInfo chatInfo = new ChatInfo();
				chatInfo.iId = revFileInfo.iChatId;
				chatInfo.sContent = pic.toString();
				chatInfo.iType = revFileInfo.iType;
				chatInfo.iFrom = 0;
				chatInfo.iSendState = 1;

				chatInfo.iDate = revFileInfo.iDate;
				chatInfo.iDownloadState = 3;
				chatInfo.iDownPercent = 0;
				chatInfo.sSocketUrl = revFileInfo.sSocketUrl;
				chatInfo.sHttpUrl = revFileInfo.sHttpUrl;
				chatInfo.sBigPicPath = "";
				chatInfo.sSender = revFileInfo.sSend;
				chatInfo.sSenderName = revFileInfo.sSenderName;
				chatInfo.sId = revFileInfo.sId;
				RecentInfo recentInfo = new RecentInfo();
				switch (chatInfo.iType) {
					case 1:
						recentInfo.sContent = getString(R.string.STR_PIC);
						if (revFileInfo.iType == 1
								&& revFileInfo.iBig != 1) {
							boolean hasBig = Common.HaveLargePic(pic,
									MeChatApp.mInstance.MaxPicWidth,
									MeChatApp.mInstance.MaxPicHeight);
							// Without a separate large version, the downloaded picture is copied
							// to the big-picture path. The path is set even if the copy fails.
							if (!hasBig) {
								String path2 = ChatRecord
										.getBigPicPath();
								File bigPic = new File(path2, name);
								String bigPath = bigPic.toString();

								try {
									Common.copyFile(pic, bigPic);
								} catch (IOException e) {
									e.printStackTrace();
								}

								chatInfo.sBigPicPath = bigPath;
								chatInfo.iDownloadState = 2;
							}
						}
						break;

					case 2:
						recentInfo.sContent = getString(R.string.STR_AUDIO);
						try {
							chatInfo.iAudioDuration = Common.getAudioLength(pic);
						} catch (IOException e) {
							e.printStackTrace();
							chatInfo.iAudioDuration = 0;
						}
						break;

					case 8:
						recentInfo.sContent = getString(R.string.STR_STICKER_MSG);
						// Stickers and locations store sSocketUrl as content. For a location, the
						// downloaded file becomes its picture.
						chatInfo.sContent = revFileInfo.sSocketUrl;
						break;
					case 39:
						recentInfo.sContent = getString(R.string.STR_LOCATION_EX);
						chatInfo.sBigPicPath = pic.toString();
						chatInfo.sContent = revFileInfo.sSocketUrl;
						break;
				}

				ChatRecord chatRecord = getChatRecord(revFileInfo.sRev,
						firstNumber, isEupNumber);
				boolean isChatRecordOpen = chatRecord.bHaveOpened;
				boolean bUnRead = true;
				if (!isChatRecordOpen) {
					chatInfo.iId = chatRecord.insertChatRecord(chatInfo,firstNumber);
				} else {
					// For audio, if the insert returns the id the message already had, only the
					// open chat page is refreshed. No recent entry or notification follows.
					if (chatInfo.iType == 2) {
						long audioId = chatRecord.insertChatRecord(chatInfo,firstNumber);
						if (chatInfo.iId == audioId) {
							if (uiSocketListen != null
									&& iPage == 3) {
								uiSocketListen.receivedCallback(chatInfo);
							}
							return;
						}
					}
					if (chatInfo.iType != 2) {
						chatInfo.iId = chatRecord.insertChatRecord(chatInfo,firstNumber);
					}

					// Counts as unread unless the open chat is being viewed.
					bUnRead = isUnRead();
				}

				recentInfo.iDate = chatInfo.iDate;
				recentInfo.sNumber = firstNumber;

				if (!isEupNumber) {
					recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo,
							bUnRead, true, 1);
				} else {
					recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo,
							chatRecord, bUnRead, onDownloadMyChannel);
				}
				if (!isChatRecordOpen) {
					chatRecord.Close();
				}
				// An update time of 0 means this contact or group was never synced, so it is
				// fetched from the server.
				if (recentInfo.friendInfo != null
						&& recentInfo.friendInfo.getUpdateTime() == 0) {
					if (recentInfo.friendInfo.isFriend()) {
						SynFriendFromServer(recentInfo.friendInfo);
					} else if (recentInfo.friendInfo.isGroup()) {
						SynGroupFromServer(recentInfo.friendInfo);
					}
				}

				if (uiSocketListen != null) {
					if (iPage == 3) {
						if (isChatRecordOpen) {
							uiSocketListen.receivedCallback(chatInfo);
						}
					} else if (iPage == 4) {
						uiSocketListen.receivedCallback(recentInfo);
					}
				}

				chatNotify.show(recentInfo, chatInfo);
			} else {
				MeChatApp.mInstance.showToast(R.string.STR_DOWNLLOAD_FAIL);
				MeChatApp.mInstance.delRevFileRecord(revFileInfo);
				ChatInfo chatInfo = new ChatInfo();
				chatInfo.iId = revFileInfo.iChatId;
				chatInfo.sContent = pic.toString();

				chatInfo.iType = revFileInfo.iType;
				chatInfo.iFrom = 0;
				chatInfo.iSendState = 3;

				chatInfo.iDate = revFileInfo.iDate;
				chatInfo.iDownloadState = 3;
				chatInfo.iDownPercent = 0;
				chatInfo.sSocketUrl = revFileInfo.sSocketUrl;

				chatInfo.sHttpUrl = revFileInfo.sHttpUrl;
				chatInfo.sBigPicPath = "";
				chatInfo.sSender = revFileInfo.sSend;
				chatInfo.sSenderName = revFileInfo.sSenderName;
				chatInfo.sId = revFileInfo.sId;

				RecentInfo recentInfo = new RecentInfo();
				switch (chatInfo.iType) {
					case 1:
						recentInfo.sContent = getString(R.string.STR_PIC);
						if (revFileInfo.iType == 1
								&& revFileInfo.iBig != 1) {
							boolean hasBig = Common.HaveLargePic(pic,
									MeChatApp.mInstance.MaxPicWidth,
									MeChatApp.mInstance.MaxPicHeight);
							if (!hasBig) {
								String path2 = ChatRecord
										.getBigPicPath();
								File bigPic = new File(path2, name);
								String bigPath = bigPic.toString();

								try {
									Common.copyFile(pic, bigPic);

								} catch (IOException e) {
									e.printStackTrace();
								}

								chatInfo.sBigPicPath = bigPath;
								chatInfo.iDownloadState = 0;
							}
						}
						break;

					case 2:
						recentInfo.sContent = getString(R.string.STR_AUDIO);
						try {
							chatInfo.iAudioDuration = Common.getAudioLength(pic);
						} catch (IOException e) {
							e.printStackTrace();
							chatInfo.iAudioDuration = 0;
						}
						break;

					case 8:
						recentInfo.sContent = getString(R.string.STR_STICKER_MSG);
						chatInfo.sContent = revFileInfo.sSocketUrl;
						break;
					case 39:
						recentInfo.sContent = getString(R.string.STR_LOCATION_EX);
						chatInfo.sBigPicPath = pic.toString();
						chatInfo.sContent = revFileInfo.sSocketUrl;
						break;
				}

				ChatRecord chatRecord = getChatRecord(revFileInfo.sRev,
						firstNumber, isEupNumber);
				boolean isChatRecordOpen = chatRecord.bHaveOpened;
				boolean bUnRead = true;
				if (!isChatRecordOpen) {
					chatInfo.iId = chatRecord.insertChatRecord(chatInfo,firstNumber);
				} else {
					if (chatInfo.iType == 2) {
						long audioId = chatRecord.insertChatRecord(chatInfo,firstNumber);
						if (chatInfo.iId == audioId) {
							if (uiSocketListen != null
									&& iPage == 3) {
								uiSocketListen.receivedCallback(chatInfo);
							}
							return;
						}
					}
					if (chatInfo.iType != 2) {
						chatInfo.iId = chatRecord.insertChatRecord(chatInfo,firstNumber);
					}

					bUnRead = isUnRead();
				}

				recentInfo.iDate = chatInfo.iDate;
				recentInfo.sNumber = firstNumber;

				if (!isEupNumber) {
					recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo,
							bUnRead, true, 1);
				} else {
					recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo,
							chatRecord, bUnRead, onDownloadMyChannel);
				}
				if (!isChatRecordOpen) {
					chatRecord.Close();
				}
				if (recentInfo.friendInfo != null
						&& recentInfo.friendInfo.getUpdateTime() == 0) {
					if (recentInfo.friendInfo.isFriend()) {
						SynFriendFromServer(recentInfo.friendInfo);
					} else if (recentInfo.friendInfo.isGroup()) {
						SynGroupFromServer(recentInfo.friendInfo);
					}
				}

				if (uiSocketListen != null) {
					if (iPage == 3) {
						if (isChatRecordOpen) {
							uiSocketListen.receivedCallback(chatInfo);
						}
					} else if (iPage == 4) {
						uiSocketListen.receivedCallback(recentInfo);
					}
				}

				chatNotify.show(recentInfo, chatInfo);
			}
		}

	}

	/**
	 * Every file type goes through downLoadPic.
	 */
	public long downLoadFile(RevFileInfo revFileInfo) {

		return downLoadPic(revFileInfo);
	}

	/**
	 * Returns 0 except for type 38, where it returns the id of an existing job for the same URL or
	 * of the new task. A final file already on disk (with a listener set) is handled at once
	 * without downloading.
	 */
	public long downLoadPic(RevFileInfo revFileInfo) {
		String firstNumber = revFileInfo.sSend;
		String sHttpUrl = revFileInfo.sHttpUrl;
		String sRevNumber = revFileInfo.sRev;
		long posSize = 0;
		long ret = 0;
		boolean isEupNumber = false;
		// isEpuNumber is only asked for a non-empty receiver; otherwise the number counts as
		// non-Epu.
		if (!TextUtils.isEmpty(sRevNumber)) {
			isEupNumber = MeChatApp.mInstance.isEpuNumber(sRevNumber);
		}

		if (!isEupNumber) {
			if (revFileInfo.sGroup != null) {
				firstNumber = revFileInfo.sGroup;
			}
		}

		HttpTask job;
		boolean small = false;

		if (revFileInfo.iType == 8) {
			job = new HttpTask(10000, inf, revFileInfo);
			job.setShowPercent(false);
			String path = StickerTypeInfo.GetBigPicPath(revFileInfo.sSocketUrl,
					null);
			String sPicName = Common.getNameFromeUrl(revFileInfo.sHttpUrl);

			File temp2 = new File(path, sPicName);
			if (temp2.exists() && inf != null) {
				temp2.delete();
			}

			// Builds e.g. "/pack/a.png" from sSocketUrl "pack" and file "a.png" before
			// GetServerLink adds the server part.
			sHttpUrl = "/" + revFileInfo.sSocketUrl + "/" + sPicName;
			sHttpUrl = GetServerLink(102, sHttpUrl);

			sPicName = sPicName + ".tmp";
			job.setDownLoadPath(path, sPicName);

		} else if (revFileInfo.iType == 1) {
			job = new HttpTask(10000, inf, revFileInfo);
			job.setShowPercent(false);
			String path;
			String sPicName;
			if (revFileInfo.iBig == 1) {
				path = ChatRecord.getBigPicPath();
				sPicName = Common.getNameFromeUrl(sHttpUrl);
				job.setShowPercent(true);
			} else {
				path = ChatRecord.getPicPath(firstNumber);
				sPicName = Common.getNameFromeUrl(sHttpUrl);
				small = true;
			}

			File temp2 = new File(path, sPicName);
			if (temp2.exists() && inf != null) {
				parseDownloadPic(revFileInfo, 0, path, sPicName);
				return ret;
			}
			sPicName = sPicName + ".tmp";

			// resume a partial download from the size already on disk
			temp2 = new File(path, sPicName);
			if (temp2.exists()) {
				posSize = temp2.length();
			}

			job.setDownLoadPath(path, sPicName);

		} else if (revFileInfo.iType == 38) {
			// A running job for this URL is reused instead of starting a second download into the
			// same file.
			ret = httpDeal.useExistJob(sHttpUrl, inf, revFileInfo);
			if (ret != 0) {
				return ret;
			}

			job = new HttpTask(10000, inf, revFileInfo);
			String path = ChatRecord.getFilePath(sRevNumber);

			String sPicName;

			sPicName = revFileInfo.sSocketUrl;

			// The sender-supplied file name is used only when it is non-empty and stays inside the
			// file directory; otherwise the name comes from the URL.
			if (TextUtils.isEmpty(sPicName) || !isInsideDir(path, sPicName)) {
				sPicName = Common.getNameFromeUrl(sHttpUrl);
			}

			File temp2 = new File(path, sPicName);
			if (temp2.exists() && inf != null) {
				parseDownloadPic(revFileInfo, 0, path, sPicName);
				return ret;
			}
			sPicName = sPicName + ".tmp";

			temp2 = new File(path, sPicName);
			if (temp2.exists()) {
				posSize = temp2.length();
			}

			job.setDownLoadPath(path, sPicName);
			job.setShowPercent(true);
			ret = job.lsTask.get(0).iunqTaskId;

		} else if (revFileInfo.iType == 39) {
			job = new HttpTask(10000, inf, revFileInfo);
			job.setShowPercent(false);
			String path = ChatRecord
					.getLocationPath(firstNumber);
			String sPicName;

			sPicName = Common.getNameFromeUrl(sHttpUrl);

			File temp2 = new File(path, sPicName);
			if (temp2.exists() && inf != null) {
				parseDownloadPic(revFileInfo, 0, path, sPicName);
				return ret;
			}
			sPicName = sPicName + ".tmp";

			temp2 = new File(path, sPicName);
			if (temp2.exists()) {

				temp2.delete();
			}

			job.setDownLoadPath(path, sPicName);
		} else {
			job = new HttpTask(10000, inf, revFileInfo);
			job.setShowPercent(false);
			String path = ChatRecord
					.getAudioPath(firstNumber);
			String sPicName;

			sPicName = Common.getNameFromeUrl(sHttpUrl);

			File temp2 = new File(path, sPicName);
			if (temp2.exists() && inf != null) {
				parseDownloadPic(revFileInfo, 0, path, sPicName);
				return ret;
			}
			sPicName = sPicName + ".tmp";

			temp2 = new File(path, sPicName);
			if (temp2.exists()) {

				temp2.delete();
			}

			job.setDownLoadPath(path, sPicName);
		}
		// Small pictures ask the server for a bounded size, e.g. "?w/720/h/1280" for 720x1280, and
		// are sent without an offset. Other URLs get only spaces encoded and resume from posSize.
		if (small) {
			job.JobGet(sHttpUrl + "?w/"
					+ String.valueOf(MeChatApp.mInstance.MaxPicWidth) + "/h/"
					+ String.valueOf(MeChatApp.mInstance.MaxPicHeight));
		} else {
			job.JobGet(sHttpUrl.replace(" ", "%20"), posSize);
		}

		httpDeal.mitJob(job);

		return ret;
	}

	/**
	 * Accepts a name only if it resolves strictly below dir after canonicalising. For dir "/a/b",
	 * "../c" becomes "/a/c" and is rejected. The appended separator also rejects the sibling
	 * "/a/bc". Any IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Expects job.sName to end in ".tmp". The suffix is cut by length without checking, so
	 * "x.jpg.tmp" becomes "x.jpg". A len of -1 skips the size check. A shorter file is deleted as
	 * incomplete and false is returned.
	 */
	private boolean renameJob(HttpTask job, int len) {
		boolean bRet = false;

		File temp = new File(job.sDir, job.sName);
		if (temp.exists()) {
			if (len != -1 && temp.length() < len) {
				temp.delete();
			} else {
				File temp2;
				// strip the ".tmp" suffix
				int end = ".tmp".length();
				String sTemp = job.sName.substring(0,
						job.sName.length() - end);
				temp2 = new File(job.sDir, sTemp);

				// Any older copy under the final name is removed first, so the finished download
				// takes its place.
				if (temp2.exists()) {
					temp2.delete();
				}

				temp.renameTo(temp2);
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * Same as the other overload, but the final name is given instead of being derived by
	 * stripping ".tmp".
	 */
	private boolean renameJob(HttpTask job, String sTemp, int len) {
		boolean bRet = false;
		File temp = new File(job.sDir, job.sName);
		if (temp.exists()) {
			if (len != -1 && temp.length() < len) {
				temp.delete();
			} else {
				File temp2;

				temp2 = new File(job.sDir, sTemp);

				if (temp2.exists()) {
					temp2.delete();
				}

				temp.renameTo(temp2);
				bRet = true;
			}
		}

		return bRet;
	}

    /**
     * Fills stuser from a profile response and stores it. Returns true only when "userId" is
     * present and not -1. Returns false on null arguments, a missing id or any exception, and
     * stuser may already be partly updated when an exception ends it.
     */
    private boolean parsePersonInfo(String sData, FriendInfo stuser) {

        boolean bRet = false;
        if (stuser == null || sData == null) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(sData);
            int iId = Common.getJsonInt(jsonObject, "userId", -1);

            if (iId != -1) {

                stuser.setCustomerID(iId);
                stuser.setNickName(Common.getJsonString(jsonObject, "nickname"));
                stuser.setPhoneNumber(Common.getJsonString(jsonObject, "phone"));
                stuser.setIcon(Common.getJsonString(jsonObject, "avatar"));
                stuser.setBanner(Common.getJsonString(jsonObject, "banner"));
                stuser.setSignature(Common.getJsonString(jsonObject, "status"));

                stuser.setUpdateTime(MeChatApp.mInstance.getDateTime().getNow());

                // Created on demand so the extension setters below always have a target.
                if (stuser.friendExtensionInfo == null) {
                    stuser.friendExtensionInfo = new FriendExtensionInfo();
                }

                stuser.friendExtensionInfo.setCountryCode(Common.getJsonString(jsonObject, "ccode"));
                stuser.friendExtensionInfo.setBirthday(Common.getJsonString(jsonObject, "birthday"));
                stuser.friendExtensionInfo.setHide(Common.getJsonInt(jsonObject, "hideBirthYear", 0));
                stuser.friendExtensionInfo.setSex(Common.getJsonInt(jsonObject, "gender", 0));
                stuser.friendExtensionInfo.setRelationShip(Common.getJsonInt(jsonObject, "relationshop", 0));
                stuser.friendExtensionInfo.setAbout(Common.getJsonString(jsonObject, "aboutMe"));
                stuser.friendExtensionInfo.setCountry(Common.getJsonString(jsonObject, "country"));
                stuser.friendExtensionInfo.setCity(Common.getJsonString(jsonObject, "city"));
                stuser.friendExtensionInfo.setAge(Common.getJsonInt(jsonObject, "age", 0));
                // Cleared before refilling, so the gallery holds only the photos in this response.
                stuser.friendExtensionInfo.clearPhotoList();
                JSONArray jsonArray = Common.getJsonArray(jsonObject, "gallery");
                if (jsonArray != null) {
                    int iLen = jsonArray.length();
                    for (int ii = 0; ii < iLen; ii++) {
                        // Reuses jsonObject for each gallery entry, so the top-level fields cannot
                        // be read after this loop.
                        jsonObject = jsonArray.getJSONObject(ii);
                        FriendExtensionInfo.PhotoInfo photoInfo = new FriendExtensionInfo.PhotoInfo();
                        // Each photo carries its owner id, which is what deletePhotosById matches
                        // on.
                        photoInfo.iId = stuser.getCustomerID();
                        photoInfo.iPhotoId = Common.getJsonInt(jsonObject, "photoId", -1);
                        photoInfo.sUrl = Common.getJsonString(jsonObject, "url");
                        stuser.friendExtensionInfo.addToPhotoList(photoInfo);
                    }
                }
                // Exactly one store is written: the channel record when iChannelId > 0, otherwise
                // the own-user store (type 1) when the id matches user_2, otherwise the friend
                // store of type iDBType. Each path deletes the old photos before inserting, so
                // repeated parses do not pile up duplicates.
                if (stuser.iChannelId > 0) {
                    ChatRecord chatRecord = getChatRecord("channel_" + stuser.iChannelId, null, true);
                    chatRecord.deletePhotosById(stuser.getCustomerID());
                    chatRecord.replaceFriend(stuser);
                    chatRecord.replaceFriendExtensionInfo(iId, stuser.friendExtensionInfo);
                    chatRecord.insertPhotoList(stuser.friendExtensionInfo.getPhotoList());
                    // The record is closed only when this call opened it. One already open
                    // elsewhere stays open.
                    if (!chatRecord.bHaveOpened) {
                        chatRecord.Close();
                    }
                } else {
                    User user_2 = MeChatApp.mInstance.getUser_2();
                    if (user_2 != null && user_2.iId == stuser.getCustomerID()) {
                        MeChatApp.mInstance.deletePhotosById(user_2.iId, 1);

                        // user_2 takes the same extension object as stuser, not a copy.
                        user_2.friendExtensionInfo = stuser.friendExtensionInfo;
                        user_2.sNickname = stuser.getNickName();
                        user_2.sNumber = stuser.getPhoneNumber();
                        user_2.sIcon = stuser.getIcon();
                        user_2.sBanner = stuser.getBanner();
                        user_2.sSign = stuser.getSignature();
                        MeChatApp.mInstance.saveUser();
                        MeChatApp.mInstance.replaceExtensionInfo(iId, user_2.friendExtensionInfo, 1);
                        MeChatApp.mInstance.insertPhotoList(stuser.friendExtensionInfo.getPhotoList(), 1);
                    } else {
                        MeChatApp.mInstance.deletePhotosById(stuser.getCustomerID(), stuser.iDBType);
                        MeChatApp.mInstance.replaceFriendByType(stuser, stuser.iDBType);
                        MeChatApp.mInstance.replaceExtensionInfo(iId, stuser.friendExtensionInfo, stuser.iDBType);
                        MeChatApp.mInstance.insertPhotoList(stuser.friendExtensionInfo.getPhotoList(), stuser.iDBType);
                    }
                }
                bRet = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * Appends categories to lsCatas rather than replacing them. A malformed entry stops the loop,
     * and the entries parsed before it are kept.
     */
    public void parseGifAll(JSONArray jsonArray, CataBgMainAdpter.BgCataGather bgCataGather, int iAction) {

        if (bgCataGather.lsCatas == null) {
            bgCataGather.lsCatas = new ArrayList<CataBgMainAdpter.BgCata>();
        }
        int iLen = jsonArray.length();
        try {
            for (int ii = 0; ii < iLen; ii++) {
                JSONObject jsonObject = jsonArray.getJSONObject(ii);
                CataBgMainAdpter.BgCata bgCata = new CataBgMainAdpter.BgCata();
                bgCata.sName = jsonObject.getString("title");
                bgCata.iId = jsonObject.getInt("id");
                bgCata.sIconUrl = jsonObject.getString("icon");
                bgCata.iHits = jsonObject.getInt("hits");
                bgCata.bHits = false;
                bgCata.bCanUpdate = true;
                bgCataGather.lsCatas.add(bgCata);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Pages hold 12 entries, so a shorter page means there is nothing more to load. Example:
        // 12 entries give true and 7 give false. iLen is the array length, so entries that failed
        // to parse still count.
        if (iLen < 12) {
            bgCataGather.bCanUpdate = false;
        } else {
            bgCataGather.bCanUpdate = true;
        }

    }

    public void parseGifImage(JSONArray jsonArray, CataBgMainAdpter.BgCata bgCata, int iAction) {
        if (bgCata.lsBg == null) {
            bgCata.lsBg = new ArrayList<CataBgMainAdpter.BackgroundInfo>();
        }
        int iLen = jsonArray.length();
        try {
            for (int ii = 0; ii < iLen; ii++) {
                JSONObject jsonObject = jsonArray.getJSONObject(ii);
                CataBgMainAdpter.BackgroundInfo bgInfo = new CataBgMainAdpter.BackgroundInfo();
                bgInfo.sName = jsonObject.getString("title");
                bgInfo.iId = jsonObject.getInt("id");
                bgInfo.sUrl = jsonObject.getString("url");
                bgInfo.iHits = jsonObject.getInt("hits");
                bgInfo.sBigUrl = jsonObject.getString("burl");
                bgInfo.iDownload = jsonObject.getInt("download");
                bgInfo.bNew = jsonObject.getBoolean("isNew");
                // Entries without "category" get 0.
                if (jsonObject.has("category"))//maybe not exists
                    bgInfo.iCata = jsonObject.getLong("category");
                else
                    bgInfo.iCata = 0;
                bgInfo.bDownload = false;
                // The action is kept on each background so later requests can pick the matching
                // server.
                bgInfo.iAction = iAction;
                bgCata.lsBg.add(bgInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (iLen < 12) {
            bgCata.bCanUpdate = false;
        } else {
            bgCata.bCanUpdate = true;
        }

    }

    /**
     * Reports a hit count as job 10010. Both branches build the same query, for example id 5,
     * count 2, category 7 gives "/hits?id=5&cnt=2&category=7". Action 0 sends it to server link 1
     * and any other action to link 3.
     */
    public void downloadHits(int iId, final long iCataId, int iCount, int iAction) {

        HttpTask httpTask = new HttpTask(10010, infAvatar, null);
        httpTask.setShowPercent(true);
        String sPost = null;
        if (iAction == 0) {
            //10010
            sPost = "/hits" + "?id=" + String.valueOf(iId) + "&cnt=" + String.valueOf(iCount) + "&category=" + String.valueOf(iCataId);
            sPost = GetServerLink(1, sPost);
            httpTask.JobPost(sPost);
        } else {
            sPost = "/hits" + "?id=" + String.valueOf(iId) + "&cnt=" + String.valueOf(iCount) + "&category=" + String.valueOf(iCataId);
            sPost = GetServerLink(3, sPost);
            httpTask.JobPost(sPost);
        }
        httpDeal.mitJob(httpTask);
    }

    /**
     * Does nothing when the banner is already on disk. Otherwise it downloads into "<name>.tmp" in
     * the logo dir, while the existence check looks at the name without ".tmp".
     */
    public void downLoadBannerIcon(User user) {
        if (user == null) {
            return;
        }
        String fileName = Common.getNameFromeUrl(user.sBanner);
        if (fileName == null || fileName.length() < 1) {
            return;
        }
        fileName += "";
        String sFullName = User.getUserLogo(fileName);
        File file = new File(sFullName);
        if (file.exists() == false) {
            String sTmpFile = fileName + ".tmp";
            HttpTask job = new HttpTask(10011, infAvatar, user);
            job.setShowPercent(false);
            String sLink = user.sBanner;
            if (sLink != null) {
                job.JobPost(sLink);
                job.setDownLoadPath(User.getLogoDir(), sTmpFile);
                httpDeal.mitJob(job);
            }
        }
    }


    /*
    * 通知中的头像下载
    * */
    private ChatNotify chatNotify;


    public void downLoadBannerIcon(FriendInfo friendInfo) {
        downLoadBannerIcon(friendInfo, false);
    }

    /**
     * Notification path: the notification is shown whether or not the banner arrives. The banner
     * is saved under its final name, not ".tmp", because the callback's only success test is that
     * this file exists.
     */
    public void downLoadBannerIcon(final RecentInfo recentInfo, final ChatInfo chatInfo) {
        final FriendInfo friendInfo = recentInfo.friendInfo;
        if (friendInfo == null) {
            return;
        }
        String fileName = friendInfo.getBannerOnlyName();
        if (fileName == null || fileName.length() < 1) {
            return;
        }
        String sSaveDir = FriendInfo.getFriendIconDir();
        File file = new File(sSaveDir, fileName);
        if (file.exists()) {
            chatNotify.show(recentInfo, chatInfo);
        } else {
            HttpTask.DownLoadInterface infTmp = new HttpTask.DownLoadInterface() {
                @Override
                public void download_percent(int iPercent, Object inputParam, Object outParam) {

                }

                @Override
                public void download_finish(int iReason, Object oInputParam, Object oOutParam) {
                    HttpTask job = (HttpTask) oOutParam;
                    if (job.iType == 10011) {
                        FriendInfo stu = null;
                        if (oInputParam instanceof FriendInfo) {
                            stu = (FriendInfo) oInputParam;
                        }

                        File file = new File(FriendInfo.getFriendIconDir(), stu.getBannerOnlyName());

                        // retry the download up to three times before showing the notification
                        if (file.exists() || map.get(job.sLink) > 3) {

                            chatNotify.show(recentInfo, chatInfo);
                            map.put(job.sLink, 0);

                        } else {
                            downLoadBannerIcon(recentInfo, chatInfo);
                        }
                    }
                }
            };
            HttpTask job = new HttpTask(10011, infTmp, friendInfo);
            job.setShowPercent(false);
            String sLink = friendInfo.getBanner();

            if (sLink != null) {
                job.JobPost(sLink);


                // The count is raised before the job is queued, so the callback always sees this
                // attempt counted.
                if (map.get(sLink) != null) {
                    map.put(sLink, map.get(sLink) + 1);
                } else {
                    map.put(sLink, 1);
                }

                job.setDownLoadPath(sSaveDir, fileName);
                httpDeal.mitJob(job);
            }
        }
    }

    /**
     * With bMatch set, the banner goes to the match-friends dir instead of the friend icon dir.
     */
    public void downLoadBannerIcon(FriendInfo friendInfo, boolean bMatch) {
        if (friendInfo == null) {
            return;
        }
        String fileName = friendInfo.getBannerOnlyName();
        if (fileName == null || fileName.length() < 1) {
            return;
        }
        String sSaveDir = null;
        if (bMatch) {
            sSaveDir = MatchFriendInfo.fileDirString;
        } else {
            sSaveDir = FriendInfo.getFriendIconDir();
        }

        File file = new File(sSaveDir, fileName);
        if (file.exists() == false) {
            String sTmpFile = fileName + ".tmp";
            HttpTask job = new HttpTask(10011, infAvatar, friendInfo);
            job.setShowPercent(true);
            String sLink = friendInfo.getBanner();
            if (sLink != null) {
                job.JobPost(sLink);
                job.setDownLoadPath(sSaveDir, sTmpFile);
                httpDeal.mitJob(job);
            }
        }
    }

    public void downLoadUserIcon(User user) {
        if (user == null) {
            return;
        }
        String fileName = Common.getNameFromeUrl(user.sIcon);
        if (fileName == null || fileName.length() < 1) {
            return;
        }
        fileName += "";
        String sFullName = User.getUserLogo(fileName);
        File file = new File(sFullName);
        if (file.exists() == false) {
            String sTmpFile = fileName + ".tmp";
            HttpTask job = new HttpTask(10003, infAvatar, user);
            job.setShowPercent(false);
            String sLink = user.sIcon;
            if (sLink != null) {
                // Asks the server for a resized image, for example a 200 x 200 limit gives
                // "<link>?w/200/h/200".
                job.JobGet(sLink + "?w/" + String.valueOf(getMaxAvatarWidth(this)) + "/h/" + String.valueOf(getMaxAvatarHeight(this)));
                job.setDownLoadPath(User.getLogoDir(), sTmpFile);
                httpDeal.mitJob(job);
            }
        }
    }

    /**
     * friendInfo must be non-null, since it is dereferenced before any check. Nothing is queued
     * when the icon name, full path or link is empty.
     */
    public void downLoadAvatar(FriendInfo friendInfo) {
        String fileName = friendInfo.getIconOnlyName();
        if (fileName == null || fileName.length() < 1) {
            return;
        }
        String sFullName = FriendInfo.getFriendIcon(fileName);
        if (sFullName == null) {
            return;
        }
        File file = new File(sFullName);
        if (file.exists() == false) {
            String sTmpFile = fileName + ".tmp";
            HttpTask job = new HttpTask(10002, infAvatar, friendInfo);
            job.setShowPercent(false);
            String sLink = friendInfo.getIcon();
            if (sLink == null || sLink.length() < 1) {
                return;
            }
            job.JobGet(sLink + "?w/" + String.valueOf(getMaxAvatarWidth(this)) + "/h/" + String.valueOf(getMaxAvatarHeight(this)));
            job.setDownLoadPath(FriendInfo.getFriendIconDir(), sTmpFile);
            httpDeal.mitJob(job);
        }
    }

    /**
     * Wallpapers are always requested at 960 x 960 and saved as "<name>.tmp". The directory is
     * created first so the download has somewhere to write.
     */
    public void downloadWallPic(String url) {
        String name = Common.getNameFromeUrl(url);
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + GovernmentAcitivity.dir + "/.Government/Pic");

        if (dir.exists() == false) {
            dir.mkdirs();
        }


        String file = name + ".tmp";
        HttpTask job = new HttpTask(10081, infAvatar, url);
        job.setShowPercent(false);
        job.JobGet(url + "?w/" + String.valueOf(960) + "/h/" + String.valueOf(960));
        job.setDownLoadPath(dir.getPath(), file);
        httpDeal.mitJob(job);
    }

    /**
     * Needs either an id other than -1 or a phone number. An id > 0 queries by userid and any
     * other id queries by phone, so id 0 with a phone also goes by phone. Returns true only when
     * the job was queued.
     */
    public boolean downLoadPersonInfo(FriendInfo friendInfo) {
        if (friendInfo == null || (friendInfo.getCustomerID() == -1 && friendInfo.getPhoneNumber() == null)) {
            return false;
        }

        int iId = friendInfo.getCustomerID();

        HttpTask job = new HttpTask(10040, infAvatar, friendInfo);
        job.setShowPercent(false);

        String sPost = null;
        if (iId > 0) {
            sPost = GetServerLink(9, "?userid=" + iId);
        } else {
            sPost = GetServerLink(9, "?phone=" + friendInfo.getPhoneNumber());
        }

        if (bNetWorkOK == false) {
            // Reports the failure synchronously on the caller's thread, using the same callback a
            // finished job would use.
            infAvatar.download_finish(2, friendInfo, job);
            return false;
        } else {
            Common.LogEx("downLoadPersonInfo sUrl:" + sPost);
            job.JobPost(sPost);
            httpDeal.mitJob(job);
            return true;
        }

    }

    /**
     * Same request as downLoadPersonInfo but tagged 10051. An id <= 0 reports code 1 through the
     * callback.
     */
    public boolean downLoadPersonInfoLifestyle(FriendInfo friendInfo) {
        if (friendInfo == null || (friendInfo.getCustomerID() == -1 && friendInfo.getPhoneNumber() == null)) {
            return false;
        }
        int iId = friendInfo.getCustomerID();

        HttpTask httpTask = new HttpTask(10051,infAvatar,friendInfo);
        httpTask.setShowPercent(false);
        String returnLink =null;
        if (iId>0){
            returnLink = GetServerLink(9,"?userid=" + iId);
        }else infAvatar.download_finish(1,friendInfo,httpTask);

        if (bNetWorkOK  == false){
            infAvatar.download_finish(2,friendInfo,httpTask);
            return false;
        }else{
            Common.LogEx("downLoadPersonInfo sUrl:" + returnLink);
            httpTask.JobPost(returnLink);
            httpDeal.mitJob(httpTask);
            return true;
        }

    }

    /**
     * Sends the profile edit as a multipart post to server link 11. Returns true as soon as the
     * post is submitted, and the outcome arrives in the callback below.
     */
    public boolean postUpdateUserinfo(EditInfoActivity.UserInfoUpdate infoUpdate){
        HashMap<String,String> map = new HashMap<>();
        String returnString = null;
        if (infoUpdate==null)
            return false;
        returnString = GetServerLink(11,null);
        HttpMultipartPost mHttpMultipartPost = new HttpMultipartPost(returnString,infoUpdate,null,infoUpdate.getFormBodyParts());
        mHttpMultipartPost.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
            @Override
            public void msg(int type, String msg, Object useObject) {
                String code = null;
                // 1 means failure and stays so when msg is null or the JSON cannot be parsed. Only
                // "code" == 1 turns it into 0, the success value.
                int aRow = 1;
                MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
                int blockType = MeChatApp.mInstance.getOnUiSocketPage();
                if (msg!=null){
                    Common.LogEx("current thread" + Thread.currentThread().getName());
                    Common.LogEx("setCallBackMsg"+msg);
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        if (jsonObject.getInt("code") == 1)
                            aRow = 0;
                        code = jsonObject.getString("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Local fields are changed only after the server accepts the edit, and then
                    // they are saved.
                    if (aRow==0&&(null!=useObject)&&useObject instanceof EditInfoActivity.UserInfoUpdate){
                        EditInfoActivity.UserInfoUpdate update = (EditInfoActivity.UserInfoUpdate)useObject;
                        User user = MeChatApp.mInstance.getUser_2();
                        user.sNickname = update.sNickname;
                        user.sSign = update.sStatus;
                        if ( user.friendExtensionInfo!=null){
                            user.friendExtensionInfo.setAbout(update.sAboutMe);
                            user. friendExtensionInfo.setBirthday(update.sDob);
                            user.friendExtensionInfo.setHide(update.iHide);
                            user. friendExtensionInfo.setSex(update.iRelationship);
                            user.friendExtensionInfo.setRelationShip(update.iRelationship);
                        }
                        MeChatApp.mInstance.saveUser(user);
                        downLoadPersonInfo(PersonInfoActivity.getFriendFromUser(null));
                    }
                }
                // The tip is shown only while the UI reports page 71 and a listener is registered.
                // Otherwise the result is not shown anywhere.
                if (onUiSocketListen!=null&&blockType==71){
                    onUiSocketListen.showMessageTip(10045,aRow,code);
                }
            }
        });
        executeOnExecutor(mHttpMultipartPost);
        return true;
    }

	/**
	 * Sends one SMS off the calling thread.
	 */
	public static class SendSmsThread extends Thread {
		private String sNumber;
		private String sText;
		private Context context;

		public SendSmsThread(Context cxt, String send_number, String send_text) {
			this.sNumber = send_number;
			this.sText = send_text;
			this.context = cxt;
		}

		@Override
		public void run() {
			MechatService.SendChatSms(context, sNumber, sText);
			// The context is dropped once the send returns.
			context = null;
		}
	}

	/**
	 * Returns true once the request is queued, not when the server accepts it. Returns false if
	 * data, the user or the group id is missing.
	 */
	public boolean postUpdateGroupName(ModifyPersonActivity.UpdateGroupName data) {
		boolean bRet = false;
		HashMap<String, Object> hmRet = new HashMap<String, Object>();
		do {
			if(data==null || data.groupInfo==null || data.sName==null){
				break;
			}
			User user = MeChatApp.mInstance.getUser_2();
			if(user==null){
				break;
			}
			String sGroupId = data.groupInfo.getPhoneNumber();
			if(sGroupId==null){
				break;
			}
			// Group ids may carry a "grp_" prefix, and it is stripped before sending. For example,
			// "grp_42" is sent as "42".
			if(sGroupId.startsWith("grp_")){
				sGroupId = sGroupId.substring("grp_".length());
			}
			FormBodyPart[] arrFormPair = new FormBodyPart[3];
			try {
				arrFormPair[0] = new FormBodyPart("groupid", new StringBody(sGroupId));
				arrFormPair[1] = new FormBodyPart("userid", new StringBody(String.valueOf(user.iId)));
				arrFormPair[2] = new FormBodyPart("title", new StringBody(Uri.encode(data.sName)));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String sUrl = GetServerLink(15,null);
			HttpMultipartPost task = new HttpMultipartPost(sUrl, data, null,
					arrFormPair);
			task.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
				@Override
				public void msg(int returnCode, String jsonString, Object useObject) {
					int iCode = 1;
					String sErrDesc = null;
					MeChatApp.OnUiSocketListen check = MeChatApp.mInstance
							.getOnUiSocketListen();
					int iPage = MeChatApp.mInstance.getOnUiSocketPage();
					if (jsonString != null) {
						Common.LogEx("current thread" + Thread.currentThread().getName());
						Common.LogEx("setCallBackMsg" + jsonString);
						try {
							JSONObject jsonParent = new JSONObject(jsonString);
							iCode = jsonParent.getInt("code");
							// The server reports success as code 1. It is flipped here so 0 means
							// success and 1 means failure, the convention showMessageTip receives.
							// If parsing fails, iCode keeps its default of 1.
							iCode = (iCode==1 ? 0 : 1);
							sErrDesc = jsonParent.getString("status");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The local group name changes only after the server reports success.
						if(iCode==0 && useObject!=null && useObject instanceof ModifyPersonActivity.UpdateGroupName){
							ModifyPersonActivity.UpdateGroupName data = (ModifyPersonActivity.UpdateGroupName) useObject;
							data.groupInfo.setNickName(data.sName);
							data.groupInfo.setName(data.sName);
						}
					}
					// The result tip is only shown when page 30 is the active listener page.
					if (check != null && iPage == 30) {
						check.showMessageTip(10046, iCode, sErrDesc);
					}
				}
			});
			this.executeOnExecutor(task);
			bRet = true;
		} while (false);
		return bRet;
	}
	
	/**
	 * Always returns true. The outcome reaches the UI only through tip 10076 on pages 103 or 107.
	 */
	public boolean postComment(int msgid, String context) {
		Integer iMsgId = msgid;
		String sContext = context;
		FormBodyPart[] arrFormPair = new FormBodyPart[3];
		try {
			arrFormPair[0] = new FormBodyPart("msgid", new StringBody(
					String.valueOf(iMsgId)));
			arrFormPair[1] = new FormBodyPart("uid", new StringBody(
					String.valueOf(MeChatApp.mInstance.getUser_2().iId)));
			arrFormPair[2] = new FormBodyPart("text", new StringBody(
					Uri.encode(sContext)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String sUrl = GetServerLinkImes(110, "/imes/comment/post");
		// The message id travels as the callback's useObject.
		HttpMultipartPost task = new HttpMultipartPost(sUrl, Integer.valueOf(iMsgId), null,
				arrFormPair);
		task.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
			@Override
			public void msg(int returnCode, String jsonString, Object useObject) {

				int iCode = 1;
				String sErrDesc = null;
				MeChatApp.OnUiSocketListen check = MeChatApp.mInstance
						.getOnUiSocketListen();
				int iPage = MeChatApp.mInstance.getOnUiSocketPage();
				if (jsonString != null) {
					try {
						JSONObject jsonParent = new JSONObject(jsonString);
						iCode = jsonParent.getInt("code");
						iCode = (iCode==1 ? 0 : 1);
						sErrDesc = jsonParent.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (check != null
						&& (iPage == 103
						|| iPage == 107)) {
						check.showMessageTip(10076, iCode,
						sErrDesc);
				}
			}
		});
		this.executeOnExecutor(task);
return true;
	}

	public boolean downLoadReport(FriendInfo data) {
		boolean bRet = false;
		do {
			if (data == null) {
				break;
			}
			int id = data.getCustomerID();
			// A customer id of -1 means no request is made. A missing phone number is sent as an
			// empty value.
			if(id==-1){
				break;
			}
			String num = data.getPhoneNumber();
			if(num==null){
				num = "";
			}
			String param = "?userid=" + id + "&phone=" + num;
			HttpTask job = new HttpTask(10041, infAvatar, id);
			job.setShowPercent(false);
			String sURl = GetServerLink(10,param);
			job.JobPost(sURl);
			httpDeal.mitJob(job);
			bRet = true;
		} while (false);
		return bRet;
	}

	public void downLoadPersonPhotos(PersonInfoActivity.PhotoDownloadInfo data) {
			// An empty or missing URL still marks the photo finished, so callers waiting on
			// bFinish don't hang.
			if (data == null || data.photoInfo == null || data.photoInfo.sUrl == null
					|| data.photoInfo.sUrl.length()<1){
				if (data != null && data.photoInfo != null) {
					data.photoInfo.bFinish = true;
				}
				return;
			}
			String sPicKey = Common.getNameFromeUrl(data.photoInfo.sUrl);
			File file = new File(data.sPath, sPicKey);
			// A file already present under the URL-derived name counts as downloaded.
			if (file.exists()) {
				data.photoInfo.bFinish = true;
				return;
			}
			// Download to a temporary file name first
			String sTempName = sPicKey + ".tmp";
			HttpTask job = new HttpTask(10039, infAvatar, data);
			job.setShowPercent(false);
			job.JobPost(data.photoInfo.sUrl);
			Common.LogEx("downLoadPersonPhotos sURl:" + data.photoInfo.sUrl);
			job.setDownLoadPath(data.sPath, sTempName);
			httpDeal.mitJob(job);
	}
	
	public void downloadChatBigBg(CataBgMainAdpter.BackgroundInfo backgroundInfo, String sUrl,
			String path) {
		HttpTask task = null;
		// iAction 0 and any other value choose different task codes and different storage
		// directories.
		if(backgroundInfo.iAction == 0){
			task = new HttpTask(
					10006, infAvatar,
					backgroundInfo);
		}else{
			task = new HttpTask(
					10018, infAvatar,
					backgroundInfo);
		}
		task.setShowPercent(true);
		task.JobPost(sUrl);
		// The download goes to "<path>.tmp" in the big-background directory for this action.
		path = path + ".tmp";
		task.setDownLoadPath(CataBgMainAdpter.ChatBg.getChatBgBigDir(backgroundInfo.iAction), path);
		httpDeal.mitJob(task);
	}

	public void downloadChatSmallBg(String url, String sFileTemp, int iAction) {
		HttpTask task = null;
		if(iAction == 0){
			task = new HttpTask(
					10005, infAvatar, null);
		}else{
			task = new HttpTask(
					10017, infAvatar, null);
		}
		task.setShowPercent(false);
		task.JobPost(url);
		String sTempName = sFileTemp + ".tmp";
		task.setDownLoadPath(CataBgMainAdpter.ChatBg.getChatBgSmallDir(iAction), sTempName);
		httpDeal.mitJob(task);
	}

	public void downLoadChatSmallBgList(CataBgMainAdpter.ChatBg chatbg, int iAction) {
		HttpTask task = null;
		String sLan = MeChatApp.mInstance.getCurrentLanguage();
		String sURl = "";
		if(iAction == 0){
			// This list is always fetched from the start, at position 0.
			sURl = GetServerLink(2,"?startpos=" + 0 + "&lang=" + sLan);
			task = new HttpTask(
					10004, infAvatar, chatbg);
		}else{
			sURl = GetServerLink(4,"?startpos=" + 0 + "&lang=" + sLan);
			task = new HttpTask(
					10016, infAvatar, chatbg);
		}
		task.setShowPercent(false);
		task.JobPost(sURl);
		httpDeal.mitJob(task);
	}
	
	public void downLoadCataList(CataBgMainAdpter.BgCataGather bgCataList, int iAction) {
		HttpTask task = null;
		String sLan = MeChatApp.mInstance.getCurrentLanguage();
		if (bgCataList != null && bgCataList.lsCatas != null
				&& bgCataList.bCanUpdate && bgCataList.lsCatas.size() >= 1) {
			// Paging continues from the number already loaded. With 20 categories held, the
			// request asks for startpos=20. Nothing is requested unless at least one category
			// exists and bCanUpdate is set.
			int iStartCountPos = bgCataList.lsCatas.size();
			String sURl = "";
			if(iAction == 0){
				sURl = GetServerLink(2,"/all?startpos=" + iStartCountPos + "&lang=" + sLan);
				task = new HttpTask(
						10021, infAvatar,
						bgCataList);
			}else{
				sURl = GetServerLink(4,"all?startpos=" + iStartCountPos + "&lang=" + sLan);
				task = new HttpTask(
						10022, infAvatar,
						bgCataList);
			}
			task.setShowPercent(false);
			task.JobPost(sURl);
			httpDeal.mitJob(task);
		}
	}

	public void downLoadChatSmallBgList(CataBgMainAdpter.BgCata bgCata, int iAction) {
		int iStartCountPos = 0;
		if(bgCata.lsBg!=null){
			iStartCountPos = bgCata.lsBg.size();
		}
		HttpTask task = null;
		String sLan = MeChatApp.mInstance.getCurrentLanguage();
		String sURl = "";
		if(iAction == 0){
			// Id -1 maps to the "top" list and -2 to the "new" list. Any other id is used as a
			// path, e.g. id 7 with 10 loaded gives "/7?startpos=10&lang=...".
			switch (bgCata.iId) {
			case -1:
				sURl = "/top?startpos=" + iStartCountPos + "&lang=" + sLan;
				break;
			case -2:
				sURl = "/new?startpos=" + iStartCountPos + "&lang=" + sLan;
				break;
			default:
				sURl = "/" + bgCata.iId + "?startpos=" + iStartCountPos + "&lang=" + sLan;
				break;
			}
			sURl = GetServerLink(2, sURl);
			task = new HttpTask(
					10019, infAvatar, bgCata);
		}else{
			switch (bgCata.iId) {
			case -1:
				sURl = "/top?startpos=" + iStartCountPos + "&lang=" + sLan;
				break;
			case -2:
				sURl = "/new?startpos=" + iStartCountPos + "&lang=" + sLan;
				break;
			default:
				sURl = "/" + bgCata.iId + "?startpos=" + iStartCountPos + "&lang=" + sLan;
				break;
			}
			sURl = GetServerLink(4, sURl);
			task = new HttpTask(
					10020, infAvatar, bgCata);
		}
		task.setShowPercent(false);
		task.JobPost(sURl);
		httpDeal.mitJob(task);
	}
	
	public void AddChatToSmsQueue(ChatInfo info) {
		// Without a usable SIM, mark this and all queued messages as failed
		if(!Common.CheckSimState(this)){
			// The new message is failed first, then every queued one, and the queue is emptied.
			DealSmsSend(info, false);
			if (lsSmsQueue != null) {
				int iCount = lsSmsQueue.size();
				if (iCount >= 1) {
					for (int i = 0; i < iCount; i++) {
						info = lsSmsQueue.get(i);
						DealSmsSend(info, false);
					}
					lsSmsQueue.clear();
				}
			}
			return ;
		}
		do {
			if (info != null) {
				lsSmsQueue.add(info);
				int iCount = lsSmsQueue.size();
				// The queue held nothing before this add, so no send is in progress and one is
				// started here. Later entries only wait in the queue, and only the head of the
				// queue ever starts a thread.
				if (iCount <= 1) {
					String sTips = getText(R.string.STR_SMS_ADD_TIPS)
							.toString();
					String sText = "";
					if (info.iType == 1) {
						sText = getText(R.string.STR_PIC) + " " +  info.sSorturl + sTips;
					} else if (info.iType == 2) {
						sText = getText(R.string.STR_AUDIO) + " " + info.sSorturl + sTips;
					}else if(info.iType == 11){
						sText = info.sContent;
					} else if (info.iType == 8) {
						sText = getText(R.string.STR_STICKER_MSG) + " "
								+ info.sHttpUrl + sTips; 
					} else {
						sText = info.sContent + sTips;
					}
					SendSmsThread smsThread = new SendSmsThread(this,
							info.sRevNumber, sText);
					smsThread.start();
				}
			}
		} while (false);
	}

	public void DealSmsSend(ChatInfo bean, boolean bResult) {
		// SendMsgInfo entries are left untouched. They get no state change and no record update.
		if(bean instanceof SendMsgInfo){
			return ;
		}
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		MeChatApp.OnUiSocketListen check = MeChatApp.mInstance.getOnUiSocketListen();
		// Send state 4 marks success and 3 marks failure.
		if (bResult) {
			bean.iSendState = 4;
		} else {
			bean.iSendState = 3;
		}
		User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser != null) {
			FriendInfo friendInfo = MeChatApp.mInstance.getCurrFriend();
			ChatRecord chatRecord = MeChatApp.mInstance.getChatRecord();
			// If the recipient is the friend whose chat is open, the shared record is updated and
			// page 3 is refreshed. Otherwise a record for this pair is opened just for the update
			// and then closed.
			if (chatRecord != null && friendInfo != null
					&& bean.sRevNumber.equals(friendInfo.getPhoneNumber())) {
				chatRecord.UpdateSendState(bean.iSendState, bean.iId, true,
						bean.sRevNumber);
				if (check != null && iPage == 3) {
					check.sendCallback(0, null);
				}
			} else {
				chatRecord = new ChatRecord(stUser.sNumber, bean.sRevNumber);
				chatRecord.UpdateSendState(bean.iSendState, bean.iId, false,
						bean.sRevNumber);
				chatRecord.Close();
			}
		}
	}

	private void parseError(JSONObject jsonParent) {
		MeChatApp.OnUiSocketListen check = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		try {
			JSONObject jsonObject = jsonParent.getJSONObject("error");
			int nErrResult = jsonObject.getInt("result");
			// Result 12 removes the stored user and runs errCheckRunnable 100 ms later. Result 99
			// only has an effect while page 2 is showing.
			if (nErrResult == 12) {
				MeChatApp.mInstance.DeleteUser();
				handler.postDelayed(errCheckRunnable, 100);
			} else if (nErrResult == 99 && iPage == 2) {
				regeditMessageInfo = null;
				if (check != null && iPage == 2) {
					check.sendCallback(1, null);
				}
			}
		} catch (JSONException e) {

		}
	}

	private void parseConfig(JSONObject jsonParent){
		JSONObject jsonObject = null;
		try {
			jsonObject = jsonParent.getJSONObject("config");
			do{
				if(!jsonObject.has("heartbeat_interval")){
					break;
				}
				long lNewHeartBeatTime = jsonObject.getLong("heartbeat_interval");
				// Intervals of 2000 ms or less are ignored, and the previous value stays. The
				// field is static, so a value such as 30000 applies to every later heartbeat in
				// the process.
				if(lNewHeartBeatTime>2000){
					defaultSendHeartTime = lNewHeartBeatTime;
				}
			}while(false);
			do{
				if(!jsonObject.has("serverhost")){
					break;
				}
				JSONObject jsonServer = jsonObject.getJSONObject("serverhost");
				ServerConfig serverConfig = parseServerConfig(jsonServer);
				if(serverConfig==null){
					break;
				}
				ServerConfig scCurr = MeChatApp.mInstance.getServerInfo();
				// Reconnect when the IM server changes
				if(!scCurr.sImServer.equalsIgnoreCase(serverConfig.sImServer)){
					// The flag is set before close() so it is already true when the socket reports
					// the close as a server change.
					isCloseForChangeServer = true;
					webSocketClient.close();
				}
				// The new server set replaces the current one even when the IM host is unchanged.
				MeChatApp.mInstance.replaceServer(serverConfig);
			}while(false);
		} catch (JSONException e) {
		} 

	}
	
	private void parseTips(JSONObject jsonParent){
		MeChatApp.OnUiSocketListen check = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		try {
			JSONArray jsonArray = jsonParent.getJSONArray("tips");
			JSONObject jsonObject = null;
			for(int iPos=0;iPos<jsonArray.length();iPos++){
				jsonObject = jsonArray.getJSONObject(iPos);
				if(!jsonObject.has("type")){
					continue;
				}
				String sType = jsonObject.getString("type");
				if(sType==null){
					continue;
				}else if(sType.equalsIgnoreCase("event")){
					int iEventCount = jsonObject.getInt("badge");
					MeChatApp.mInstance.setMusicEventCount(iEventCount);
					boolean bUnread = true;
					// A badge of 0 stores the record as read. It also suppresses the notification
					// below, because iUnread stays 0.
					if( iEventCount == 0){
						bUnread = false;
					}
					RecentInfo recentInfo = new RecentInfo();
					DateTime dTime = MeChatApp.mInstance.getDateTime();
					dTime.getNow();
					recentInfo.iDate = 0;
					if(jsonObject.has("title")){
						recentInfo.sContent = jsonObject.getString("title");
					}else{  
						recentInfo.sContent = null;
					}
					if(jsonObject.has("time")){
						String sTime = jsonObject.getString("time");
						DateTime dateTime = new DateTime();
						recentInfo.iDate = dateTime.DateTimeEventParseUtc(sTime);
					}else{
						// With no "time" field the date stays 0.
						recentInfo.iDate = 0;
					}
					recentInfo.iUnread = iEventCount;
					recentInfo.sNumber = MeChatApp.mInstance.getEventNumer();
					// The record returned here, not the one built above, decides the display name
					// and whether a notification is shown.
					recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, bUnread, false, 0);
					if(recentInfo.friendInfo!=null){
						recentInfo.friendInfo.setName(MeChatApp.mInstance.getEventName());
					}
					if(recentInfo.iUnread>0){
						ChatInfo chatInfo = new ChatInfo();
						chatInfo.iType = 10000;
						chatInfo.sContent = recentInfo.sContent;
						chatNotify.show(recentInfo, chatInfo);
					}
					if (check != null && iPage == 4) {
						check.showMessageTip(3, null);
					}

				}else if(sType.equalsIgnoreCase("books")){
					int iEventCount = jsonObject.getInt("badge");
					MeChatApp.mInstance.setMusicEventCount(iEventCount);
					boolean bUnread = true;
					if( iEventCount == 0){
						bUnread = false;
					}
					RecentInfo recentInfo = new RecentInfo();
					DateTime dTime = MeChatApp.mInstance.getDateTime();
					dTime.getNow();
					recentInfo.iDate = 0;
					if(jsonObject.has("title")){
						recentInfo.sContent = jsonObject.getString("title");
					}else{  
						recentInfo.sContent = null;
					}
					if(jsonObject.has("time")){
						String sTime = jsonObject.getString("time");
						DateTime dateTime = new DateTime();
						recentInfo.iDate = dateTime.DateTimeEventParseUtc(sTime);
					}else{
						recentInfo.iDate = 0;
					}
					recentInfo.iUnread = iEventCount;
					recentInfo.sNumber = MeChatApp.mInstance.getTipsNumer();
					recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, bUnread, false, 0);
					if(recentInfo.friendInfo!=null){
						recentInfo.friendInfo.setName(MeChatApp.mInstance.getTipsName());
					}
					if(recentInfo.iUnread>0){
						ChatInfo chatInfo = new ChatInfo();
						chatInfo.iType = 10000;
						chatInfo.sContent = recentInfo.sContent;
						chatNotify.show(recentInfo, chatInfo);
					}
					if (check != null && iPage == 4) {
						check.showMessageTip(3, null);
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Tip 26 is shown on page 4 after every call, even when "tips" is missing or parsing
		// stopped partway.
		if (check != null && iPage == 4) {
			check.showMessageTip(26, null);
		}
	}
	
	private void parseRegedit(JSONObject jsonParent){
		MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		JSONObject json  = null;
		int iResult = 1;
		int iId = -1;
		String sAvatar = null;
		String sBannber = null;
		String sStatus  = null;
		String sNewToken = null;
		String sNickName = null;
		try {
				// Any parse error aborts before the user is touched, so success needs an explicit
				// result of 1.
				json     = jsonParent.getJSONObject("register");
				iResult  = json.getInt("result");
				if(json.has("param")){
					JSONObject jsonChild  = json.getJSONObject("param");
					if(jsonChild.has("id"))iId     			= jsonChild.getInt("id");
					if(jsonChild.has("avatar"))sAvatar    	= jsonChild.getString("avatar");
					if(jsonChild.has("home_banner"))sBannber 		= jsonChild.getString("home_banner");
					if(jsonChild.has("signature"))sStatus	    = jsonChild.getString("signature");
					if(jsonChild.has("token"))sNewToken 	= jsonChild.getString("token");
					if(jsonChild.has("name"))sNickName 	= jsonChild.getString("name");
				}
		} catch (JSONException e) {
			if(onUiSocketListen != null && iPage == 2){
				onUiSocketListen.sendCallback(1,null);
			}
			e.printStackTrace();
			return;
		} 
		
		if(iResult == 1){
			// Requires the pending registration message. Its user gets only the fields the server
			// returned.
			User stUser = (User) regeditMessageInfo.inObject;
			stUser.iState = 1;
			stUser.bLogin = true;
			stUser.iFirendUpdateTime = 0;
			stUser.iId  = iId;
			if(sStatus != null)stUser.sSign = sStatus;
			if(sBannber != null)stUser.sBanner = sBannber;
			if(sAvatar != null)stUser.sIcon    = sAvatar;
			if(sNewToken != null)stUser.setToken(sNewToken);
			if(sNickName != null)stUser.sNickname = sNickName;

			MeChatApp.mInstance.saveUser(stUser);
			// Drops any queued message 9 once registration has succeeded.
			handler.removeMessages(9);
			MeChatApp.mInstance.OpenUserDB();
			startLaunch(2);
			requestBlockList();
			requestMyChannel(iId,stUser.sNumber,0);
			requestMyFollow(iId,0);
			createSinch();
		}else{
			if(onUiSocketListen != null && iPage == 2){
				onUiSocketListen.sendCallback(1,null);
			}
			// On failure the pending registration is dropped, so a later reply for it cannot be
			// applied.
			this.regeditMessageInfo = null;
			endSinch();
		}
	}

	/**
	 * Stopping goes through a broadcast, while creating starts SinchService directly.
	 */
	private void endSinch(){
		Intent intent = new Intent();
		intent.setAction("com.cours360.talk.sinch.end");
		sendBroadcast(intent);
	}

	private void createSinch(){
		Intent intent = new Intent(this, SinchService.class);
		intent.setAction("com.cours360.talk.sinch.create");
		startService(intent);
	}
	
	private void parseLogin(JSONObject jsonParent){
		MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		JSONObject json  = null;
		int iResult = 2;
		boolean bLaunch = false;
		boolean isTokenError = false;
		try {
				json     = jsonParent.getJSONObject("login");
				iResult  = json.getInt("result");
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
			// Requires a pending login message. A missing or malformed result stays 2 and takes
			// the retry path below.
			User stUser = (User) loginMessageInfo.inObject;
			if(iResult == 1){
				
				try {
					User userSrc = MeChatApp.mInstance.getUser_2();
						json  = json.getJSONObject("param");
						String sName				= json.getString("name");
						stUser.sNickname			= sName;
						if(json.has("id"))stUser.iId				= json.getInt("id");
						stUser.sSign				= json.getString("signature");
						if(json.has("avatar"))stUser.sIcon				= json.getString("avatar");
						else stUser.sIcon="";
						if(json.has("home_banner")){
							stUser.sBanner			= json.getString("home_banner");
						}
						// The server may send the literal text "null", which is stored as an empty
						// banner.
						if(stUser.sBanner == null || stUser.sBanner.equalsIgnoreCase("null")){
							stUser.sBanner = "";
						}
						
						stUser.iState 				= 1;
						stUser.bLogin 				= true;
						MeChatApp.mInstance.saveUser(stUser);
						// Drops any queued message 8 so it does not fire after this successful
						// login.
						handler.removeMessages(8);
						MeChatApp.mInstance.OpenUserDB();
						if(userSrc != null && bLaunch==true){
							SynFriendFromServer(false);
							addCacheToQueue();
							startHttpToQueue();
							downLoadUserIcon(stUser);
						}else{
							// Setting bLaunch keeps the failure handling below from running for
							// this reply.
							bLaunch = true;
							loginMessageInfo.outObject = iResult;
							startLaunch(1);
						}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed param block is treated as failure result 2, which leads to the
					// one-minute retry.
					bLaunch = false;
					iResult = 2;
				}
				createSinch();
			}else if(iResult == 12){
				isTokenError = true;
			}
			
			// Result 12 deletes the user and runs errCheckRunnable after 100 ms. Result 8 deletes
			// the user and reopens registration.
			if(bLaunch == false || isTokenError){
				loginMessageInfo.outObject = iResult;
				if(isTokenError == false && onUiSocketListen != null && iPage == 1){
					onUiSocketListen.sendCallback(0, loginMessageInfo);
					loginMessageInfo = null;
				}else if(isTokenError){
					MeChatApp.mInstance.DeleteUser();
					handler.postDelayed(errCheckRunnable, 100);
					endSinch();
				}else if(iResult == 8){
					MeChatApp.mInstance.showToast(R.string.STR_AUTO_LOGIN_FAIL);
					MeChatApp.mInstance.DeleteUser();
					Intent intent = new Intent(this, RegeditActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					endSinch();
				}else if(iResult != 1){
					// retry the login in one minute
					loginMessageInfo.bSend = false;
					// Removing first keeps at most one retry pending.
					handler.removeMessages(8);
					handler.sendEmptyMessageDelayed(8,1000 * 60);
					endSinch();
				}
			}
	}
	
	private void parsePassword(JSONObject jsonParent){

		MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		JSONObject json  = null;
		int iResult = 2;
		try {
				json     = jsonParent.getJSONObject("changepwd");
				iResult  = json.getInt("result");
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		// The queued message of type 11 is preferred. Without it, passwordMessageInfo is used, and
		// with neither the reply is ignored with no UI callback.
		int iIndex = findeMessageByTypeEx(11);
		
		MessageInfo messageInfo = null;
		
		if(iIndex == -1){
			if(passwordMessageInfo != null)messageInfo = passwordMessageInfo;
			else return;
		}else{
			messageInfo = lsSendingQueue.get(iIndex);
			// Removed from the queue so it is not sent again.
			lsSendingQueue.remove(iIndex);
		}
		
			if(iResult == 1){
				User stUser = (User)messageInfo.inObject;
				if(stUser != null)MeChatApp.mInstance.UpdateUser(stUser);
				User stSrc = MeChatApp.mInstance.getUser_2();
				// Keeps the in-memory user's password in step with the updated record.
				if(stSrc != null)stSrc.sPassword = stUser.sPassword;
			}
			
			// Pages 5 and 6 receive 0 on success and 1 on any other result.
			if(onUiSocketListen != null && (iPage == 5 || iPage == 6)){
				if(iResult == 1)onUiSocketListen.sendCallback(0,null);
				else onUiSocketListen.sendCallback(1, null);
			}
	}
	
	
	private void parseSendCallback(JSONObject jsonParent)  {
		
		MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		JSONObject json  = null;
		int iState       = 0;
		int iMessageId   = 0;
		ChatRecord chatRecord = null;
		boolean bHaveOpen = false;
		try {
				json          = jsonParent.getJSONObject("send");
				iState       = json.getInt("result");
				iMessageId    = json.getInt("id");
				 String sSender = json.getString("sender");
				 String sReceiver = json.getString("receiver");
				 String sDateTime = Common.getJsonString(json, "datetime");

				 long iDateTime = 0l;
				 DateTime dtTime = MeChatApp.mInstance.getDateTime();
				 if(sDateTime != null){
					 try {
						 iDateTime = dtTime.DateTimeEventParseUtc(sDateTime);
					} catch (ParseException e) {
						e.printStackTrace();
						iDateTime = 0;
					}
				 }
				 // A missing or unparsable server time falls back to the local current time.
				 if(iDateTime == 0){iDateTime = dtTime.getNow();}
				 
				String sParam = Common.getJsonString(json, "client_parameter");
				boolean isBroadcast = false;
				if(!TextUtils.isEmpty(sParam) && BroadcastListAdpter.BroadcastInfo.isBroadcast(sParam)){
					isBroadcast = true;
				}
				
				int iType = -1;
				if(json.has("type")){
					iType = json.getInt("type");
				}
				String[] receiver = sReceiver.split(",");
				int iCount = receiver.length;
				// a broadcast gets one more pass for the broadcast list itself
				if(isBroadcast)iCount += 1;
				// Receivers arrive comma-separated, so "a,b" gives two passes, or three when the
				// message is a broadcast.
				for(int i = 0; i < iCount; i++){
					boolean bTmp = isBroadcast;
					String sReceiverEx = sReceiver;
					// The extra pass targets the list named in client_parameter. It is updated by
					// plain message id, not as a broadcast, and only when the send succeeded.
					if(i == receiver.length){
						sReceiverEx = sParam;
						bTmp = false;
						if(iState != 1){
							continue;
						}
					}else{
						sReceiverEx = receiver[i];
					}
					
					bHaveOpen = false;
					// The pending send is cleared before the type check. For types 31 to 34 the
					// method then ends on the first receiver, and no chat record is touched.
					ChatSocketMsgInfo.deleteSend(iMessageId, sReceiverEx);
					if(iType==31 || iType==32 || iType==33 || iType==34){
						return;
					}
					
					boolean isChannel = MeChatApp.mInstance.isEpuNumber(sSender);
					chatRecord = getChatRecord(sSender,sReceiverEx,isChannel);
					// An already open record is updated in memory and the page 3 listener is told.
					// Otherwise the record is opened only for this update and closed right after.
					bHaveOpen = chatRecord.bHaveOpened;
					if(iState == 1){
						if(!bTmp){
							if(!bHaveOpen)chatRecord.UpdateSendState(1,iMessageId,false,sReceiverEx,iDateTime);
							else{
								chatRecord.UpdateSendState(1, iMessageId,true,sReceiverEx,iDateTime);
								if(onUiSocketListen != null && iPage == 3)onUiSocketListen.sendCallback(0, null);
							}
						}else{
							// The broadcast copy is keyed by list id plus message id, so list "B7"
							// and id 42 give "B742".
							String sChatId = sParam + iMessageId;
							if(!bHaveOpen)chatRecord.UpdateSendStateByBrChatId(1,sChatId,false,sReceiverEx,iDateTime);
							else{
								chatRecord.UpdateSendStateByBrChatId(1, sChatId, true,sReceiverEx,iDateTime);
								if(onUiSocketListen != null && iPage == 3)onUiSocketListen.sendCallback(0, null);
							}
						}
						if(chatRecord != null && !bHaveOpen){chatRecord.Close();}
						chatRecord = null;
					}else if(iState  == 7){
						if(!bTmp){
							if(!bHaveOpen)chatRecord.UpdateSendState(2,iMessageId,false,sReceiverEx);
							else{
								chatRecord.UpdateSendState(2, iMessageId, true,sReceiverEx);
								if(onUiSocketListen != null && iPage == 3)onUiSocketListen.sendCallback(0, null);
							}
						}else{
							String sChatId = sParam + iMessageId;
							if(!bHaveOpen)chatRecord.UpdateSendStateByBrChatId(2,sChatId,false,sReceiverEx);
							else{
								chatRecord.UpdateSendStateByBrChatId(2, sChatId, true,sReceiverEx);
								if(onUiSocketListen != null && iPage == 3)onUiSocketListen.sendCallback(0, null);
							}
						}
						if(chatRecord != null && !bHaveOpen){chatRecord.Close();}
						chatRecord = null;
					}else if(iState == 9){
						if(!bTmp){
							if(!bHaveOpen)chatRecord.UpdateSendState(6,iMessageId,false,sReceiverEx);
							else{
								chatRecord.UpdateSendState(6, iMessageId, true,sReceiverEx);
								if(onUiSocketListen != null && iPage == 3)onUiSocketListen.sendCallback(0, null);
							}
						}else{
							String sChatId = sParam + iMessageId;
							if(!bHaveOpen)chatRecord.UpdateSendStateByBrChatId(6,sChatId,false,sReceiverEx);
							else{
								chatRecord.UpdateSendStateByBrChatId(6, sChatId, true,sReceiverEx);
								if(onUiSocketListen != null && iPage == 3)onUiSocketListen.sendCallback(0, null);
							}
						}
						if(chatRecord != null && !bHaveOpen){chatRecord.Close();}
						chatRecord = null;
					}else{
						// Any other result counts as delivered: status 1 for a single receiver,
						// and for a group 5 when the result is 11, otherwise 3.
						String sSorturl="";
						boolean isAlreadySend = false;
						if(json.has("sorturl")){
							sSorturl = json.getString("sorturl");
						}
						int iStatue = 1;
						if(MeChatApp.mInstance.isGroupNumber(sReceiverEx)){
							if(iState == 11)iStatue = 5;
							else iStatue = 3;
						}
						ChatInfo chatInfo = null;
						if(bHaveOpen){
							chatInfo = chatRecord.getChatInfo(iMessageId);
							if(chatInfo == null){
								if(chatRecord != null && !bHaveOpen)chatRecord.Close();
								return;
							}else chatInfo.iDownPercent = 0;
							// Only a message still in send state 0 is updated. A repeated
							// acknowledgement for an already updated message ends the method.
							if(chatInfo != null && chatInfo.iSendState == 0){
								chatRecord.UpdateSendState(iStatue, iMessageId,true,sReceiverEx);
								if(onUiSocketListen != null && iPage == 3){
									onUiSocketListen.sendCallback(0, null);
								}
							}else{
								isAlreadySend = true;
							}
						}else{
							chatInfo = chatRecord.getChatInfoByDB(iMessageId,sReceiverEx);
							if(chatInfo != null && chatInfo.iSendState == 0)chatRecord.UpdateSendState(iStatue,iMessageId,false,sReceiverEx);
							else isAlreadySend = true;
						}
						
						if(chatRecord != null && !bHaveOpen){chatRecord.Close();}
						chatRecord = null;
						if(isAlreadySend){
							Common.LogEx("There is a bug from sever , you send the cmd again and again");
							return;
						}
						
						// Group receivers are never queued for SMS. A single receiver gets the
						// short url and receiver number before queuing.
						if(MeChatApp.mInstance.isGroupNumber(sReceiverEx) || chatInfo == null)return;
						chatInfo.sSorturl   = sSorturl;
						chatInfo.sRevNumber = sReceiverEx;
						AddChatToSmsQueue(chatInfo);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}finally{
				// a record opened only for this update is closed here
				if(chatRecord != null && !bHaveOpen){chatRecord.Close();}
			}
			
	}

	/**
	 * This handles one "system_informs" payload: it checks receiver and duplicates, stores by
	 * type, updates the recent list and notifies the UI.
	 */
	private void parseSystemInfo(JSONObject refer, boolean isFound)
	{
		MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		ChatRecord db = null;
		boolean isFriendChat = false;
		try {
			//系统消息标签
			JSONObject content = refer.getJSONObject("system_informs");
			String sSender = null;
			if (content.has("sender"))
				sSender = content.getString("sender");
			String sReceiver = null;
			if (content.has("receiver")) {
				sReceiver = content.getString("receiver");
			}
			String sID = null;
			if (content.has("sid")) {
				sID = content.getString("sid");
				// An empty sid is treated the same as a missing one.
				if (sID.length() < 1)
					sID = null;
			}

			String sSenderName = null;
			if (content.has("name"))
				sSenderName = content.getString("name");

			String sGroupId = null;
			if (content.has("groupid"))
				sGroupId = content.getString("groupid");
			// A groupid is kept only if it passes isGroupNumber. Otherwise the conversation key
			// falls back to the sender.
			if (sGroupId == null || MeChatApp.mInstance.isGroupNumber(sGroupId) == false)
				sGroupId = null;

			boolean isResend = content.getBoolean("resend");
			String sKey = sSender;

			if (sGroupId != null)
				sKey = sGroupId;
			// The id is read before the system-sender check, so a message without an id ends in
			// the JSONException handler even when the sender is "system".
			int iId = content.getInt("id");

			//系统发送者的消息不处理
			if (sSender != null && sSender.equals("system")) {
				return;
			}

			String sContent = content.getString("content");
			// A removal notice in either language is processed only if its conversation key is
			// already in the recent list. Otherwise it is dropped without an acknowledgment.
			if (sContent != null
					&& (sContent.startsWith("You are no longer in this group chat")
					|| sContent.startsWith("Kamu bukan anggota grup chat lagi"))) {
				//不在最近会话列表中则忽略
				boolean isFound2 = false;
				List<RecentInfo> LSRecord = MeChatApp.mInstance.getRecentList();
				if (LSRecord != null) {
					for (int i = 0; i < LSRecord.size(); i++) {
						RecentInfo recentInfo = LSRecord.get(i);
						if (recentInfo.sNumber.equalsIgnoreCase(sKey)) {
							isFound2 = true;
							break;
						}
					}
				}

				if (isFound2 == false) {
					return;
				}
			}

			//接收者不是当前用户
			User user = MeChatApp.mInstance.getUser_2();
			// A message for another receiver is still acknowledged to the server, but it is never
			// stored or shown.
			if (user == null || user.sNumber == null
					|| sReceiver.equals(user.sNumber) == false) {
				sendRevMsgToServer(sSender, sReceiver, sGroupId, iId, sID, isResend);
				return;
			}

			boolean isChannel = MeChatApp.mInstance.isEpuNumber(sReceiver);
			db = getChatRecord(sReceiver, sKey, isChannel);
			isFriendChat = db.bHaveOpened;		//界面是否已显示
			//判断是否重复传递
			if (isResend && (db.isExist(sID, sKey) || ChatSocketMsgInfo.isExistSend(iId))) {
				if (isFound == false)
					sendRevMsgToServer(sSender, sReceiver, sGroupId, iId, sID, isResend);
				return;
			}

			int iType = content.getInt("type");

			DateTime dTime = MeChatApp.mInstance.getDateTime();
			long iDateTime = dTime.getNow();

			//判断协议类型及解析
			if (iType == 35) {
				ChatInfo chat = new ChatInfo();
				chat.sContent = content.getString("content");
				chat.sTranText = "";
				chat.iType = iType;
				chat.iFrom = 0;
				chat.iSendState = 1;
				chat.iDate = iDateTime;
				chat.iTranState = 0;
				chat.sSender = sSender;
				chat.sId = sID;
				chat.sSenderName = sSenderName;
				chat.sRevNumber = sReceiver;
				boolean isUnRead = false;
				// When the chat screen is not showing, the entry always counts as unread. When it
				// is showing, isUnRead() decides.
				if (isFriendChat == false) {
					chat.iId = db.insertChatRecord(chat, sKey);
					isUnRead = true;
				} else {
					chat.iId = db.insertChatRecord(chat, sKey);
					isUnRead = isUnRead();
				}

				RecentInfo mRecord = new RecentInfo();
				mRecord.iDate = iDateTime;
				mRecord.sNumber = sSender;
				if (sSenderName == null || sSenderName.length() < 1)
					sSenderName = sKey;
				mRecord.friendInfo = MeChatApp.mInstance.getFriendInfoByNumber(sKey, sSenderName);
				JSONObject jsonObject = new JSONObject(content.getString("content"));
				String sText = null;
				if (jsonObject.has("body")) {
					sText = jsonObject.getString("body");
					mRecord.sContent = sText;
				}

				mRecord.friendInfo.setName(sSenderName);
				mRecord.friendInfo.setBanner(jsonObject.getString("picture"));
				mRecord.friendInfo.setNickName(sSenderName);
				mRecord.friendInfo.setChatType(FriendInfo.FriendType.FriendType_UNKNOW);
				int inChatlist = -1;
				if (jsonObject.has("inChatlist")) {
					inChatlist = jsonObject.getInt("inChatlist");
					// Only inChatlist == 1 writes the recent record. The last argument is 0 for a
					// group key and 1 for a single sender.
					if (inChatlist != 0 && inChatlist == 1) {
						if (sGroupId != null) {
							mRecord = MeChatApp.mInstance.replaceRecentRecord(mRecord, isUnRead, true, 0);
						} else {
							mRecord = MeChatApp.mInstance.replaceRecentRecord(mRecord, isUnRead, true, 1);
						}
					}
				}

				//头像是否变化
				if (TextUtils.isEmpty(mRecord.friendInfo.getIcon()) || !mRecord.friendInfo.getIcon().equals(jsonObject.getString("icon"))) {
					mRecord.friendInfo.setIcon(jsonObject.getString("icon"));
					//保存到数据库
					MeChatApp.mInstance.replaceFriendRecord(mRecord.friendInfo);
				}
				//通知最近会话页面
				if (onUiSocketListen != null && iPage == 4) {
					onUiSocketListen.receivedCallback(mRecord);
				}

				// Type 35 hands off to downLoadBannerIcon instead of showing a notification
				// directly.
				downLoadBannerIcon(mRecord, chat);
			}

			// Unlike type 35, no chat record is inserted here, and the recent entry is never
			// marked unread.
			if (iType == 36) {
				ChatInfo chat = new ChatInfo();
				chat.sContent = content.getString("content");
				chat.sTranText = "";
				chat.iType = iType;
				chat.iFrom = 0;
				chat.iSendState = 1;
				chat.iDate = iDateTime;
				chat.iTranState = 0;
				chat.sSender = sSender;
				chat.sId = sID;
				chat.sSenderName = sSenderName;
				chat.sRevNumber = sReceiver;
				boolean isUnRead = false;

				RecentInfo mRecord = new RecentInfo();
				mRecord.iDate = iDateTime;
				mRecord.sNumber = sSender;
				if (sSenderName == null || sSenderName.length() < 1)
					sSenderName = sKey;
				mRecord.friendInfo = MeChatApp.mInstance.getFriendInfoByNumber(sKey, sSenderName);
				JSONObject jsonObject = new JSONObject(content.getString("content"));

				if (jsonObject.has("id")) {
					mRecord.eventId = jsonObject.getInt("id");
				}

				if (jsonObject.has("epubId")) {
					mRecord.wallId = jsonObject.getInt("epubId");
				}

				if (jsonObject.has("icon")) {
					mRecord.friendInfo.setBanner(jsonObject.getString("icon"));
				}

				if (jsonObject.has("nickname")) {

				}

				if (jsonObject.has("text")) {
					mRecord.sContent = jsonObject.getString("text");
				}

				if (jsonObject.has("link")) {
					mRecord.sLink = jsonObject.getString("link");
				}

				if (jsonObject.has("photos")) {
					JSONArray photos = jsonObject.getJSONArray("photos");
					mRecord.photos = new ArrayList<String>();
					for (int i = 0; i < photos.length(); i++) {
						mRecord.photos.add(photos.get(i).toString());
					}
				}

				mRecord.friendInfo.setName(sSenderName);
				mRecord.friendInfo.setNickName(sSenderName);
				mRecord.friendInfo.setChatType(FriendInfo.FriendType.FriendType_UNKNOW);
				int inChatlist = -1;
				if (jsonObject.has("inChatlist")) {
					inChatlist = jsonObject.getInt("inChatlist");
					if (inChatlist != 0 && inChatlist == 1) {
						if (sGroupId != null) {
							mRecord = MeChatApp.mInstance.replaceRecentRecord(mRecord, isUnRead, true, 0);
						} else {
							mRecord = MeChatApp.mInstance.replaceRecentRecord(mRecord, isUnRead, true, 1);
						}
					}
				}

				//头像是否变化
				if (TextUtils.isEmpty(mRecord.friendInfo.getIcon()) || !mRecord.friendInfo.getIcon().equals(jsonObject.getString("icon"))) {
					mRecord.friendInfo.setIcon(jsonObject.getString("icon"));
					//保存到数据库
					MeChatApp.mInstance.replaceFriendRecord(mRecord.friendInfo);
				}
				//通知最近会话页面
				if (onUiSocketListen != null && iPage == 4) {
					onUiSocketListen.receivedCallback(mRecord);
				}

				chatNotify.show(mRecord, chat);
			}


			if (iType == 37) {
				ChatInfo chat = new ChatInfo();
				chat.sContent = content.getString("content");
				chat.sTranText = "";
				chat.iType = iType;
				chat.iFrom = 0;
				chat.iSendState = 1;
				chat.iDate = iDateTime;
				chat.iTranState = 0;
				chat.sSender = sSender;
				chat.sId = sID;
				chat.sSenderName = sSenderName;
				chat.sRevNumber = sReceiver;
				boolean isUnRead = false;

				RecentInfo mRecord = new RecentInfo();
				mRecord.iDate = iDateTime;
				mRecord.sNumber = sSender;
				if (sSenderName == null || sSenderName.length() < 1)
					sSenderName = sKey;
				mRecord.friendInfo = MeChatApp.mInstance.getFriendInfoByNumber(sKey, sSenderName);
				JSONObject jsonObject = new JSONObject(content.getString("content"));

				if (jsonObject.has("id")) {
					mRecord.eventId = jsonObject.getInt("id");
				}

				if (jsonObject.has("code")) {
					mRecord.wallId = jsonObject.getInt("code");
				}

				if (jsonObject.has("status")) {
					// Status and message are joined on two lines, for example status "ok" and
					// message "done" give "status:ok\ndone".
					mRecord.sContent = "status:" + jsonObject.getString("status");
				}

				if (jsonObject.has("message")) {
					mRecord.sContent += "\n" + jsonObject.getString("message");
				}

				mRecord.friendInfo.setName(sSenderName);
				mRecord.friendInfo.setNickName(sSenderName);
				mRecord.friendInfo.setChatType(FriendInfo.FriendType.FriendType_UNKNOW);
				int inChatlist = -1;
				if (jsonObject.has("inChatlist")) {
					inChatlist = jsonObject.getInt("inChatlist");
					if (inChatlist != 0 && inChatlist == 1) {
						if (sGroupId != null) {
							mRecord = MeChatApp.mInstance.replaceRecentRecord(mRecord, isUnRead, true, 0);
						} else {
							mRecord = MeChatApp.mInstance.replaceRecentRecord(mRecord, isUnRead, true, 1);
						}
					}
				}

				//通知最近会话页面
				if (onUiSocketListen != null && iPage == 4) {
					onUiSocketListen.receivedCallback(mRecord);
				}

				chatNotify.show(mRecord, chat);
			}


			//小于100的类型按加100处理
			int type = iType;
			// Types 35, 36 and 37 become 135, 136 and 137 here, not 100, so after their own
			// handling above they also reach sendNoSupportToServer. Only an incoming type of 0 or
			// 100 is stored as a system message.
			if (type < 100)
				type = type + 100;
			if (type == 100) {
				//系统消息入库并通知
				ChatInfo chat = new ChatInfo();
				chat.sContent = content.getString("content");
				chat.sTranText = "";
				chat.iType = type;
				chat.iFrom = 0;
				chat.iSendState = 1;
				chat.iDate = iDateTime;
				chat.iTranState = 0;
				chat.sSender = sSender;
				chat.sId = sID;
				chat.sSenderName = sSenderName;
				chat.sRevNumber = sKey;
				boolean isUnRead = false;
				if (isFriendChat == false) {
					chat.iId = db.insertChatRecord(chat, sKey);
					isUnRead = true;
				} else {
					chat.iId = db.insertChatRecord(chat, sKey);
					isUnRead = isUnRead();
				}
				String sReceiveNames = null;
				// Nicknames are joined with commas, so ["A","B"] gives "A,B". With no nicknames,
				// sReceiveNames stays null.
				StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
				if (content.has("nicknames")) {
					JSONArray nicknames = content.getJSONArray("nicknames");
					if (nicknames.length() > 0) {
						for (int jj = 0; jj < nicknames.length(); jj++) {
							if (jj == 0) {
								sBuilder.append(nicknames.getString(jj));
							} else {
								sBuilder.append(",");
								sBuilder.append(nicknames.getString(jj));
							}
						}
						sReceiveNames = sBuilder.toString();
					}
				}
				RecentInfo mRecord = new RecentInfo();
				mRecord.iDate = iDateTime;
				// Unlike types 35 to 37, this recent entry is keyed by the group or sender key,
				// not the raw sender.
				mRecord.sNumber = sKey;
				//群名称处理
				if (sSenderName == null || sSenderName.length() < 1)
					sSenderName = sKey;

				mRecord.friendInfo = MeChatApp.mInstance.getFriendInfoByNumber(sKey, sSenderName);
				mRecord.sNameList = sReceiveNames;
				// A blocked group returns here, after the chat record was already inserted above.
				// The recent list, the UI and the notification are then skipped.
				if (mRecord.friendInfo.isGroup()) {
					//检测是否被屏蔽,不在前台显示
					List<FriendInfo> LSBlockedRecord = MeChatApp.mInstance.getBlockedList();
					if (LSBlockedRecord != null) {
						for (int m = 0; m < LSBlockedRecord.size(); m++) {
							if (LSBlockedRecord.get(m).getPhoneNumber().equals(mRecord.friendInfo.getPhoneNumber())) {
								return;
							}
						}
					}

					//初始化群数据库
					if (mRecord.friendInfo.memberDB == null)
						mRecord.friendInfo.initGroupDb();

					mRecord.sContent = chat.sContent;
				} else {
					mRecord.sContent = chat.sContent;
				}

				// Without a channel id, the plain recent-record update is used. With one, the
				// channel variant also gets the download callback.
				if (TextUtils.isEmpty(db.getChannelStrId())) {
					if (sGroupId != null) {
						mRecord = MeChatApp.mInstance.replaceRecentRecord(mRecord, isUnRead, true, 0);
					} else {
						mRecord = MeChatApp.mInstance.replaceRecentRecord(mRecord, isUnRead, true, 1);
					}
				} else {
					mRecord = MeChatApp.mInstance.replaceRecentRecord(mRecord, db, isUnRead, onDownloadMyChannel);
				}

				if (mRecord.friendInfo != null) {
					if (mRecord.friendInfo.isFriend()) {
						SynFriendFromServer(mRecord.friendInfo);
					} else if (mRecord.friendInfo.isGroup()) {
						SynGroupFromServer(mRecord.friendInfo);
					}
				}

				if (onUiSocketListen != null) {
					// On page 3, the chat is pushed only if its screen is open.
					if (iPage == 3) {
						if (isFriendChat == true)
							onUiSocketListen.receivedCallback(chat);
					} else if (iPage == 4) {
						onUiSocketListen.receivedCallback(mRecord);
					}
				}

				// Emoji fixing runs after the UI callbacks, so only the notification gets the
				// fixed text.
				mRecord.sContent = EmojiAdpter.fixString(mRecord.sContent, sReceiveNames);
				chatNotify.show(mRecord, chat);
			} else {
				sendNoSupportToServer(sSender, sReceiver, sGroupId, iId, sID, isResend);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// The record store stays open when the chat screen is already showing it
			// (bHaveOpened), and is closed here only otherwise. This also runs after every early
			// return and after a JSONException.
			if (isFriendChat == false && db != null)
				db.Close();
		}
	}

	//获取显示时间
	private long getShowDateTime(JSONObject refer)
	{
		long iDateTime = 0;
		DateTime dTime = MeChatApp.mInstance.getDateTime();
		//判断服务器发送时间
		if (refer == null || refer.has("time") == false) {
			iDateTime = dTime.getNow();
			return iDateTime;
		}

		String sTime = null;
		try {
			sTime = refer.getString("time");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (sTime == null || sTime.length() < 1) {
			iDateTime = dTime.getNow();
			return iDateTime;
		}

		try {
			iDateTime = dTime.DateTimeEventParseUtc(sTime);
		} catch (ParseException e) {
			iDateTime = dTime.getNow();
			e.printStackTrace();
		}

		return iDateTime;
	}
    /**
     * Shared across pushes so that repeated friend invites (type 31) pile into one recent entry
     * whose unread count keeps growing.
     */
    public static RecentInfo friendRequestRecentInfo = null;

    /**
     * Reuses the app's shared chat record when it matches this conversation, and otherwise builds
     * a new one. bHaveOpened is true only on reuse, so a caller closes only records it created
     * itself.
     */
    public static ChatRecord getChatRecord(String sSelf, String sOther, boolean isChannel, boolean bUpdate) {
        boolean bOpen = true;
        ChatRecord chatRecord = MeChatApp.mInstance.getChatRecord();
        if (chatRecord == null) {
            chatRecord = new ChatRecord(sSelf, sOther);
            bOpen = false;
        } else if (isChannel) {
            int iId = -1;
            // Numbers with the "epub_" prefix are tried with getEquId first. Either lookup returns
            // -1 when it finds no id, and that forces a new record.
            if (sSelf.startsWith("epub_")) {
                iId = ChatRecord.getEquId(sSelf);
            }
            if (iId == -1) {
                iId = ChatRecord.getChannelId(sSelf);
            }
            if (iId == -1 || iId != chatRecord.getChannelId()) {
                chatRecord = new ChatRecord(sSelf, sOther);
                bOpen = false;
            } else if (bUpdate) {
                String sRecvice = chatRecord.getChatNumber();
                if (sRecvice == null) {
                    chatRecord.OpenChatTable(sOther, true);
                } else if (!sRecvice.equals(sOther)) {
                    chatRecord.OpenChatTable(sOther, true);
                } else {
                    chatRecord.OpenChatTable(sOther, false);
                }
            } else {
                chatRecord.OpenChatTable(sOther, bUpdate);
            }
        } else {
            String sRecvice = chatRecord.getChatNumber();
            // Outside channels, the shared record is reused only for the very same peer number.
            if (sRecvice == null || !sRecvice.equals(sOther)) {
                chatRecord = new ChatRecord(sSelf, sOther);
                bOpen = false;
            }
        }
        chatRecord.bHaveOpened = bOpen;
        return chatRecord;
    }

    /**
     * Same lookup, but never asks for the open table to be updated.
     */
    public static ChatRecord getChatRecord(String sSelf, String sOther, boolean isChannel) {
        return getChatRecord(sSelf, sOther, isChannel, false);
    }

    /**
     * Handles one "push" object. Every path that drops the message on purpose, except system
     * senders and typing notices, still acknowledges it so the server stops resending. When
     * bFoundRefer is true, that acknowledgement is skipped.
     */
    private void parsePush(JSONObject jsonParent, boolean bFoundRefer) {
        MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
        int iPage = MeChatApp.mInstance.getOnUiSocketPage();
        boolean bOpen = false;
        ChatRecord chatRecord = null;
        try {
            JSONObject jsonObject = jsonParent.getJSONObject("push");
            String sSender = jsonObject.getString("sender");
            String sReceiver = jsonObject.getString("receiver");
            boolean isChannel = MeChatApp.mInstance.isEpuNumber(sReceiver);
            int iChannelId = -1;
            if (isChannel) {
                iChannelId = ChatRecord.getEquId(sReceiver);
            }
            String sDateTime = Common.getJsonString(jsonObject, "time");
            long iDateTime = 0;
            DateTime dtTime = MeChatApp.mInstance.getDateTime();
            // A missing or unparseable time leaves 0, which falls back to the current time below.
            if (sDateTime != null) {
                try {
                    iDateTime = dtTime.DateTimeEventParseUtc(sDateTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    iDateTime = 0;
                }
            }
            if (iDateTime == 0) {
                iDateTime = dtTime.getNow();
            }
            String sID = null;
            String sSenderName = null;
            String sGroupid = null;
            if (jsonObject.has("sid")) {
                sID = jsonObject.getString("sid");
                // An empty sid becomes null, so file pushes get a generated UUID instead of an
                // empty id.
                if (sID.length() < 1) {
                    sID = null;
                }
            }
            if (jsonObject.has("name")) {
                sSenderName = jsonObject.getString("name");
            }
            if (jsonObject.has("groupid")) {
                sGroupid = jsonObject.getString("groupid");
            }
            // A groupid that isApp does not recognise as a group number is dropped, and the push
            // is handled as a one-to-one message.
            if (sGroupid != null && !MeChatApp.mInstance.isGroupNumber(sGroupid)) {
                sGroupid = null;
            }
            boolean bResend = jsonObject.getBoolean("resend");
            // Conversation key: the group id for group messages, otherwise the sender.
            String sFriend = sSender;
            if (sGroupid != null) {
                sFriend = sGroupid;
            }
            int iId = jsonObject.getInt("id");
            // System pushes return here without any acknowledgement.
            if (sSender.equals("system")) {
                return;
            }
            User stUser = MeChatApp.mInstance.getUser_2();
            if (stUser == null || stUser.sNumber == null) {
                sendRevMsgToServer(sSender, sReceiver, sGroupid, iId, sID, bResend);
                return;
            }
            ArrayList<FriendInfo> lsBlock = MeChatApp.mInstance.getBlockedList();
            if (lsBlock != null) {
                Iterator<FriendInfo> it = lsBlock.iterator();
                while (it.hasNext()) {
                    FriendInfo friendInfo = it.next();
                    // This is a substring match. A blocked entry "+12345" also matches sender
                    // "12345".
                    if (friendInfo.getPhoneNumber().contains(sFriend) || friendInfo.getPhoneNumber().contains(sSender)) {
                        sendRevMsgToServer(sSender, sReceiver, sGroupid, iId, sID, bResend);
                        return;
                    }
                }
            }
            chatRecord = getChatRecord(sReceiver, sFriend, isChannel);
            bOpen = chatRecord.bHaveOpened;
            // A resent message already stored or already sent is acknowledged and dropped, which
            // avoids duplicate rows.
            if (bResend && (chatRecord.isExist(sID, sFriend) || ChatSocketMsgInfo.isExistSend(iId))) {
                if (!bFoundRefer) {
                    sendRevMsgToServer(sSender, sReceiver, sGroupid, iId, sID, bResend);
                }
                return;
            }
            int iType = jsonObject.getInt("type");
            boolean isStickerExist = false;
            // A sticker already present locally is stored like a text message. Otherwise it goes
            // through the file download branch below.
            if (iType == 8) {
                String sUrl = jsonObject.getString("url");
                String sContent = jsonObject.getString("content");
                isStickerExist = StickerTypeInfo.isStickerExist(sContent, sUrl);
            }
            // Typing notice: it only marks the sender as typing and returns before the final
            // acknowledgement.
            if (iType == 5) {
                MeChatApp.mInstance.addTipingFriend(sSender);
                if (bOpen && onUiSocketListen != null && iPage == 3) {
                    onUiSocketListen.showMessageTip(37, null);
                }
                return;
            }
            if (iType == 0 || iType == 4 || (iType == 8 && isStickerExist) || iType == 38) {
                ChatInfo chatInfo = new ChatInfo();
                chatInfo.sContent = jsonObject.getString("content");
                chatInfo.sTranText = "";
                chatInfo.iType = iType;
                chatInfo.iFrom = 0;
                chatInfo.iSendState = 1;
                chatInfo.iDate = iDateTime;
                chatInfo.iTranState = 0;
                chatInfo.sSender = sSender;
                if (iType == 38) {
                    chatInfo.iDownloadState = 0;
                }
                chatInfo.sId = sID;
                chatInfo.sSenderName = sSenderName;
                chatInfo.sRevNumber = sFriend;
                if (jsonObject.has("url")) {
                    chatInfo.sHttpUrl = jsonObject.getString("url");
                }
                boolean bUnread = true;
                // The message is inserted either way. Only an open chat may report it as already
                // read.
                if (!bOpen) {
                    chatInfo.iId = chatRecord.insertChatRecord(chatInfo, sFriend);
                } else {
                    chatInfo.iId = chatRecord.insertChatRecord(chatInfo, sFriend);
                    bUnread = isUnRead();
                }
                RecentInfo recentInfo = new RecentInfo();
                if (iType == 8) {
                    recentInfo.sContent = getString(R.string.STR_STICKER_MSG);
                } else if (iType == 4) {
                    recentInfo.sContent = getString(R.string.STR_CONTACT_MSG);
                } else if (iType == 38) {
                    recentInfo.sContent = getString(R.string.STR_FILE);
                } else if (iType == 39) {
                    recentInfo.sContent = getString(R.string.STR_LOCATION_EX);
                } else {
                    recentInfo.sContent = chatInfo.sContent;
                }
                recentInfo.iDate = iDateTime;
                recentInfo.sNumber = sFriend;
                // Recent-entry flavour: the channel variant takes the download listener, and group
                // and one-to-one entries differ in the last argument (0 versus 1). The overload
                // with a name is used only when the push carried a non-empty sender name.
                if (isChannel) {
                    recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, chatRecord, bUnread, this.onDownloadMyChannel);
                } else if (sGroupid != null) {
                    if (sSenderName == null || sSenderName.length() < 1) {
                        recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, bUnread, true, 0);
                    } else {
                        recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, sSenderName, bUnread, true, 0);
                    }
                } else if (sSenderName == null || sSenderName.length() < 1) {
                    recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, bUnread, true, 1);
                } else {
                    recentInfo = MeChatApp.mInstance.replaceRecentRecord(recentInfo, sSenderName, bUnread, true, 1);
                }
                if (!isChannel) {
                    // 86400000 ms is 24 hours. Contact data is refetched when it was never fetched
                    // (time 0), is over a day old, or is not marked as a Zippi user.
                    if (recentInfo.friendInfo != null && (recentInfo.friendInfo.getUpdateTime() == 0 || MeChatApp.mInstance.getDateTime().getNow() - recentInfo.friendInfo.getUpdateTime() > 86400000 || !recentInfo.friendInfo.isZippiUser())) {
                        if (recentInfo.friendInfo.isFriend()) {
                            SynFriendFromServer(recentInfo.friendInfo);
                        } else if (recentInfo.friendInfo.isGroup()) {
                            SynGroupFromServer(recentInfo.friendInfo);
                        }
                    }
                } else if (recentInfo.friendInfo != null && MeChatApp.mInstance.getDateTime().getNow() - recentInfo.friendInfo.getUpdateTime() > 86400000) {
                    recentInfo.friendInfo.iChannelId = iChannelId;
                    downLoadPersonInfo(recentInfo.friendInfo);
                }
                if (onUiSocketListen != null) {
                    // Page 3 shows a single chat and gets the message only when this conversation
                    // is the open one. Pages 4 and 1005 get the recent entry.
                    if (iPage == 3) {
                        if (bOpen) {
                            onUiSocketListen.receivedCallback(chatInfo);
                        }
                    } else if (iPage == 4 || iPage == 1005) {
                        onUiSocketListen.receivedCallback(recentInfo);
                    }
                }
                this.chatNotify.show(recentInfo, chatInfo);
                FriendInfo fInfo = recentInfo.friendInfo;
                // Auto-translate applies only when the conversation's friend has it switched on.
                if (fInfo != null && fInfo.isAuto()) {
                    translate(fInfo, chatInfo);
                }
            } else if (iType == 1 || iType == 2 || iType == 39 || (iType == 8 && !isStickerExist)) {
                RevFileInfo revFileInfo = new RevFileInfo();
                if (sID != null) {
                    revFileInfo.sId = sID;
                } else {
                    revFileInfo.sId = Common.generateUUID();
                }
                revFileInfo.iType = iType;
                revFileInfo.sSend = sSender;
                revFileInfo.sRev = sReceiver;
                revFileInfo.iDate = iDateTime;
                revFileInfo.sSocketUrl = jsonObject.getString("content");
                revFileInfo.sHttpUrl = jsonObject.getString("url");
                revFileInfo.iBig = 0;
                revFileInfo.bShowPercent = false;
                revFileInfo.iTryTime = 1;
                revFileInfo.sGroup = sGroupid;
                revFileInfo.sSenderName = sSenderName;
                MeChatApp.mInstance.addRevFileRecord(revFileInfo);
                downLoadPic(revFileInfo);
            } else if (iType == 31 || iType == 32 || iType == 33 || iType == 34) {
                FriendInfo friendInfo = new FriendInfo();
                friendInfo.setPhoneNumber(sSender);
                friendInfo.setNickName(sSenderName);
                friendInfo.setCustomerID(iId);
                friendInfo.setZippiUser(true);
                ChatInfo chatInfo = new ChatInfo();
                chatInfo.sContent = jsonObject.getString("content");
                chatInfo.sTranText = "";
                chatInfo.iType = iType;
                chatInfo.iFrom = 0;
                chatInfo.iSendState = 1;
                chatInfo.iDate = iDateTime;
                chatInfo.iTranState = 0;
                chatInfo.sSender = sSender;
                chatInfo.sId = sID;
                chatInfo.sSenderName = sSenderName;
                chatInfo.sRevNumber = sFriend;
                switch (iType) {
                    case 31:
                        int iCount = MeChatApp.mInstance.getInviteNewNum();
                        MeChatApp.mInstance.setInviteNewNum(iCount + 1);
                        saveActivityLog(1, friendInfo.getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());
                        MeChatApp.mInstance.replaceFriendByType(friendInfo, 2);
                        if (friendRequestRecentInfo == null) {
                            friendRequestRecentInfo = new RecentInfo();
                        }
                        friendRequestRecentInfo.sNumber = sFriend;
                        friendRequestRecentInfo.friendInfo = friendInfo;
                        friendRequestRecentInfo.iUnread++;
                        // The first pending invite gets the singular tip, and any later ones
                        // switch to the plural tip.
                        if (friendRequestRecentInfo.iUnread == 1) {
                            friendRequestRecentInfo.sContent = MeChatApp.mInstance.getText(R.string.STR_INVITE_FRIEND_TIPS).toString();
                        } else {
                            friendRequestRecentInfo.sContent = MeChatApp.mInstance.getText(R.string.STR_INVITE_FRIEND_SOME_TIPS).toString();
                        }
                        this.chatNotify.show(friendRequestRecentInfo, chatInfo);
                        friendInfo.iDBType = 2;
                        downLoadPersonInfo(friendInfo);
                        break;
                    case 32:
                        saveActivityLog(3, friendInfo.getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());
                        RecentInfo recentInfo = new RecentInfo();
                        recentInfo.friendInfo = friendInfo;
                        // transferFriend may return null. The locally built FriendInfo then stays
                        // on the recent entry.
                        friendInfo = MeChatApp.mInstance.transferFriend(3, 0, iId, true);
                        if (friendInfo != null) {
                            recentInfo.friendInfo = friendInfo;
                        }
                        recentInfo.friendInfo.setZippiUser(true);
                        recentInfo.friendInfo.setContact(true);
                        recentInfo.sContent = String.format(MeChatApp.mInstance.getText(R.string.STR_ACCPET_REQUEST_TIPS).toString(), sSenderName);
                        recentInfo.iDate = iDateTime;
                        recentInfo.sNumber = sFriend;
                        recentInfo.iUnread = 1;
                        String sSort = recentInfo.friendInfo.getSortLetters();
                        // A missing sort letter is rebuilt from the name's first pinyin letter, so
                        // the entry sorts into the contact index.
                        if (sSort == null || sSort.length() < 1) {
                            if (!recentInfo.friendInfo.isContact()) {
                                recentInfo.friendInfo.setName(friendInfo.getNickName());
                            }
                            String sNickName = recentInfo.friendInfo.getName();
                            if (sNickName != null && sNickName.length() > 0) {
                                recentInfo.friendInfo.setSortLetters(HanziToPinyin.getFirstPinYin(sNickName));
                            }
                        }
                        String sSrc = recentInfo.friendInfo.getSrcNumber();
                        // A missing source number is rebuilt by prefixing "+", for example "12345"
                        // becomes "+12345".
                        if (sSrc == null || sSrc.length() < 1) {
                            sSrc = "+" + recentInfo.friendInfo.getPhoneNumber();
                            recentInfo.friendInfo.setSrcNumber(sSrc);
                        }
                        this.chatNotify.show(recentInfo, chatInfo);
                        if (recentInfo.friendInfo != null) {
                            // Listed before the phone-book write, as on the accepting side.
                            if (MeChatApp.mInstance.FindFriendByNumber(recentInfo.friendInfo.getPhoneNumber()) == null)
                                MeChatApp.mInstance.AddtoFriendList(recentInfo.friendInfo);
                            // Set before writing the system contact, so the contact sync does not
                            // report this accepted friend as new.
                            SynContact.bNotShowNewFriend = true;
                            FriendView.updateSystemContact(this, recentInfo.friendInfo.getName(), sSrc, false);
                            MeChatApp.mInstance.replaceFriendRecord(recentInfo.friendInfo);
                        }
                        sendTextMsg(getText(R.string.STR_ACCPET_FRIEND_SEND_TIPS).toString(), sSender, chatRecord);
                        break;
                    case 33:
                        MeChatApp.mInstance.removeFriendByType(3, friendInfo);
                        break;
                    case 34:
                        saveActivityLog(7, friendInfo.getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());
                        MeChatApp.mInstance.removeFriendByType(2, friendInfo);
                        break;
                }
                if (onUiSocketListen != null && (iPage == 91 || iPage == 70 || iPage == 4 || iPage == 90)) {
                    onUiSocketListen.showMessageTip(80, iType, friendInfo);
                }
            } else {
                // Unknown types get a not-supported reply instead of the normal acknowledgement,
                // and the typing mark is kept.
                sendNoSupportToServer(sSender, sReceiver, sGroupid, iId, sID, bResend);
                return;
            }
            // A delivered message ends the sender's typing indicator.
            MeChatApp.mInstance.removeTipingFriend(sFriend);
            if (!bFoundRefer) {
                sendRevMsgToServer(sSender, sReceiver, sGroupid, iId, sID, bResend);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Close the record only if it was opened here rather than shared with an open chat
            if (!bOpen && chatRecord != null) {
                chatRecord.Close();
            }
        }
    }

	/**
	 * Input that is null or empty (text, number or record) is dropped silently. The message is
	 * stored before it is queued, so it already has its row id; parseTrans later uses that id to
	 * write the translation into the same row.
	 */
	private void sendTextMsg(String sText, String sNumber, ChatRecord chatRecord)
	{
		if(sText == null || sText.length() < 1 ||
		   sNumber == null || chatRecord == null || sNumber.length() < 1)
		{
			return;
		}
		
		ChatInfo chatInfo = new ChatInfo();
		chatInfo.iType = 0;
		chatInfo.iFrom = 1;
		chatInfo.iSendState = 0;
		DateTime dTime = MeChatApp.mInstance.getDateTime();
		chatInfo.iDate = dTime.getNow();
		chatInfo.sContent = sText;
	
		chatInfo.sRevNumber = sNumber;

		//update database
		chatInfo.iId = chatRecord.insertChatRecord(chatInfo, sNumber);
		// A failed insert stops here, so nothing is queued and the recent list is left unchanged.
		if(chatInfo.iId  == -1)
		{
			return;
		}

		/* enqueue the message for uploading*/
		enQueueChatText(chatInfo, chatInfo.sContent, false);

		RecentInfo recentInfo = new RecentInfo();
		recentInfo.sContent = sText;
		recentInfo.iDate = chatInfo.iDate;
		recentInfo.sNumber = sNumber;
		recentInfo.friendInfo = null;

		// An empty channel id means a person-to-person chat; a channel chat updates its recent
		// entry through the record and the channel download listener.
		if(TextUtils.isEmpty(chatRecord.getChannelStrId()))		
			MeChatApp.mInstance.replaceRecentRecord(recentInfo, false, true, 1);
		else
			MeChatApp.mInstance.replaceRecentRecord(recentInfo, chatRecord, false, onDownloadMyChannel);
	}

	/**
	 * Matches a translation reply to the queued message with the same id and takes that message
	 * off the queue. An unknown id, or a JSON error, leaves msgInfo null, so no record is written.
	 */
	private void parseTrans(JSONObject jsonParent)
	{
		MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		int id;
		String sText = "";
		JSONObject jTran;
		MessageInfo msgInfo = null;

		try
		{
			jTran = jsonParent.getJSONObject("translate");
			sText = jTran.getString("text");
			id = jTran.getInt("id");

			findeMessageByTypeEx(11);

			/* find the sent message */
			int iIndex = findeMessageById(id);
			if(iIndex == -1)
				return;
			
			msgInfo = lsSendingQueue.get(iIndex); //save the object
			/* remove it from sending queue */
			lsSendingQueue.remove(iIndex);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		if(msgInfo != null && msgInfo.inObject instanceof ChatInfo)
		{
			ChatInfo chatInfo = ((ChatInfo)msgInfo.inObject);
			chatInfo.sTranText = sText;
			ChatRecord chatRecord = null;
			if(chatInfo.ischannel)			
			{
				chatRecord = getChatRecord(chatInfo.sSender, chatInfo.sRevNumber, true);
			}
			else
			{
				User stUser = MeChatApp.mInstance.getUser_2();
				// The message has already left the queue here, so without a user the translation
				// is kept only in memory.
				if(stUser == null)
					return ;
				
				chatRecord = getChatRecord(stUser.sNumber, chatInfo.sRevNumber, false);
			}

			chatRecord.UpdateTranText(sText, chatInfo.iId, chatInfo.sRevNumber);				
			
			// A record the UI has not opened is closed again after the update.
			if(chatRecord.bHaveOpened == false)
				chatRecord.Close();

			if(onUiSocketListen != null && iPage == 3)
			{
				onUiSocketListen.sendCallback(0, msgInfo);
			}
		}
	}


	/**
	 * Builds the new-friend notification. The static holder persists between calls, and its
	 * iUnread acts as a state of 0, 1 or 2. For example, a call with A gives the one-name text and
	 * unread 1; a later call with B gives the text formatted with "A,B" and unread 2; after that
	 * the text stays the same.
	 */
	public void notifyNewFriend(ArrayList<FriendInfo> lsName) {
		int iCount;
		String sContent = null;
		int iNewUnread = 0;	
		
		if(newFriendrecentInfo == null)
			newFriendrecentInfo = new RecentInfo();

		iCount = lsName.size();
		// An empty list returns before anything changes except creating the holder.
		if(iCount < 1)
			return;
		else if(iCount == 1) {
			if(newFriendrecentInfo.iUnread == 0)
			{
				sContent = getText(R.string.STR_NOTIFY_NEW_A_FRIEND).toString();
				sContent = String.format(sContent, lsName.get(0).getName());
				iNewUnread = 1;
			}
			else if(newFriendrecentInfo.iUnread == 1)
			{
				sContent = getText(R.string.STR_NOTIFY_NEW_MORE_FRIEND).toString();
				sContent = String.format(sContent, newFriendrecentInfo.friendInfo.getName()+","+
				                         lsName.get(0).getName());	
				iNewUnread = 2;
			}
			else
			{
				// Unread is capped at 2 and the earlier text is reused.
				iNewUnread = 2;
				sContent = newFriendrecentInfo.sContent;
			}
		} else if(iCount > 1) {
			if(newFriendrecentInfo.iUnread == 1)
			{
				sContent = getText(R.string.STR_NOTIFY_NEW_MORE_FRIEND).toString();
				sContent = String.format(sContent, newFriendrecentInfo.friendInfo.getName()+","+
				                         lsName.get(0).getName());	
				iNewUnread = 2;
			}
			else if(newFriendrecentInfo.iUnread == 0)
			{
				sContent = getText(R.string.STR_NOTIFY_NEW_MORE_FRIEND).toString();
				sContent = String.format(sContent, lsName.get(0).getName()+","+
				                         lsName.get(1).getName());	
				iNewUnread = 2;
			}
			else
			{
				iNewUnread = 2;
				sContent = newFriendrecentInfo.sContent;
			}
		}

		if(iNewUnread > 0 && sContent != null)
		{
			// The first friend of this batch becomes the stored friend, so the next single-friend
			// call pairs its name with this one.
			newFriendrecentInfo.sNumber = lsName.get(0).getPhoneNumber();
			newFriendrecentInfo.friendInfo = lsName.get(0);
			newFriendrecentInfo.iUnread = iNewUnread;
			newFriendrecentInfo.sContent = sContent;
	
			ChatInfo ChatInfo = new ChatInfo();
			ChatInfo.iType = 12;		
			
			// If the notification cannot be shown, the holder is dropped and the next call starts
			// again from unread 0.
			if(!chatNotify.show(newFriendrecentInfo, ChatInfo)){
				newFriendrecentInfo = null;
			}
		}		
	}
	
	/**
	 * Handles the user list reply; entries are read only when result is 1. A listed number found
	 * in the not-registered list is moved to the registered list, updated and stored.
	 */
	private void parseFriendlistInfo(JSONObject jsonParent)
	{
		JSONObject jsonObject;
		JSONArray jArray;
		String sNumber = null, sName = null, sBaner = null, sSign = null, sIcon = null;
		int i,iLen;
		FriendInfo friendInfo = null;
		long lLastTime = 0;
		boolean bFound = false, bOnline = false, bSystem = false;

		MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();

		try {
			jsonObject = jsonParent.getJSONObject("userlist");
			int result = jsonObject.getInt("result");
			if (result == 1) {
				jArray = jsonObject.getJSONArray("data");
				ArrayList<FriendInfo> lsZippi = MeChatApp.mInstance.getZippiList();
				ArrayList<FriendInfo> lsNotZippi = MeChatApp.mInstance.getNotZippiList();
				ArrayList<FriendInfo> lsFriend = MeChatApp.mInstance.getFriendList();
				iLen = jArray.length();

				DateTime dTime = MeChatApp.mInstance.getDateTime();
				ArrayList<FriendInfo> lsName = new ArrayList<FriendInfo>();

				for (i = 0; i < iLen; i++) {
					jsonObject = jArray.getJSONObject(i);
					sNumber = jsonObject.getString("phone");
					sName = jsonObject.getString("name");	
                    if(jsonObject.has("avatar")){
				       sIcon = jsonObject.getString("avatar");
                    }
					else{
						sIcon = null;
                    }
					if(jsonObject.has("signature")){
						sSign = jsonObject.getString("signature");
					}
					else{
						sSign = null;
					}
					if(jsonObject.has("home_banner")){
						sBaner = jsonObject.getString("home_banner");
					}else{
						sBaner = null;
					}

					if(MeChatApp.mInstance.isSystemNumber(sNumber))
						bSystem = true;
					else
						bSystem = false;

					//check whether he/she is online
					if(jsonObject.has("state")){
						bOnline = false;
						int iState = jsonObject.getInt("state");
						// Only state 5 marks the friend online; a missing state means offline.
						if(iState == 5)
							bOnline = true;
					}else{
						bOnline = false;
					}
					
					// Reset per entry. Values of 4 characters or fewer, and values that fail to
					// parse, leave it at 0.
					lLastTime = 0;
					if(jsonObject.has("last_action_dt")){
						String sLast = jsonObject.getString("last_action_dt");
						if(sLast != null && sLast.length() > 4){
							try {
								lLastTime = dTime.DateTimeEventParseUtc(sLast);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}

					for (int j = 0; j < lsNotZippi.size(); j++) {
						friendInfo = lsNotZippi.get(j);
						if (friendInfo.getPhoneNumber().equals(sNumber)) {
							bFound = true;
							friendInfo.setZippiUser(true);
							friendInfo.setNickName(sName);
							//update system notify,udpate name as NickName   
							if(bSystem)
								friendInfo.setName(sName);
							// Blocked friends are still updated but are left out of the
							// notification.
							if (!friendInfo.isBlocked())
								lsName.add(friendInfo);
							
							friendInfo.setIcon(sIcon);
							friendInfo.setSignature(sSign);
							friendInfo.setUpdateTime(dTime.getNow());
							friendInfo.setBanner(sBaner);
							
							friendInfo.setOnlineState(bOnline);
							friendInfo.setLastOnlineTime(lLastTime);

							lsZippi.add(friendInfo);	
							MeChatApp.mInstance.replaceFriendRecord(friendInfo);
							// Removing by index is fine here because the loop breaks right after.
							lsNotZippi.remove(j);
							ChatRecord chatRecord = MeChatApp.mInstance.getChatRecord();
							if(chatRecord != null){
								String sTemp = chatRecord.getChatNumber();
								if(sTemp != null && sTemp.equals(sNumber)){
									if(iPage == 3 && onUiSocketListen != null){
										downLoadAvatar(friendInfo);
									}
								}
							}
							break;
						}
					}
				}

				// bFound is never reset, so one match anywhere in the array is enough to notify.
				if (bFound && friendInfo != null)
					notifyNewFriend(lsName);

				// just one user
				if (!bFound && iLen == 1) {
					for (i = 0; i < lsFriend.size(); i++) {
						friendInfo = lsFriend.get(i);
						if (friendInfo.getPhoneNumber().equals(sNumber)) {
							friendInfo.setZippiUser(true);
							friendInfo.setNickName(sName);
							//update system notify,udpate name as NickName   
							if(bSystem)
								friendInfo.setName(sName);
							friendInfo.setIcon(sIcon);
							friendInfo.setSignature(sSign);
							friendInfo.setBanner(sBaner);
							friendInfo.setUpdateTime(dTime.getNow());
							
							friendInfo.setOnlineState(bOnline);
							friendInfo.setLastOnlineTime(lLastTime);

							MeChatApp.mInstance.replaceFriendRecord(friendInfo);

							ChatRecord chatRecord = MeChatApp.mInstance.getChatRecord();
							if(chatRecord != null){
								String sTemp = chatRecord.getChatNumber();
								if(sTemp != null && sTemp.equals(sNumber))
								{
									if(iPage == 3 && onUiSocketListen != null){
										downLoadAvatar(friendInfo);
									}
								}
							}

							break;
						}
					}
				}
			}

			// The tip is shown on these pages even when result is not 1.
			if(onUiSocketListen != null && (iPage == 4 || iPage == 3 || iPage == 30 || iPage == 40 || iPage == 113))
				onUiSocketListen.showMessageTip(3, null);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On result 1 the pending signature is committed, the update count is raised and the user is
	 * saved. iResult 0 means success and 1 means failure, including malformed JSON. Pages 4 and 70
	 * get the tip whatever the result.
	 */
	private void parseUpdateSign(JSONObject jsonParent)
	{
		MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage =  MeChatApp.mInstance.getOnUiSocketPage();
		JSONObject jRes;
		int iResult = 0;
								
		try {
			jRes = jsonParent.getJSONObject("signature");
			if (jRes.getInt("result") == 1) {
				iResult = 0;
				User stUser = MeChatApp.mInstance.getUser_2();
				stUser.iUpdateCount++;
				stUser.sSign = stUser.sTmpSign;		
				MeChatApp.mInstance.saveUser();
			} 
			else
				iResult = 1;
		} catch (JSONException e) {
			iResult = 1;
			e.printStackTrace();
		}

		if(onUiSocketListen != null)
		{
			if(iPage == 14)
				onUiSocketListen.sendCallback(iResult, null);
			else if(iPage == 4)
				onUiSocketListen.showMessageTip(9, null);
			else if(iPage == 70)
				onUiSocketListen.showMessageTip(9, null);
		}
	}

	/**
	 * Same flow as parseUpdateSign, for the pending nickname.
	 */
	private void parseChangeNickname(JSONObject jsonParent)
	{
		MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
		int iPage =  MeChatApp.mInstance.getOnUiSocketPage();
								    
		JSONObject jRes;
		int iResult = 0;

		try {
			jRes = jsonParent.getJSONObject("modify");
			if (jRes.getInt("result") == 1) {
				iResult = 0;
				User stUser = MeChatApp.mInstance.getUser_2();
				stUser.sNickname = stUser.sTmpNickname;
				stUser.iUpdateCount++;
				MeChatApp.mInstance.saveUser();
			} 
			else
				iResult = 1;
		} catch (JSONException e) {
			iResult = 1;
			e.printStackTrace();
		}
		if(onUiSocketListen != null)
		{
			if(iPage == 13)
				onUiSocketListen.sendCallback(iResult, null);
			else if(iPage == 4)
				onUiSocketListen.showMessageTip(10, null);
			else if(iPage == 70)
				onUiSocketListen.showMessageTip(10, null);
		}

	}

    /**
     * Each msglist element can hold several keys; every known key is dispatched with the whole
     * element. Unknown keys are ignored.
     */
    private void parseData(String sData)
    {
         String sCallback;
		JSONObject jObj, jsonParent;
		boolean bFoundRefer = false;
		String sName;
		String referStrl = null;

		try {
			jsonParent = new JSONObject(sData);		
			JSONArray msglist = null;
			
			if (jsonParent.has("refer")) {
				referStrl = jsonParent.getString("refer");
				if (referStrl != null && referStrl.length() > 0)
					bFoundRefer = true;
			}
			
			if(jsonParent.has("error"))
			{
				parseError(jsonParent);				
			}
			
			if (jsonParent.has("msglist")) {
				msglist = jsonParent.getJSONArray("msglist");

				for (int i = 0; i < msglist.length(); i++) {
					jObj = msglist.getJSONObject(i);
					JSONArray jArr = jObj.names();
					if (jArr == null)
						continue;
					
					for (int j = 0; j < jArr.length(); j++) {
						sName = jArr.getString(j);

						if (sName.equalsIgnoreCase("register"))
						{
							parseRegedit(jObj);
						}
						else if (sName.equalsIgnoreCase("login"))
						{
							parseLogin(jObj);
						}
						else if (sName.equalsIgnoreCase("changepwd"))
						{
							parsePassword(jObj);
						}
						else if (sName.equalsIgnoreCase("send"))
						{
							parseSendCallback(jObj);
						}
						else if (sName.equalsIgnoreCase("error"))
						{
							parseError(jObj);
						}
						else if (sName.equalsIgnoreCase("push"))
						{
							// This returns from the whole method, so later entries are skipped and
							// no refer acknowledgement is queued.
							if(MeChatApp.mInstance.getAvailaleSize() < 1L)
								return;
							parsePush(jObj, bFoundRefer);
						}
						else if (sName.equalsIgnoreCase("translate"))
						{
							parseTrans(jObj);
						}
						else if (sName.equalsIgnoreCase("userlist"))
						{
							parseFriendlistInfo(jObj);
						}
						else if (sName.equalsIgnoreCase("groupnew"))
						{
							parseGroupCreate(jObj);
						}
						else if (sName.equalsIgnoreCase("grouplist"))
						{
							parseGrouplistInfo(jObj, false);
						}
						else if (sName.equalsIgnoreCase("mygrouplist"))
						{
							parseGrouplistInfo(jObj, true);
						}
						else if (sName.equalsIgnoreCase("groupuserdelete"))
						{
							parseGroupMember(jObj, 1002);
						}
						else if (sName.equalsIgnoreCase("groupuseradd"))
						{
							parseGroupMember(jObj, 1000);
						}
						else if (sName.equalsIgnoreCase("groupadminadd"))
						{
							parseGroupMember(jObj, 1003);
						}
						else if (sName.equalsIgnoreCase("groupadmindel"))
						{
							parseGroupMember(jObj, 1001);
						}
						else if (sName.equalsIgnoreCase("GroupAdminDelSetNew"))
						{
							parseGroupMember(jObj, 1004);
						}
						else if (sName.equalsIgnoreCase("tips"))
						{
							parseTips(jObj);
						}
						else if (sName.equalsIgnoreCase("signature"))
						{
							parseUpdateSign(jObj);
						}
						else if (sName.equalsIgnoreCase("modify"))
						{
							parseChangeNickname(jObj);
						}
						else if (sName.equalsIgnoreCase("config"))
						{
							parseConfig(jObj);
						}
						else if (sName.equalsIgnoreCase("system_informs"))
						{
							parseSystemInfo(jObj, bFoundRefer);
						}
					}
				}
			}
			
			// The acknowledgement goes out only after all entries are handled and only when refer
			// is non-empty. The shared map is reused, and its key is overwritten on each call.
			if(bFoundRefer)
			{
				if(hashRefer == null)
				  hashRefer = new HashMap<String, Object>();
				
				hashRefer.put("refer", referStrl);
				sCallback = Common.GenJson("callbackreceived", hashRefer);
				enQueueMsgByEventDel(sCallback, MessageInfo.getMessageId(), 13, null);
			}

			} catch (JSONException e) {
				e.printStackTrace();
			}
    }

	/**
	 * Prefers the friend's source number, then adjusts it to the user's country code, with any
	 * leading "+" removed for matching. With code "+62" and number "621234": if the subscriber id
	 * starts with "510", the result is "+621234"; otherwise it is "1234". Numbers already starting
	 * with "+" or "00" are left as they are.
	 */
	public static void SendChatSms(Context context, String PhoneNumber, String Text)
	{
		boolean bFound = false;
		String sNew = null;	
		ArrayList<FriendInfo> lsFriendInfos = MeChatApp.mInstance.getFriendList();
		for(FriendInfo friendInfo:lsFriendInfos){
			if(friendInfo.getPhoneNumber().equalsIgnoreCase(PhoneNumber))	{
				bFound = true;
				sNew = friendInfo.getSrcNumber();
				Common.LogEx("SendChatSms src number:"+sNew);
				break;
			}
		}
		
		if(!bFound)
			sNew = PhoneNumber;
		
		User stUser = MeChatApp.mInstance.getUser_2();
			
		boolean bAdd = sNew.startsWith("+");		
		boolean bOO = sNew.startsWith("00");
		String sImsi = Common.GetSubscriberId(context);

		if(stUser != null && stUser.sCode != null){
			String sCode = stUser.sCode;
			if(stUser.sCode.startsWith("+"))
				sCode = sCode.substring(1);

			if(sImsi.startsWith("510")){
				if(!bAdd && !bOO){
					if(sNew.startsWith(sCode))
						sNew = "+"+sNew;
					else if(!sNew.startsWith("0") && stUser.sCode.equalsIgnoreCase("62"))
						sNew = "+62" + sNew;
				}
			}else{
				if(!bAdd && !bOO)
					if(sNew.startsWith(sCode))
						sNew = sNew.substring(sCode.length());
			}
		}
	
		SendSms(context, sNew, Text);
	}

	public void SendSms(String PhoneNumber, String Text)
	{
		SendSms(this, PhoneNumber, Text);
	}
		
	@SuppressWarnings("deprecation")
	public static void SendSms(Context context, String PhoneNumber, String Text)
	{
		// Failure is reported by broadcast, not by exception. An empty text is still sent.
		if(PhoneNumber == null || PhoneNumber.length() < 1 || Text == null){
			Intent intent = new Intent();
			intent.putExtra("phone", PhoneNumber);
			intent.setAction("com.maxitch.mechat.sms.send.error");
			context.sendBroadcast(intent);			
			return;
		}
		
	    SmsManager sm = SmsManager.getDefault();  
	    
		Intent i1 = new Intent("com.maxitch.mechat.sms.send");
	    i1.putExtra("phone", PhoneNumber);
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per action, so its
	    // "phone" extra always holds the latest number.
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i1, PendingIntent.FLAG_UPDATE_CURRENT);        
	        
		Intent i2 = new Intent("com.maxitech.mechat.sms.delivered");
		i2.putExtra("phone", PhoneNumber);
	    PendingIntent pi2 = PendingIntent.getBroadcast(context, 0, i2, PendingIntent.FLAG_UPDATE_CURRENT);        
	    
	   	// 70 characters is the single-message limit for UCS-2 text. Longer text is split, and
	   	// every part reports through the same sent and delivered intents.
	   	if(Text.length() > 70)  {
    		ArrayList<String> msgs = sm.divideMessage(Text);
    		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
    		ArrayList<PendingIntent> deliveryIntents =new ArrayList<PendingIntent>();
    		for(int i = 0; i < msgs.size(); i++){
    			sentIntents.add(pi);
    			deliveryIntents.add(pi2);
    		}
    		
    		sm.sendMultipartTextMessage(PhoneNumber, null, msgs, sentIntents, deliveryIntents);
    	}else  
    		sm.sendTextMessage(PhoneNumber, null, Text, pi, pi2);
	   	Common.LogEx("send number:"+PhoneNumber+" text:"+Text);
    }
 
	/**
	 * Counts each time a brand-new client is created, not each connect() on an existing one.
	 */
	private int iConnectRetryIndex = 0;

	/**
	 * Types 0 to 9 need a non-empty name, because it fills the %s of the chosen string. Type 10
	 * needs no name. Any other type is dropped without logging. The stored log entry always has
	 * iType 8, whatever iType was passed in.
	 */
	public void saveActivityLog(int iType, String sName, String sNumber, int iCustomerID) {
		if (sName == null || sName.length() < 1) {
			if (iType != 10) {
				return;
			}
		}

		MyRequestLogAdpter.RequestLogInfo requestLog = new MyRequestLogAdpter.RequestLogInfo();
		requestLog.iDate = MeChatApp.mInstance.getDateTime().getNow();
		requestLog.iType = 8;
		requestLog.sNumber = sNumber;
		requestLog.iCustomerID = iCustomerID;

		String str;
		switch (iType) {
			case 0:
				str = getText(R.string.STR_INVITE_FRIEND_LOG).toString();
				break;
			case 1:
				str = getText(R.string.STR_FRIEND_INVITE_LOG).toString();
				break;
			case 2:
				str = getText(R.string.STR_ACCPECT_FRIEND_LOG).toString();
				break;
			case 3:
				str = getText(R.string.STR_FRIEND_ACCEPT_LOG).toString();
				break;
			case 4:
				str = getText(R.string.STR_DENY_INVITE_LOG).toString();
				break;
			case 5:
				str = getText(R.string.STR_FRIEND_DENY_LOG).toString();
				break;
			case 6:
				str = getText(R.string.STR_CANCEL_INVITE_LOG).toString();
				break;
			case 7:
				str = getText(R.string.STR_FRIEND_CANCEL_LOG).toString();
				break;
			case 8:
				str = getText(R.string.STR_BLOCK_LOG).toString();
				break;
			case 9:
				str = getText(R.string.STR_UNBLOCK_LOG).toString();
				break;
			case 10:
				requestLog.sContent = getText(R.string.STR_UNBLOCK_ALL_LOG).toString();
				MeChatApp.mInstance.insertRequestLog(requestLog);
				return;
			default:
				return;

		}

		requestLog.sContent = String.format(str, sName);
		MeChatApp.mInstance.insertRequestLog(requestLog);
	}

	/**
	 * The iType values 31, 32, 33 and 34 map to log types 0, 2, 4 and 6. Local friend records
	 * change before anything is sent. With bShowTips false, no network check is made and the
	 * request is still queued. Returns false only for a missing user, a missing friend, customer
	 * ID -1 or an unknown type.
	 */
	public boolean friendRequest(int iType, FriendInfo friendInfo, boolean bShowTips) {
		boolean bResult = false;
		if (bShowTips == true) {
			if (bNetWorkOK == false) {
				MeChatApp.mInstance.showToast(R.string.STR_SEND_MESSAGE_NO_NETWORK);
				return false;
			}
		}
		User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser == null || stUser.sNumber == null || stUser.sNumber.length() < 1 || friendInfo == null || friendInfo.getCustomerID() == -1) {
			return bResult;
		}

		friendInfo.setZippiUser(true);
		switch (iType) {
			case 31:
				saveActivityLog(0, friendInfo.getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());
				String sortString =	HanziToPinyin.getFirstPinYin(friendInfo.getNickName());
				friendInfo.setSortLetters(sortString);
				friendInfo.iDBType = 3;
				MeChatApp.mInstance.replaceFriendByType(friendInfo, 3);
				
				MeChatApp.mInstance.replaceExtensionInfo(friendInfo.getCustomerID(), friendInfo.friendExtensionInfo, 3);
				if(friendInfo.friendExtensionInfo != null) {
					MeChatApp.mInstance.insertPhotoList(friendInfo.friendExtensionInfo.getPhotoList(), 3);
				}
				
				// Copies the cached icon into the friend icon directory once. An existing
				// destination is never overwritten.
				String sName = friendInfo.getIconOnlyName();
				File fileOld = new File(MatchFriendInfo.fileDirString, sName);
				File fileDes = new File(FriendInfo.getFriendIconDir(), sName);
				try {
					if (!fileDes.exists() && fileOld.exists()){
						Common.copyFile(fileOld, fileDes);
					}	
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				
				break;

			case 32:
				saveActivityLog(2, friendInfo.getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());
				FriendInfo newFriendInfo = MeChatApp.mInstance.transferFriend(2, 0, friendInfo.getCustomerID(), true);
				if(newFriendInfo == null ){
					newFriendInfo = friendInfo;
				}
				// Only non-contacts take the nickname, so a name already saved as a contact is
				// kept.
				if(newFriendInfo.isContact() == false ){
					newFriendInfo.setName(friendInfo.getNickName());
				}
				newFriendInfo.setZippiUser(true);
				newFriendInfo.setContact(true);
				String code = friendInfo.getSortLetters();
				if(code == null || code.length() < 1){
					code = HanziToPinyin.getFirstPinYin(friendInfo.getName());
					newFriendInfo.setSortLetters(code);
				}
				String number = newFriendInfo.getSrcNumber();
				if(number == null || number.length() < 1){
					// Example: phone number 8613800000000 is stored as +8613800000000.
					number = "+" + friendInfo.getPhoneNumber();
					newFriendInfo.setSrcNumber(number);
				}
				// Listed before the phone-book write, so that the contact sync it sets off keeps
				// this app user rather than adding the new contact as a non-user.
				if (MeChatApp.mInstance.FindFriendByNumber(newFriendInfo.getPhoneNumber()) == null)
					MeChatApp.mInstance.AddtoFriendList(newFriendInfo);
				// Set before updateSystemContact so that the system contact write is not reported
				// as a new friend.
				SynContact.bNotShowNewFriend = true;
				FriendView.updateSystemContact(this, friendInfo.getName(), number, false);
				MeChatApp.mInstance.replaceFriendRecord(newFriendInfo);
				break;
			case 33:
				saveActivityLog(4, friendInfo.getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());
				MeChatApp.mInstance.removeFriendByType(2, friendInfo);
				break;
			case 34:
				saveActivityLog(6, friendInfo.getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());
				MeChatApp.mInstance.removeFriendByType(3, friendInfo);
				break;
			default:
				return bResult;
		}

		DateTime dtTime = MeChatApp.mInstance.getDateTime();
		long iNow = dtTime.getNow();

		ChatSocketMsgInfo socketMsg = new ChatSocketMsgInfo();
		socketMsg.iChatId = stUser.iId;
		socketMsg.iType = iType;
		socketMsg.sContent = "";
		socketMsg.iDate = iNow;
		socketMsg.sSender = stUser.sNumber;
		socketMsg.sReceiver = friendInfo.getPhoneNumber();
		socketMsg.sUrl = "";
		socketMsg.bResend = false;
		// The row is stored first so that its iId exists before the JSON is queued.
		socketMsg.iId = ChatSocketMsgInfo.insertSend(socketMsg);

		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		hashJson.put("sender", stUser.sNumber);
		hashJson.put("name", stUser.sNickname);
		hashJson.put("type", iType);
		hashJson.put("content", "");
		hashJson.put("receiver", friendInfo.getPhoneNumber());
		hashJson.put("id", stUser.iId);
		String sTime = dtTime.parseDateTime(iNow);
		hashJson.put("time", sTime);
		String json = Common.GenJson("send", hashJson);
 
		// Event type 7 is never moved to the sending queue in deQueue. It is sent once and then
		// dropped.
		enQueueMsgByEvent(json, stUser.iId, 7, null);
		bResult = true;
		return bResult;
	}
	
	public void translate(FriendInfo friendInfo, ChatInfo chatInfo) {
		// If either the name or the code is missing, the default language code is used. Only the
		// code is sent as "target".
		String target = friendInfo.getLangName();
		String code = friendInfo.getLangCode();
		if(target == null || code == null || target.length() < 1 || code.length() < 1) {
			TransAdpter.LangInfo info = FriendInfo.getLangInfo();
			code = info.sCode;
		}
		int id = MessageInfo.getMessageId();
		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		hashJson.put("id", id);
		hashJson.put("target", code);
		hashJson.put("text", chatInfo.sContent);
		String json = Common.GenJson("translate", hashJson);
		this.enQueueMsgByEvent(json, id, 9, chatInfo);
	}
	
	private void reLogin() {
		// In-flight messages are appended after whatever is already waiting, so they are resent
		// after the queued ones, not before.
		for (MessageInfo info : lsSendingQueue) {
			lsSendQueue.add(info);
		}
		lsSendingQueue.clear();
		User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser != null) {
			sendLogin(stUser);
		}
	}

	public static final String GetHeartBeatString() {
		return "{\"heartbeat\": \"1\"}";
	}

	public static boolean WebSocketClientSend(CustomWebSocketClient mCustomWSClient, String json, boolean isHeart) {
		boolean bSendOk = false;
		if (json == null || mCustomWSClient == null) {
			return bSendOk;
		}

		// A client that is still connecting is refused here as well.
		if (mCustomWSClient.isClosed() || mCustomWSClient.isOpen() == false) {
			return bSendOk;
		}

		// Prefix the JSON object with the session token
		try {
			// Only a JSON object gets the token. For example, {"a":1} becomes {"token":"T","a":1}.
			// Any other text is sent unchanged.
			if (json.startsWith("{")) {
				json = "{\"token\":\"" + User.getToken() + "\"," + json.substring(1);
			}
		}catch (Exception e){
			Common.LogEx("WebSocketClientSend:"+e.getMessage());
		}

		Common.LogDebug("WebSocketClientSend:send text length:\n " + json.length());

		if (mCustomWSClient.isOpen()) {
			try {
				// Heartbeats skip the available-size check, so the connection keeps alive even
				// when normal sends are refused.
				if (MeChatApp.mInstance.getAvailaleSize() < 1L && !isHeart) {
					return bSendOk;
				}

				if (MeChatApp.mInstance.bUseCookiess) {
					// Wrap the payload as {"p0":cookie,"p1":encoded data}
					int index = MeChatApp.mInstance.jni_get_cookiessIndex();
					String cookies = MeChatApp.mInstance.jni_get_cookiess(index);
					String cookiesData =  MeChatApp.mInstance.jni_request_cookiess(index, json);
					StringBuilder builder = MeChatApp.mInstance.getBuilder();
					builder.append("{\"p0\":\"").append(cookies).append("\",\"p1\":\"").append(cookiesData).append("\"}");
					mCustomWSClient.send(builder.toString());
					// The cookie value is released only after a successful send. If send throws,
					// this line is skipped.
					MeChatApp.mInstance.jni_release_cookiess(cookies);
				} else {
					mCustomWSClient.send(json);
				}

				bSendOk = true;

			}catch(WebsocketNotConnectedException e){
				e.printStackTrace();
			}
		}

		return bSendOk;
	}


	private void checkSendHeartBeat() {
		long currentTime = SystemClock.elapsedRealtime();
		// elapsedRealtime keeps counting through sleep and ignores wall-clock changes. The
		// heartbeat goes out after more than 120000 ms without a send.
		if (currentTime - iSendHeartTime > defaultSendHeartTime) {
			WebSocketClientSend(webSocketClient, GetHeartBeatString(), true);
			iSendHeartTime = currentTime;
		}
	}

	public void deQueue() {

		// removeMessages comes before the new delayed message, so repeated calls leave only one
		// message 2 pending.
		if (this.webSocketClient == null || this.webSocketClient.isClosed() || this.webSocketClient.isOpen() == false) {
			handler.removeMessages(2);
			handler.sendEmptyMessageDelayed(2, 800L);
			return;
		}

		User user = MeChatApp.mInstance.getUser_2();
		if (user == null || user.bLogin == false) {
			// A login is prepared only when none is already pending.
			if (user != null && loginMessageInfo == null) {
				sendLogin(user);
			}
			handler.sendEmptyMessageDelayed(1, 100L);

			return;
		}

		// Idle path: a friend sync takes priority. A heartbeat is checked only when no sync was
		// started, and the next pass comes after 5000 ms.
		if (this.lsSendQueue.size() < 1) {
			if (SynFriendFromServer(false) == false) {
				checkSendHeartBeat();
			}

			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 5000L);
		} else {
			MessageInfo info = lsSendQueue.get(0);
			Common.LogEx("send:"+ info.sData);
			// On a failed send the message stays at the head of the queue and no pass is scheduled
			// from here.
			if (WebSocketClientSend(webSocketClient, info.sData, false) == false) {
				return;				
			}
			// Messages kept for a reply wait in lsSendingQueue. Messages marked bsendRemove of
			// type 7 or 10 also delete their stored send row.
			if (info.bsendRemove == false) {
				if (info.iEventType != 7) {
					lsSendingQueue.add(info);
				}
			}else{
				if( info.iEventType ==  10 ||
						info.iEventType ==  7){
					ChatSocketMsgInfo mMsg = (ChatSocketMsgInfo) info.inObject;
					if(mMsg != null){
						ChatSocketMsgInfo.deleteSend(mMsg.iId);
					}
				}
			}

			lsSendQueue.remove(0);
			// A real send counts as activity, which pushes back the next heartbeat.
			iSendHeartTime = SystemClock.elapsedRealtime();
			handler.sendEmptyMessageDelayed(1, 100L);
		}
	}

	public void SocketClose() {
		if (webSocketClient != null) {
			webSocketClient.close();
		}
	}

	public void Connect() {
	}
	 
	private void webSocktContect(){
		if (bNetWorkOK == false) {
			return;
		}
		// The first call creates and connects a client. Later calls reconnect only when the client
		// is unconnected or closed and no connect is marked in progress.
		if (webSocketClient == null) {
			ServerConfig server = MeChatApp.mInstance.getServerInfo();
			if (server == null || server.sImServer.length() < 1) {
				return;
			}
			String url = server.sImServer;
			iConnectRetryIndex++;
			Common.LogEx("webSocktContect serverConfig.sImServer:" + url);
			webSocketClient = new CustomWebSocketClient(URI.create(url), new Draft_17(),handler);
			
			webSocketClient.connect();
			return;
		}
		
		if (webSocketClient.getReadyState() == WebSocket.READYSTATE.NOT_YET_CONNECTED || webSocketClient.isClosed()) {
			try {
				if (bConnecting == false) {
					webSocketClient.connect();
					bConnecting = true;
				}
			} catch (Exception e) {
				// The failed client is dropped so that the next call builds a new one.
				bConnecting = false;
				webSocketClient.close();
				webSocketClient = null;
			}

		}
	}
	
	private void CloseNotify(){
		chatNotify.closeNotify();
	}

  
	public void openWebsockect() {
		handler.sendEmptyMessage(2);
	}
	
	/**
	 * The login is held in loginMessageInfo and is not put in lsSendQueue. Removing message 8
	 * first collapses repeated calls into one, fired 1000 ms after the latest. Message 2 is posted
	 * at once.
	 */
	public void sendLogin(User stUser,boolean isManually) {
		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		hashJson.put("phone", stUser.sNumber);
		hashJson.put("passwd", stUser.sPassword);
		hashJson.put("countrycode", stUser.sCode);
		hashJson.put("source", "imes");
		hashJson.put("lan" , MeChatApp.mInstance.getCurrentLanguage());
		if(isManually)
			hashJson.put("manually","1");
		Common.CombineHash(this, hashJson);
		String json = Common.GenJson("login", hashJson);
		MessageInfo info = new MessageInfo();
		info.iEventType = 0;
		info.sData = json;
		info.inObject = stUser;
		info.bSend = false;
		loginMessageInfo = info;
		handler.removeMessages(8);
		handler.sendEmptyMessageDelayed(8, 1000L);
		handler.sendEmptyMessage(2);
	}
	public void sendLogin(User stUser) {
		sendLogin(stUser,false);
	}

	public void sendRegedit(User stUser) {
		// Only one registration can be pending. Further calls are ignored while regeditMessageInfo
		// is set.
		if (regeditMessageInfo != null) {
			return;
		}

		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		hashJson.put("phone", stUser.sNumber);
		hashJson.put("passwd", stUser.sPassword);
		hashJson.put("countrycode", stUser.sCode);
		hashJson.put("source", "imes");
		Common.CombineHash(this, hashJson);
		String json = Common.GenJson("register", hashJson);
		MessageInfo info = new MessageInfo();
		info.iEventType = 0;
		info.sData = json;
		info.inObject = stUser;
		info.bSend = false;
		regeditMessageInfo = info;
		handler.sendEmptyMessageDelayed(9, 100L);
		handler.sendEmptyMessage(2);
	}

	public void sendForgetPassword(User stUser) {
		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		hashJson.put("phone", stUser.sNumber);
		hashJson.put("newpwd", stUser.sPassword);
		String json = Common.GenJson("changepwd", hashJson);
		MessageInfo info = new MessageInfo();
		info.iEventType = 11;
		info.sData = json;
		info.inObject = stUser;
		info.bSend = false;
		passwordMessageInfo = info;
		handler.sendEmptyMessageDelayed(10, 100L);
		handler.sendEmptyMessage(2);
	}

	public boolean isNeedWorkOk() {
		// Unlike deQueue, a client that is not yet open passes this check. It then reaches the
		// final isOpen test and returns false.
		if (this.webSocketClient == null || this.webSocketClient.isClosed()) {
			handler.removeMessages(2);
			handler.sendEmptyMessageDelayed(2, 800L);
			return false;
		}
		User user = MeChatApp.mInstance.getUser_2();
		if (user == null || user.bLogin == false) {
			handler.sendEmptyMessageDelayed(1, 100L);
			return false;
		}
		if (this.webSocketClient != null && this.webSocketClient.isOpen()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Clears the create, add-member, exit and delete-member requests. The admin types 105, 106 and
	 * 107 are left queued.
	 */
	public void cleanCreateGroupQuequ(){
		removeQueueMsgByEventType(100);
		removeQueueMsgByEventType(103);
		removeQueueMsgByEventType(104);
		removeQueueMsgByEventType(102);
	}

	public void sendCreateGroup(String title, List<String> listFriend) {
		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		// Each group request first removes any queued request of its own event type. Only the
		// newest request of each kind is kept.
		removeQueueMsgByEventType(100);
		hashJson.put("name", title);
		hashJson.put("phones", listFriend);
		String json = Common.GenJson("groupnew", hashJson);
		int id = MessageInfo.getMessageId();
		enQueueMsgByEventDel(json, id, 100, hashJson);
	}

	public void sendGroupAddMember(String groupID, List<String> listMember) {

		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		removeQueueMsgByEventType(103);
		hashJson.put("groupid", groupID);
		hashJson.put("phones", listMember);
		String json = Common.GenJson("groupuseradd", hashJson);
		int id = MessageInfo.getMessageId();
		this.enQueueMsgByEventDel(json, id, 103, hashJson);
	}

	public void sendGroupRemoveAdmin(String groupid, List<String> list) {
		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		removeQueueMsgByEventType(106);
		hashJson.put("groupid", groupid);
		hashJson.put("phones", list);
		String json = Common.GenJson("groupadmindel", hashJson);
		int id = MessageInfo.getMessageId();
		this.enQueueMsgByEventDel(json, id, 106, hashJson);
	}

	public void sendGroupSetAdmin(String groupid, ArrayList<String> listMember) {
		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		removeQueueMsgByEventType(105);
		hashJson.put("groupid", groupid);
		hashJson.put("phones", listMember);
		String json = Common.GenJson("groupadminadd", hashJson);
		int id = MessageInfo.getMessageId();
		this.enQueueMsgByEventDel(json, id, 105, hashJson);
	}
	
	public void sendGroupDelAdminSetNew(String groupid, ArrayList<String> listMember) {
		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		removeQueueMsgByEventType(107);
		hashJson.put("groupid", groupid);
		hashJson.put("phones", listMember);
		String json = Common.GenJson("GroupAdminDelSetNew", hashJson);
		int id = MessageInfo.getMessageId();
		this.enQueueMsgByEventDel(json, id, 107, hashJson);
	}
	
 
	public void sendExitGroup(String groupid, String who) {
		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		removeQueueMsgByEventType(104);
		hashJson.put("groupid", groupid);
		hashJson.put("phone", who);
		String json = Common.GenJson("groupuserdelete", hashJson);
		int id = MessageInfo.getMessageId();
		// Put in after the JSON is built, so "exit" is not sent. It only marks the map handed to
		// the queue, which tells this request (type 104) apart from sendDeleteMemeber (type 102).
		// Both use the same command.
		hashJson.put("exit", true);
		this.enQueueMsgByEventDel(json, id, 104, hashJson);
	}

	public void sendDeleteMemeber(String groupid, String who) {
		HashMap<String, Object> hashJson = new HashMap<String, Object>();
		removeQueueMsgByEventType(102);
		hashJson.put("groupid", groupid);
		hashJson.put("phone", who);
		String json = Common.GenJson("groupuserdelete", hashJson);
		int id = MessageInfo.getMessageId();
		this.enQueueMsgByEventDel(json, id, 102, hashJson);
	}

    /**
     * 群组创建事件
     */
    private void parseGroupCreate(JSONObject jsonParent)
    {
        FriendInfo stGroup = null;
        MeChatApp.OnUiSocketListen stListen = MeChatApp.mInstance
                .getOnUiSocketListen();
        int iPage = MeChatApp.mInstance.getOnUiSocketPage();
        try
        {
            JSONObject jsonChild = jsonParent.getJSONObject("groupnew");
            int iResult = jsonChild.getInt("result");

            if (iResult == 1)
            {
                String sGroupId = jsonChild.getString("groupid");
                // A group id that fails the group-number check is treated like a missing one. No
                // group is built, and the callback still fires with null.
                if(sGroupId != null && !MeChatApp.mInstance.isGroupNumber(sGroupId))
                    sGroupId = null;
                if (sGroupId != null)
                {
                    JSONArray arrUsers;

                    if (jsonChild.has("userlist") && !jsonChild.isNull("userlist"))
                        arrUsers = jsonChild.getJSONArray("userlist");
                    else
                        arrUsers = null;

                    stGroup = new FriendInfo();
                    stGroup.setPhoneNumber(sGroupId);

                    if (jsonChild.has("group_title"))
                    {
                        String sGroupName = jsonChild.getString("group_title");
                        stGroup.setName(sGroupName);
                    }
                    
                    parseGroupMemberList(stGroup, arrUsers);
                }

            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // The callback fires on pages 10 and 30 whatever the outcome, with a null group on
        // failure, bad id or JSON error.
        if (stListen != null &&(iPage == 10
                || iPage == 30))
        {
            stListen.sendCallback(0, stGroup);
        }
    }
    
    
    /**
     * Merges a server member list into the group's member store, keeping records already known. A
     * null list leaves the group untouched.
     */
    private void parseGroupMemberList(FriendInfo stGroup, JSONArray arrUserList)
    {
        if (arrUserList == null)
            return;

        DateTime date = MeChatApp.mInstance.getDateTime();
        String sPhone;
        long lLastActionDt=0;
        boolean bMaster;
        boolean bOnline;
        FriendInfo stRecord;
        String sName;
        String sSortText;
        String sIcon;
        String sTitle;
        String sBanner;
        boolean bNeedUpdateIc;
        int iState;

        ArrayList<FriendInfo> lsFriend = MeChatApp.mInstance.getFriendList();

        if (arrUserList != null)
        {
            if (stGroup.memberDB == null)
            {
                stGroup.memberDB = new MemberDB(stGroup.getPhoneNumber());
            }

            stRecord = null;
            ArrayList<FriendInfo> lsOldUsers = new ArrayList<FriendInfo>();
            if (stGroup.memberDB.getMembers() != null)
                lsOldUsers.addAll(stGroup.memberDB.getMembers());

            // Master flags are cleared first so that only members sent with "master" true in this
            // list end up as masters.
            stGroup.memberDB.cleanMaster();
            // An empty list marks the group dissolved. The loop then adds nobody, and every old
            // member is removed below.
            if (arrUserList.length() == 0)
            {
                stGroup.setDisolved(true);
            }

            for (int k = 0; k < arrUserList.length(); k++)
            {
                try
                {
                    bNeedUpdateIc = false;
                    bOnline = false;
                    stRecord = null;
                    JSONObject jsonUser = arrUserList.getJSONObject(k);
                    sPhone = jsonUser.getString("phone");
                    sName = jsonUser.getString("name");
                    if (jsonUser.has("avatar"))
                        sIcon = jsonUser.getString("avatar");
                    else
                        sIcon = null;

                    if (jsonUser.has("signature"))
                        sTitle = jsonUser.getString("signature");
                    else
                        sTitle = null;

                    if (jsonUser.has("home_banner"))
                        sBanner = jsonUser.getString("home_banner");
                    else
                        sBanner = null;

                    bMaster = jsonUser.getBoolean("master");

                    if (jsonUser.has("state"))
                    {
                        iState = jsonUser.getInt("state");
                        // Only state 5 counts as online. A missing or different state leaves the
                        // member offline.
                        if (iState == 5)
                            bOnline = true;
                    }
                    // This is reset for every entry so one member's time never carries over to the
                    // next. It stays 0 if the field is missing, 4 characters or shorter, or fails
                    // to parse.
                    lLastActionDt = 0;
                    if (jsonUser.has("last_action_dt"))
                    {
                        String sLADt = jsonUser.getString("last_action_dt");
                        if (sLADt != null && sLADt.length() > 4)
                        {
                            try
                            {
                                lLastActionDt = date
                                        .DateTimeEventParseUtc(sLADt);
                            } catch (ParseException e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }
                } catch (Exception e)
                {
                    // One malformed entry ends the whole merge. Members handled before it stay
                    // updated, and no old members are removed, sorted or time-stamped on this
                    // pass.
                    return;
                }

                stRecord = null;
                if (lsOldUsers != null)
                {
                    for (FriendInfo stInfo : lsOldUsers)
                    {
                        if (stInfo.getPhoneNumber().equals(sPhone))
                        {
                            stRecord = stInfo;
                            stRecord.setNickName(sName);
                            bNeedUpdateIc = true;
                            // Removing from the list while a for-each walks it only works because
                            // the break right after stops the walk. Entries left in lsOldUsers at
                            // the end are the members the server no longer lists.
                            lsOldUsers.remove(stInfo);
                            break;
                        }
                    }
                }

                // A member not already in the group is looked up among friends. A friend not yet
                // marked as a Zippi user is moved from the not-Zippi list to the Zippi list.
                if (stRecord == null)
                {
                    ArrayList<FriendInfo> lsNotZippi = MeChatApp.mInstance
                            .getNotZippiList();
                    for (FriendInfo stInfo : lsFriend)
                    {
                        if (stInfo.getPhoneNumber().equals(sPhone))
                        {
                            stRecord = stInfo;
                            stRecord.setNickName(sName);
                            if (!stInfo.isZippiUser()) {
                                if (lsNotZippi != null) {
                                    lsNotZippi.remove(stInfo);
                                }
                                MeChatApp.mInstance.addToZippiList(stInfo);
                            }
                            break;
                        }
                    }
                }

                // When the member is neither an old member nor a friend, a new record is built,
                // with sort letters taken from the phone number.
                if (stRecord == null)
                {
                    stRecord = new FriendInfo();
                    stRecord.setPhoneNumber(sPhone);
                    stRecord.setNickName(sName);
                    sSortText = MeChatApp.mInstance.getsortString(sPhone);
                    stRecord.setSortLetters(sSortText);
                }

                stRecord.setOnlineState(bOnline);
                stRecord.setLastOnlineTime(lLastActionDt);
                stRecord.setZippiUser(true);
                // Icon, signature and banner are always overwritten, so a field missing from the
                // server sets them to null.
                stRecord.setIcon(sIcon);
                stRecord.setSignature(sTitle);
                stRecord.setBanner(sBanner);
                stRecord.setUpdateTime(date.getNow());

                // Old members are updated in the member store; friends and new records are added.
                if (bNeedUpdateIc)
                {
                    stGroup.memberDB.update(stRecord, bMaster);
                } else
                {
                    stGroup.memberDB.add(stRecord, bMaster);
                }
            }

            if (lsOldUsers != null)
            {
                for (FriendInfo stInfo : lsOldUsers)
                {
                    stGroup.memberDB.remove(stInfo);
                }
            }
            stGroup.memberDB.sortMembers();
            stGroup.setUpdateTime(date.getNow());
        }
    }

    /**
     * Handles both list replies. For "mygrouplist" it builds a new list and stores it as the
     * temporary group list. For "grouplist" it only updates groups already known, or the current
     * group.
     */
    private void parseGrouplistInfo(JSONObject jsonParent, boolean bMyGroup)
    {
        FriendInfo stGroup = null;
        MeChatApp.OnUiSocketListen stListen = MeChatApp.mInstance.getOnUiSocketListen();
        int iPage = MeChatApp.mInstance.getOnUiSocketPage();
        
        boolean bFound = false;
        try
        {
            JSONObject jsonChild;
            if (bMyGroup)
                jsonChild = jsonParent.getJSONObject("mygrouplist");
            else
                jsonChild = jsonParent.getJSONObject("grouplist");

            int iResult = jsonChild.getInt("result");

            if (iResult == 1)
            {
                JSONArray arayList = jsonChild.getJSONArray("data");
                ArrayList<FriendInfo> lsGroup = MeChatApp.mInstance.getGroupList();
                String sGroupId;
                int iCount = 0;
                FriendInfo stCurr = MeChatApp.mInstance
                        .getCurrGroupInfo();
                if (bMyGroup)
                {
                    lsGroup = new ArrayList<FriendInfo>();
                } else
                {
                    // With no known groups and no current group there is nothing to update, so no
                    // UI tip is shown either.
                    if ((lsGroup == null || lsGroup.size() == 0) && stCurr == null)
                    {
                        return;
                    }
                }
                
                if (lsGroup != null)
                {
                    iCount = lsGroup.size();
                }
                int iLen = arayList.length();
                int iChannelId;


                for (int i = 0; i < iLen; i++)
                {
                    String sName;
                    String sIcon;
                    FriendInfo stInfo = null;
                    bFound = false;
                    JSONObject jsonGroup = arayList.getJSONObject(i);
                    sGroupId = Common.getJsonString(jsonGroup, "groupid");
                    sName = Common.getJsonString(jsonGroup, "group_title");
                    sIcon = Common.getJsonString(jsonGroup, "group_icon");
                    String sBanner = Common.getJsonString(jsonGroup, "group_banner");
                    iChannelId = Common.getJsonInt(jsonGroup, "epub_id", 0);

                    // A group without a title is shown under its id.
                    if (sName == null || sName.length() < 1)
                        sName = sGroupId;

                    JSONArray arrUsers;

                    if (jsonGroup.has("userlist")
                            && !jsonGroup.isNull("userlist"))
                        arrUsers = jsonGroup.getJSONArray("userlist");
                    else
                        arrUsers = null;

                    if (!bMyGroup)
                    {
                        // The current group is matched first and then set to null, so later
                        // entries with the same id go to the group list search instead.
                        if (stCurr != null && stCurr.getPhoneNumber().equals(sGroupId))
                        {
                            stInfo = stCurr;
                            stInfo.setZippiUser(true);
                            stInfo.setSrcNumber(sGroupId, true);
                            stInfo.iGroupChannelId = iChannelId;
                            // A channel id below 1 takes name, banner and icon from the server.
                            // Otherwise the local nickname is kept unless it is empty, and only a
                            // non-empty icon is applied.
                            if(stInfo.iGroupChannelId < 1)
                            {
                                stInfo.setIconUpdate(true);
                                stInfo.setNameEx(sName);
                                stInfo.setNickName(sName);
                                if(sIcon != null && sIcon.length() > 0)
                                    stInfo.setIcon(sIcon);
                                stInfo.setBanner(sBanner);
                            }
                            else
                            {
                                if(TextUtils.isEmpty(stInfo.getNickName()))
                                {
                                    stInfo.setNameEx(sName);
                                    stInfo.setNickName(sName);
                                }
                                
                                if(sIcon != null && sIcon.length() > 0)
                                    stInfo.setIcon(sIcon);
                            }
                            
                            parseGroupMemberList(stInfo, arrUsers);
                            MeChatApp.mInstance.replaceFriendRecord(stInfo);
                            
                            stGroup = stInfo;
                            stCurr = null;
                        } else
                        {
                            for (int j = 0; j < iCount; j++)
                            {
                                stInfo = lsGroup.get(j);
                                stGroup = stInfo;

                                if (stInfo.getPhoneNumber().equals(sGroupId))
                                {
                                    stInfo.setZippiUser(true);
                                    stInfo.setSrcNumber(sGroupId, true);
                                    stInfo.iGroupChannelId = iChannelId;
                                    if(stInfo.iGroupChannelId < 1)
                                    {
                                        stInfo.setIconUpdate(true);
                                        stInfo.setNameEx(sName);
                                        stInfo.setNickName(sName);
                                        if(sIcon != null && sIcon.length() > 0)
                                            stInfo.setIcon(sIcon);
                                        stInfo.setBanner(sBanner);
                                    }
                                    else
                                    {
                                        if(TextUtils.isEmpty(stInfo.getNickName()))
                                        {
                                            stInfo.setNameEx(sName);
                                            stInfo.setNickName(sName);
                                        }
                                        
                                        if(sIcon != null && sIcon.length() > 0)
                                            stInfo.setIcon(sIcon);
                                    }
                                    
                                    parseGroupMemberList(stInfo, arrUsers);
                                    MeChatApp.mInstance.replaceFriendRecord(stInfo);
                                    break;
                                }
                            }
                        }

                    }
                    else if (!bFound)
                    {
                        stInfo = new FriendInfo();
                        stInfo.setPhoneNumber(sGroupId);
                        stInfo.setSrcNumber(sGroupId, true);
                        stInfo.setNameEx(sName);
                        stInfo.setNickName(sName);
                        stInfo.setBanner(sBanner);
                        stInfo.setIconUpdate(true);
                        stInfo.iGroupChannelId = iChannelId;

                        stInfo.setIcon(sIcon);
                        if (bMyGroup)
                        {
                            lsGroup.add(stInfo);
                        }
                    }
                }
                
                if(bMyGroup)
                    MeChatApp.mInstance.setGroupTmpList(lsGroup);
            }

            if(stListen != null) {
            if (iPage == 4 || iPage == 3 || iPage == 11)
            {
                stListen.showMessageTip(3, stGroup);
            }else if(iPage == 27) {
                stListen.showMessageTip(29, stGroup);
            }
            }


        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        

    }

    /**
     * Applies a member change event. The event code picks the JSON key: 1000 add user, 1002 delete
     * user, 1003 add admin, 1001 and 1004 remove admin. Any other code is ignored.
     */
    private void parseGroupMember(JSONObject jsonParent, int iType)
    {
        FriendInfo stGroup = null;
        JSONObject jsonChild;
        MeChatApp.OnUiSocketListen stListen = MeChatApp.mInstance
                .getOnUiSocketListen();
        int iPage = MeChatApp.mInstance.getOnUiSocketPage();
        boolean bSuccess;

        try
        {
            switch (iType)
            {
            case 1000:
                jsonChild = jsonParent.getJSONObject("groupuseradd");
                break;

            case 1002:
                jsonChild = jsonParent.getJSONObject("groupuserdelete");
                break;

            case 1003:
                jsonChild = jsonParent.getJSONObject("groupadminadd");
                break;

            case 1001:
                jsonChild = jsonParent.getJSONObject("groupadmindel");
                break;

            case 1004:
                jsonChild = jsonParent.getJSONObject("GroupAdminDelSetNew");
                break;

            default:
                return;
            }
            
            // The value is not used. The call only makes a reply without "result" fail as a JSON
            // error.
            jsonChild.getInt("result");

            String sGroupId = jsonChild.getString("groupid");
            stGroup = MeChatApp.mInstance.getGroupInfo(sGroupId);
            // Groups not in the group list can still match the current group by id. An unknown
            // group returns with no callback.
            if (stGroup == null)
            {
                FriendInfo stCurr = MeChatApp.mInstance.getCurrGroupInfo();
                if (stCurr != null && stCurr.getPhoneNumber().equals(sGroupId))
                {
                    stGroup = stCurr;
                }
            }

            if (stGroup != null)
            {
                // Only a user-add event marks the group as a Zippi record and writes it back.
                if (iType == 1000)
                {
                    stGroup.setZippiUser(true);
                    MeChatApp.mInstance.replaceFriendRecord(stGroup);
                }
                
                JSONArray arrUsers;
                
                if (jsonChild.has("userlist")
                        && !jsonChild.isNull("userlist"))
                    arrUsers = jsonChild.getJSONArray("userlist");
                else
                    arrUsers = null;

                if (arrUsers != null)
                {
                    parseGroupMemberList(stGroup, arrUsers);
                }
                
                bSuccess = true;
            } else
            {
                return;
            }
        } catch (JSONException e)
        {
            bSuccess = false;
            e.printStackTrace();
        }

        // On a JSON error the tip is sent with status 1 and a group that may still be null.
        if (stListen != null
                && (iPage == 11 || iPage == 30))
        {
            stListen.showMessageTip(iType, bSuccess ? 0 : 1, stGroup);
        }

    }
    /**
     * Rebuilds the send queue from cached messages. Both queues are cleared first, so anything
     * already queued is replaced. Nothing happens when there is no logged-in user.
     */
    public void addCacheToQueue()
    {
        ArrayList<ChatSocketMsgInfo> lsSocketMsgInfos = ChatSocketMsgInfo.getSendList();
        User stUser = MeChatApp.mInstance.getUser_2();
        String sData;
        String sReceiver;

        if (stUser != null)
        {
            lsSendingQueue.clear();
            lsSendQueue.clear();

            for (int i = 0; i < lsSocketMsgInfos.size(); i++)
            {
                ChatSocketMsgInfo stInfo = lsSocketMsgInfos.get(i);

                // Type 10 entries are read receipts and go out as "callbackreceived". Every other
                // type is resent as a "send" message.
                if (stInfo.iType == 10)
                {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("id", stInfo.iChatId);
                    params.put("sender", stInfo.sSender);
                    params.put("receiver", stInfo.sReceiver);
                    params.put("resend", stInfo.bResend);
                    if(stInfo.sGroupId != null && stInfo.sGroupId.length() > 0)
                           params.put("groupid", stInfo.sGroupId);

                    if (stInfo.sID != null && stInfo.sID.length() > 0)
                    {
                        params.put("sid", stInfo.sID);
                    }

                    sData = Common.GenJson("callbackreceived", params);
                    enQueueMsgByEventDel(sData, MessageInfo.getMessageId(),
                            10, stInfo);

                } else
                {
                    boolean bBroadcast = BroadcastListAdpter.BroadcastInfo.isBroadcast(stInfo.sReceiver);

                    if (bBroadcast)
                    {
                        ArrayList<FriendInfo> lsFriend = MeChatApp.mInstance
                                .getBroadcastMemberBySId(stInfo.sReceiver);
                        // A broadcast with no member list stops the whole rebuild: later entries
                        // are skipped and the send handler is not triggered.
                        if (lsFriend == null)
                        {
                            return;
                        }

                        StringBuilder stBuilder = MeChatApp.mInstance.getBuilder();
                        boolean bFirst = true;
                        for (FriendInfo item : lsFriend)
                        {
                            if (bFirst)
                            {
                                stBuilder.append(item.getPhoneNumber());
                                bFirst = false;
                            } else
                            {
                                stBuilder.append(",").append(item.getPhoneNumber());
                            }
                        }
                        // Members are joined with commas, e.g. numbers A, B and C become "A,B,C".
                        // The broadcast id itself travels in "client_parameter".
                        sReceiver = stBuilder.toString();

                    } else
                    {
                        sReceiver = stInfo.sReceiver;
                    }

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("sender", stInfo.sSender);
                    params.put("receiver", sReceiver);
                    params.put("name", stUser.sNickname);
                    params.put("type", stInfo.iType);
                    params.put("content", stInfo.sContent);
                    params.put("id", stInfo.iChatId);
                    if (stInfo.sUrl != null && stInfo.sUrl.length() > 0) {
                        params.put("url", stInfo.sUrl);
                    }
                    params.put("resend", true);

                    if (bBroadcast)
                    {
                        params.put("client_parameter", stInfo.sReceiver);
                    }

                    DateTime date = MeChatApp.mInstance.getDateTime();
                    // The original message time is sent, not the resend time.
                    String sDt = date.parseDateTime(stInfo.iDate);
                    params.put("time", sDt);

                    sData = Common.GenJson("send", params);
                    MessageInfo stMsgInfo = new MessageInfo();
                    stMsgInfo.sData = sData;
                    stMsgInfo.inObject = stInfo;
                    stMsgInfo.iEventType = 7;
                    stMsgInfo.bsendRemove = true;
                    lsSendQueue.add(stMsgInfo);
                }
            }

            // Message 1 starts draining the queue after 100 ms.
            handler.sendEmptyMessageDelayed(1, 100);
        }
        
    }

    /**
     * Each pending download gets at most 3 attempts. With iTryTime 0, 1 and 2 it is downloaded and
     * the count is stored. At 3 the record is deleted instead.
     */
    public void startHttpToQueue() {
        ArrayList<RevFileInfo> lsRevInfo = null;
        lsRevInfo = MeChatApp.mInstance.getRevFileRecordList();

        if (lsRevInfo != null) {
            for (int i = 0; i < lsRevInfo.size(); i++) {
                RevFileInfo rinfo = lsRevInfo.get(i);
                if (rinfo.iTryTime < 3) {
                    downLoadPic(lsRevInfo.get(i));
                    rinfo.iTryTime++;
                    MeChatApp.mInstance.updateRevTryTime(rinfo);
                    
                } else {
                    MeChatApp.mInstance.delRevFileRecord(rinfo);
                }
            }
        }
    }

    /**
     * Returns false only when the foreground activity is in this app's package and its class name
     * contains "ChatActivity". Any other foreground counts as unread.
     */
    private boolean isUnRead() {
        boolean bRet = true;
        List<ActivityManager.RunningTaskInfo> forGroundActivity = mActivityManager
                .getRunningTasks(1);
        if (forGroundActivity.isEmpty())
            return bRet;
        ActivityManager.RunningTaskInfo currentActivity;
        currentActivity = forGroundActivity.get(0);
        ComponentName componentName = currentActivity.topActivity;
        String sPkg = componentName.getPackageName();
        String sCalss = componentName.getClassName();

        if (sPkg.equalsIgnoreCase(chatNotify.sSelfPageName)) {
            if (sCalss.contains("ChatActivity"))
                bRet = false;
        }

        return bRet;
    }

    public void GetMyGroupList() {
        StringBuilder stBuilder = new StringBuilder();

        stBuilder.append("{\"mygrouplist\":\"\"}");
        
        enQueueMsgByEventDel(stBuilder.toString(), MessageInfo.getMessageId(),
                14, null);
    }

    /**
     * The update time is stamped before the request goes out.
     */
    public void SynFriendFromServer(FriendInfo stInfo) {

        DateTime date = MeChatApp.mInstance.getDateTime();
        stInfo.setUpdateTime(date.getNow());
        String sData = "{\"userlist\":{\"phones\":[\"" + stInfo.getPhoneNumber()
                + "\"]}}";
        enQueueMsgByEventDel(sData, MessageInfo.getMessageId(),
                12, stInfo);
    }
	
	/**
	 * All downloads are submitted through this and infEvent. Both must be set before any download
	 * method runs.
	 */
	HttpDeal httpDeal;
	
	public void SynGroupFromServer(FriendInfo inUser)
	{
		// The update time is set before the request is queued.
		DateTime localDay=MeChatApp.mInstance.getDateTime();
		long iNow=localDay.getNow();
		inUser.setUpdateTime(iNow);
		
		// The phone number is sent as the group id, in a one-element list.
		String sField="{\"grouplist\":{\"groupids\":[\""+inUser.getPhoneNumber()+"\"]}}";
		enQueueMsgByEventDel(sField,MessageInfo.getMessageId(),101,inUser);
	}
	
	/**
	 * Queues friend and group lookups in batches of 50. Returns false with no user, too soon, or a
	 * null list, and true only if a request went out at the end (see below).
	 */
	public boolean SynFriendFromServer(boolean isForce)
	{
		User stUser=MeChatApp.mInstance.getUser_2();
		if(stUser==null)
		{
			return false;
		}
		DateTime localDay=MeChatApp.mInstance.getDateTime();
		long iNow=localDay.getNow();
		long iChat=0;
		// Absolute difference, so a clock set backwards still counts toward the one-day gap of
		// 86,400,000 ms.
		if(iNow>stUser.iFirendUpdateTime)
			iChat=iNow-stUser.iFirendUpdateTime;
		else
			iChat=stUser.iFirendUpdateTime-iNow;
		
		// at most once a day unless forced
		if(!isForce && iChat<24*60*60*1000)
		{
			return false;
		}
		ArrayList<FriendInfo> lsContact=MeChatApp.mInstance.getNotZippiList();
		if(lsContact==null)
			return false;
		
		// The time is saved before any request is queued, so the next unforced call waits a full
		// day whatever happens to these requests.
		stUser.iFirendUpdateTime=iNow;
		MeChatApp.mInstance.UpdateFriendlistTime(stUser);
		
		int iCount=lsContact.size();
		boolean isSymble=false;
		StringBuilder stringBuilder=new StringBuilder();
		boolean isNeedFriend=false;
		StringBuilder sGroupBuilder=new StringBuilder();
		boolean isNeedGroud=false;
		// requests are sent in batches of 50 contacts
		for(int i=0;i<iCount;i++)
		{
			isSymble=false;
			// Index 0, 50, 100, ... opens a batch. For 120 contacts the batches are 0-49 and
			// 50-99, sent inside the loop, and 100-119, sent after it.
			if((i)%50==0)
			{
				stringBuilder.setLength(0);
				stringBuilder.append("{\"userlist\":{\"phones\":[");
				sGroupBuilder.setLength(0);
				sGroupBuilder.append("{\"grouplist\":{\"groupids\":[");
			}
			
			FriendInfo friendInfo=lsContact.get(i);
			
			if(friendInfo.isFriend())
			{
				if(isNeedFriend)
					stringBuilder.append(",");
				stringBuilder.append("\"");
				stringBuilder.append(friendInfo.getPhoneNumber());
				stringBuilder.append("\"");
				isNeedFriend=true;
			}
			else if(friendInfo.isGroup())
			{
				if(isNeedGroud)
					sGroupBuilder.append(",");
				sGroupBuilder.append("\"");
				sGroupBuilder.append(friendInfo.getPhoneNumber());
				sGroupBuilder.append("\"");
				isNeedGroud=true;
			}
			
			// When i+1 is a multiple of 50 the batch closes: each of the two builders sends one
			// request only if that batch had an entry of its kind. Contacts that are neither
			// friend nor group add nothing.
			if((i+1)%50==0)
			{
				isSymble=true;
				if(isNeedFriend)
				{
					isNeedFriend=false;
					stringBuilder.append("]}}");
					enQueueMsgByEventDel(stringBuilder.toString(),MessageInfo.getMessageId(),12,null);
				}
				if(isNeedGroud)
				{
					isNeedGroud=false;
					sGroupBuilder.append("]}}");
					enQueueMsgByEventDel(sGroupBuilder.toString(),MessageInfo.getMessageId(),12,null);
				}
			}
		}
		
		// isSymble is still true here only when the last index closed a batch, so nothing is left
		// over. Thus a non-zero multiple of 50 contacts returns true even if the last batch sent
		// nothing.
		if(isSymble)
		{}
		else
		{
			if(isNeedFriend)
			{
				isSymble=true;
				stringBuilder.append("]}}");
				enQueueMsgByEventDel(stringBuilder.toString(),MessageInfo.getMessageId(),12,null);
			}
			if(isNeedGroud)
			{
				isSymble=true;
				sGroupBuilder.append("]}}");
				enQueueMsgByEventDel(sGroupBuilder.toString(),MessageInfo.getMessageId(),12,null);
			}
		}
		return isSymble;
	}

	public void parseRingtonesAll(JSONArray jsonArray,RingtonesDB.RingtonesCataGather ringtonesCataGather)
	{
		if(ringtonesCataGather.lsCatas==null)
			ringtonesCataGather.lsCatas=new ArrayList<RingtonesDB.RingtonesCata>();
		
		int iCount=jsonArray.length();
		
		for(int i=0;i<iCount;i++)
		{
			try {
				JSONObject jsonObject=jsonArray.getJSONObject(i);
				
				RingtonesDB.RingtonesCata ringtonesCata=new RingtonesDB.RingtonesCata();
				ringtonesCata.sName=jsonObject.getString("title");
				ringtonesCata.iId=jsonObject.getInt("id");
				ringtonesCata.sIconUrl=jsonObject.getString("icon");
				ringtonesCata.iHits=jsonObject.getInt("hits");
				ringtonesCata.bHits=false;
				ringtonesCata.bCanUpdate=true;
				ringtonesCataGather.lsCatas.add(ringtonesCata);
				
			} catch (JSONException e) {
				e.printStackTrace();
				// Stops at the first bad item; items already added stay.
				break;
			}
		}
		
		// Items are appended to the existing list for paging. A page shorter than 20 marks the
		// last one. The count is the raw array length, so items skipped after a parse error still
		// count.
		if(iCount<20)
			ringtonesCataGather.bCanUpdate=false;
		else
			ringtonesCataGather.bCanUpdate=true;
	}
	
	public void parseRingtonesCata(JSONArray jsonArray,RingtonesDB.RingtonesCata ringtonesCata)
	{
		if(ringtonesCata.lsRingtones==null)
			ringtonesCata.lsRingtones=new ArrayList<RingtonesInfo>();
		
		int iCount=jsonArray.length();
		
		for(int i=0;i<iCount;i++)
		{
			try {
				JSONObject jsonObject=jsonArray.getJSONObject(i);
				
				long id=jsonObject.getLong("id");
				String sUrl=jsonObject.getString("url");
				String sTitle=jsonObject.getString("title");
				String sArtist=jsonObject.getString("artist");
				long iHits=jsonObject.getLong("hits");
				long iFileSize=jsonObject.getLong("length");
				long iDownloadTimes=jsonObject.getLong("download");
				boolean isNew=jsonObject.getBoolean("isNew");
				long iCataId=0l;
				if(jsonObject.has("category"))
					iCataId=jsonObject.getLong("category");
			  
				RingtonesInfo ringtonesInfo=new RingtonesInfo();
				ringtonesInfo.setId(id);
				ringtonesInfo.setUrl(sUrl);
				ringtonesInfo.setName(sTitle);
				ringtonesInfo.setHits(iHits);
				ringtonesInfo.setArtist(sArtist);
				ringtonesInfo.setlength(iFileSize);
				ringtonesInfo.setDownloadTimes(iDownloadTimes);
				ringtonesInfo.setNew(isNew);
				ringtonesInfo.setCataId(iCataId);
				ringtonesCata.lsRingtones.add(ringtonesInfo);
				
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
		
		if(iCount<20)
			ringtonesCata.bCanUpdate=false;
		else
			ringtonesCata.bCanUpdate=true;
	}

	public StickerTypeInfo parseStickerTypeDetails(JSONObject inObject) {
		return parseStickerTypeDetails(inObject,null);
	}

	/**
	 * Returns null when the string is not valid JSON or a required key is missing.
	 */
	public static StickerTypeInfo parseStickerTypeDetails(String jsonString,StickerTypeInfo sticketTypeUp)
	{
		StickerTypeInfo stickerTypeInfo = null;
		try {
			JSONObject jsonObject=new JSONObject(jsonString);
			stickerTypeInfo=parseStickerTypeDetails(jsonObject,sticketTypeUp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return stickerTypeInfo;
	}

	/**
	 * Fills the given instance, or a new one if null. Every required key must be present. If
	 * "pics" or "author" then fails, the passed instance is already overwritten but null is
	 * returned.
	 */
	public static StickerTypeInfo parseStickerTypeDetails(JSONObject jsonObject,StickerTypeInfo stickerTypeInfo)
	{
		StickerTypeInfo stickerTypeInfo2 = null;
		try {

			long id=jsonObject.getLong("id");
			String sIcon=jsonObject.getString("icon");
			String sTitle=jsonObject.getString("title");
			String sArtist=jsonObject.getString("artist");
			long iHits=jsonObject.getLong("hits");
			long iFileSize=jsonObject.getLong("filesize");
			long iDownloadTimes=jsonObject.getLong("download");
			boolean isNew=jsonObject.getBoolean("isNew");
			String sZip=jsonObject.getString("filebig");
			String sZipth=jsonObject.getString("fileth");
			String sDetail=jsonObject.getString("description");
			long iCataId=0l;
			if(jsonObject.has("category"))
				iCataId=jsonObject.getLong("category");

			if(stickerTypeInfo==null) {
				stickerTypeInfo = new StickerTypeInfo();
			}

			stickerTypeInfo2=stickerTypeInfo;

			stickerTypeInfo2.sJsonString=jsonObject.toString();
			stickerTypeInfo2.iId=id;
			// The local folder name is the id as text.
			stickerTypeInfo2.sFolder=String.valueOf(id);
			stickerTypeInfo2.sIcon=sIcon;
			stickerTypeInfo2.sName=sTitle;
			stickerTypeInfo2.ihits=iHits;
			stickerTypeInfo2.sArtistName=sArtist;
			stickerTypeInfo2.ifilesize=iFileSize;
			stickerTypeInfo2.iDownloadCount=iDownloadTimes;
			stickerTypeInfo2.bNew=isNew;
			stickerTypeInfo2.sDownloadUrl=sZip;
			stickerTypeInfo2.sDownloadThUrl=sZipth;
			stickerTypeInfo2.sDetail=sDetail;
			stickerTypeInfo2.iCataId=iCataId;

			if(jsonObject.has("pics")&&!jsonObject.isNull("pics"))
			{
				JSONArray jsonArray=jsonObject.getJSONArray("pics");
				if(jsonArray!=null) {
					stickerTypeInfo2.lsIcons=new ArrayList<>();
					for(int i=0;i<jsonArray.length();i++){
						StickerItemInfo stickerItemInfo=new StickerItemInfo();
						stickerItemInfo.sIcon=jsonArray.getString(i);
						stickerTypeInfo2.lsIcons.add(stickerItemInfo);
					}
				}
			}
			if(jsonObject.has("author")&&!jsonObject.isNull("author"))
			{
				JSONObject jAuthor=jsonObject.getJSONObject("author");
				if(jAuthor!=null) {
					// Author fields replace the top-level artist value when present.
					stickerTypeInfo2.sArtistName=jAuthor.getString("name");
					stickerTypeInfo2.sArtistProduct=jAuthor.getString("copyright");
					stickerTypeInfo2.sArtistLink=jAuthor.getString("link");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			stickerTypeInfo2=null;
		}

		return stickerTypeInfo2;
	}

	public void parseStickerTypesCata(JSONArray jsonArray,StickerTypesDB.StickerTypesCata stickerTypesCata)
	{
		if(stickerTypesCata.lsRingtones==null)
			stickerTypesCata.lsRingtones=new ArrayList<StickerTypeInfo>();

		int iCount=jsonArray.length();

		for(int i=0;i<iCount;i++)
		{
			try {
				JSONObject jsonObject=jsonArray.getJSONObject(i);

				StickerTypeInfo stickerTypeInfo = parseStickerTypeDetails(jsonObject);
				if(stickerTypeInfo!=null) {
					stickerTypesCata.lsRingtones.add(stickerTypeInfo);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}

		// Sticker pages use 10 as the last-page threshold, not 20.
		if(iCount<10)
			stickerTypesCata.bCanUpdate=false;
		else
			stickerTypesCata.bCanUpdate=true;
	}

	public void parseStickerTypesAll(JSONArray jsonArray,StickerTypesDB.StickerTypesCataGather ringtonesCataGather)
	{
		if(ringtonesCataGather.lsCatas==null)
			ringtonesCataGather.lsCatas=new ArrayList<StickerTypesDB.StickerTypesCata>();

		int iCount=jsonArray.length();

		for(int i=0;i<iCount;i++)
		{
			try {
				JSONObject jsonObject=jsonArray.getJSONObject(i);

				StickerTypesDB.StickerTypesCata ringtonesCata=new StickerTypesDB.StickerTypesCata();
				ringtonesCata.sName=jsonObject.getString("title");
				ringtonesCata.iId=jsonObject.getInt("id");
				ringtonesCata.sIconUrl=jsonObject.getString("icon");
				ringtonesCata.iHits=jsonObject.getInt("hits");
				ringtonesCata.bHits=false;
				ringtonesCata.bCanUpdate=true;
				ringtonesCataGather.lsCatas.add(ringtonesCata);

			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}

		// Same paging rule as the ringtone categories: fewer than 20 ends paging.
		if(iCount<20)
			ringtonesCataGather.bCanUpdate=false;
		else
			ringtonesCataGather.bCanUpdate=true;
	}
	
	public void downEvent(long iFrom)
	{
		String sName="data.json";
		if(sName==null || sName.length()<1)
			return;
		String sPath=EventDB.getEventImageFolder();
		if(sPath==null)
			return;
		sPath+="/"+sName;
		File file=new File(sPath);
		// The old data.json is removed first, so a stale list is never read in place of the new
		// one. This happens even when the user check below returns.
		if(file.exists())
			file.delete();

		int iType=10007;
		// A maxid of 0 uses task type 10008, any other value 10007.
		if(iFrom==0)
		{
			iType=10008;
		}
		
		User user=MeChatApp.mInstance.getUser_2();
		if(user==null)
			return;

		HttpTask job = new HttpTask(iType, infEvent, iFrom);
		job.setShowPercent(false);
		String sUrl = "/list/?maxid="+iFrom+"&phone="+user.sNumber;
		sUrl = GetServerLink(103,sUrl);
		job.JobPost(sUrl);
		job.setDownLoadPath(EventDB.getEventImageFolder(), sName);
		httpDeal.mitJob(job);
	}
	
	public void downLoadEventImage(EventInfo eventInfo)
	{
		if(eventInfo==null)
			return;
		String sName=eventInfo.getImageOnlyName();
		String sUrl=eventInfo.getImage();
		
		if(sName==null||sName.length()<1)
			return;
		if(sUrl==null||sUrl.length()<1)
			return;
		
		String sPath=EventDB.getEventImageFolder();
		if(sPath==null)
			return;
		
		sPath+="/"+sName;
		File file=new File(sPath);
		// An image already on disk is never fetched again.
		if(!file.exists())
		{
			file.delete();
		}
		else{
			return;
		}
		HttpTask job = new HttpTask(10009, infEvent, sName);
		job.setShowPercent(false);
		job.JobPost(sUrl);
		job.setDownLoadPath(EventDB.getEventImageFolder(), sName);
		httpDeal.mitJob(job);
	}

	public void downMatchFriends()
	{
		File file=new File(MatchFriendInfo.fileDirString);
		if(!file.exists())
			file.mkdirs();

		User user=MeChatApp.mInstance.getUser_2();
		if(user==null)
			return;

		String sUrl="/hotusers?userid="+user.iId+"&"+"phone="+user.sNumber;
		sUrl=GetServerLink(20,sUrl);
		HttpTask httpTask=new HttpTask(10042,infEvent,null);
		httpTask.JobPost(sUrl);
		httpTask.setDownLoadPath(MatchFriendInfo.fileDirString,MatchFriendInfo.jsonFileName);
		httpDeal.mitJob(httpTask);
	}

	public void downLoadMatchAvatar(String sName,String sUrl,MatchFriendInfo matchFriendInfo)
	{
		File file0=new File(MatchFriendInfo.fileDirString);
		if(!file0.exists())
			file0.mkdirs();

		// The avatar downloads under a .tmp name, and any earlier temp file is deleted so a
		// partial file cannot be appended to.
		String sNameTmp=sName+".tmp";
		File file=new File(file0,sNameTmp);
		if(file.exists())
			file.delete();

		HttpTask job = new HttpTask(10043, infEvent, matchFriendInfo);
		job.setShowPercent(false);
		job.JobPost(sUrl);
		job.setDownLoadPath(MatchFriendInfo.fileDirString, sNameTmp);
		httpDeal.mitJob(job);
	}

	//获取发现页
	public void downDiscovery()
	{
		File file=new File(DiscoveryPagerInfo.fileDirString);
		if(!file.exists())
			file.mkdirs();

		User user=MeChatApp.mInstance.getUser_2();
		if(user==null)
			return;

		String lang=MeChatApp.mInstance.getCurrentLanguage();

		String sUrl="?phone="+user.sNumber+"&imsi="+User.getToken()+"&lang="+lang;
		sUrl=GetServerLink(25,sUrl);
		HttpTask httpTask=new HttpTask(10048,infEvent,null);
		httpTask.JobPost(sUrl);
		httpTask.setDownLoadPath(DiscoveryPagerInfo.fileDirString,DiscoveryPagerInfo.jsonFileName);
		httpDeal.mitJob(httpTask);
	}

	//获取画面发现页
	public void getDiscovery()
	{
		File file=new File(DiscoveryPagerInfo.fileDirString);
		if(!file.exists())
			file.mkdirs();

		User user=MeChatApp.mInstance.getUser_2();
		if(user==null)
			return;

		String lang=MeChatApp.mInstance.getCurrentLanguage();

		String sUrl="/imes/discovery";
		sUrl=GetServerLinkImes(25,sUrl);
		// Same task type and target file as downDiscovery, so whichever finishes last leaves its
		// JSON in place.
		HttpTask httpTask=new HttpTask(10048,infEvent,null);
		httpTask.JobPost(sUrl);
		httpTask.setDownLoadPath(DiscoveryPagerInfo.fileDirString,DiscoveryPagerInfo.jsonFileName);
		httpDeal.mitJob(httpTask);
	}

	public void downloadDiscoveryBanner(DiscoveryPagerInfo discoveryPagerInfo)
	{
		File file0=new File(DiscoveryPagerInfo.fileDirString);
		if(!file0.exists())
			file0.mkdirs();

		HttpTask job = new HttpTask(10049, infEvent, discoveryPagerInfo.imgName);
		job.setShowPercent(false);
		job.JobPost(discoveryPagerInfo.imgUrl);
		job.setDownLoadPath(DiscoveryPagerInfo.fileDirString, discoveryPagerInfo.imgName);
		httpDeal.mitJob(job);
	}

	public void downloadDiscoveryMiddle(DiscoveryPagerInfo discoveryPagerInfo)
	{
		File file0=new File(DiscoveryPagerInfo.fileDirString);
		if(!file0.exists())
			file0.mkdirs();

		HttpTask job = new HttpTask(10050, infEvent, discoveryPagerInfo.imgName);
		job.setShowPercent(false);
		job.JobPost(discoveryPagerInfo.imgUrl);
		job.setDownLoadPath(DiscoveryPagerInfo.fileDirString, discoveryPagerInfo.imgName);
		httpDeal.mitJob(job);
	}

	public void downTips(long iFrom)
	{
		String sName="data.json";
		if(sName==null || sName.length()<1)
			return;
		String sPath=TipsDB.getEventImageFolder()+"/"+sName;
		File file=new File(sPath);
		if(file.exists())
			file.delete();

		int iType=10036;
		if(iFrom==0)
		{
			iType=10037;
		}

		HttpTask job = new HttpTask(iType, infEvent, iFrom);
		job.setShowPercent(false);

		User user=MeChatApp.mInstance.getUser_2();
		if(user==null)
			return;
		String sUrl = "/books/?maxid="+iFrom+"&phone="+user.sNumber;
		sUrl = GetServerLink(104,sUrl);
		job.JobPost(sUrl);
		job.setDownLoadPath(TipsDB.getEventImageFolder(), sName);
		httpDeal.mitJob(job);

	}

	/**
	 * eventInfo must not be null; it is used without a check.
	 */
	public void downLoadTipsImage(TipsInfo eventInfo)
	{
		String sName=eventInfo.getImageOnlyName();
		String sUrl=eventInfo.getImage();

		if(sName==null||sName.length()<1)
			return;
		if(sUrl==null||sUrl.length()<1)
			return;

		String sPath=TipsDB.getEventImageFolder()+"/"+sName;
		File file=new File(sPath);
		// Existing files are kept as a cache and the request is skipped.
		if(!file.exists())
		{
		}
		else{
			return;
		}
		HttpTask job = new HttpTask(10038, infEvent, sName);
		job.setShowPercent(false);
		job.JobPost(sUrl);
		job.setDownLoadPath(TipsDB.getEventImageFolder(), sName);
		httpDeal.mitJob(job);
	}

	public void downLoadRingtinesGatherList(RingtonesDB.RingtonesCataGather ringtonesCataGather)
	{
		if(ringtonesCataGather==null)
			return;
		if(ringtonesCataGather.lsCatas==null)
			return;
		// No request once a short page has set bCanUpdate false, or while the list is empty.
		if(!ringtonesCataGather.bCanUpdate)
			return;
		if(ringtonesCataGather.lsCatas.size()<1)
			return;

		String sLan = MeChatApp.mInstance.getCurrentLanguage();

		int iCount=ringtonesCataGather.lsCatas.size();
		// startpos is the number of categories already held. With 20 loaded the next request asks
		// from position 20.
		String sUrl = "/all?startpos="+String.valueOf(iCount)+"&lang="+sLan;
		sUrl=GetServerLink(6,sUrl);
		HttpTask job = new HttpTask(10024, infEvent, ringtonesCataGather);
		job.JobPost(sUrl);
		httpDeal.mitJob(job);
	}

	public void downloadStickerPic(StickerTypeInfo sTypeInfo){
		String sUrl = "/"+sTypeInfo.iId+"/"+sTypeInfo.sIcon;
		sUrl=GetServerLink(102,sUrl);

		String sFileName= StickerTypesDB.getSaveName(sTypeInfo);

		HttpTask job = new HttpTask(10027, infEvent, null);
		job.JobPost(sUrl);
		// Saved with a .tmp suffix beside the final save name.
		job.setDownLoadPath(StickerTypesDB.getGatherDir(), sFileName+".tmp");
		httpDeal.mitJob(job);
	}
    
    
    
    /**
     * Reports a sticker hit with id, count and category in the query for GetServerLink(7). Job
     * 10034 carries no object.
     */
    public void downloadStickerHits(int iId, long iCataId, int iCount) {
    	HttpTask job = new HttpTask(10034,  this.infEvent, null);
        
    	job.setShowPercent(false);
        String sUrl = "/hits?id=" + String.valueOf(iId) + "&cnt="  + String.valueOf(iCount) + "&category="  +  String.valueOf(iCataId);
        sUrl = GetServerLink(7, sUrl);        
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
	}
    
    public void downloadStickerList(StickerTypesDB stickerTypesDB) {
    	HttpTask job = new HttpTask(10025,  this.infEvent, stickerTypesDB);
        
    	job.setShowPercent(false);
    	String sLan = MeChatApp.mInstance.getCurrentLanguage();
        String sUrl = GetServerLink(7, "?lang=" + sLan);
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
    }
    
    /**
     * Pages a sticker category, using the number of items already held as startpos. Id -1 requests
     * top, -2 requests new, and any other id requests that category. For example, id 5 with 20
     * items gives "/5?startpos=20&lang=..." before GetServerLink(8). A null list pages from 0, and
     * a null category sends nothing.
     */
    public void downloadStickerList(StickerTypesDB.StickerTypesCata ringtonesCata) {  
    	if(ringtonesCata != null){
    		int iCount = 0;
    		if(ringtonesCata.lsRingtones != null){
    			iCount = ringtonesCata.lsRingtones.size();
    		}
    		
    		 String sLan = MeChatApp.mInstance.getCurrentLanguage();
    		String sUrl = null;
    		switch(ringtonesCata.iId){
    		case -1:
    			 sUrl = "/top?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;
    			break;
    		case -2:
    			 sUrl = "/new?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;    			
    			break;
    		default:
    			sUrl = "/"+ ringtonesCata.iId +"?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;
    			break;
    		}
    		
    		sUrl = GetServerLink(8, sUrl);
    		HttpTask job = new HttpTask(10026,  this.infEvent, ringtonesCata);
            
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
            
    	}        
    }
    

    
   
    
    public void downloadRingtonesList(RingtonesDB ringtonesDB) {
    	HttpTask job = new HttpTask(10013,  this.infEvent, ringtonesDB);        
    	job.setShowPercent(false);
    	String sLan = MeChatApp.mInstance.getCurrentLanguage();
    	
        String sUrl = GetServerLink(6, "?startpos=0&lang=" + sLan);
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
    }
    
    /**
     * Same paging as the sticker version, but through GetServerLink(6) with job 10012.
     */
    public void downloadRingtonesList(RingtonesDB.RingtonesCata ringtonesCata) {  
    	if(ringtonesCata != null){
    		int iCount = 0;
    		if(ringtonesCata.lsRingtones != null){
    			iCount = ringtonesCata.lsRingtones.size();
    		}
    		
    		 String sLan = MeChatApp.mInstance.getCurrentLanguage();
    		String sUrl = null;
    		switch(ringtonesCata.iId){
    		case -1:
    			 sUrl = "/top?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;
    			break;
    		case -2:
    			 sUrl = "/new?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;    			
    			break;
    		default:
    			sUrl = "/"+ ringtonesCata.iId +"?startpos=" + String.valueOf(iCount) + "&lang=" + sLan;
    			break;
    		}
    		
    		sUrl = GetServerLink(6, sUrl);
    		HttpTask job = new HttpTask(10012,  this.infEvent, ringtonesCata);
            
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
            
    	}        
    }
    
    /**
     * Skips entries with no name or url, and requests only when nothing exists at getPath(). The
     * url is posted as given, not passed through GetServerLink. The file is saved in the ringtones
     * folder under sName.
     */
    public void downLoadRingtone(RingtonesInfo ringtonesInfo){
    	// 1. 获取路径, 并判断路径是否存在
    	String sName = ringtonesInfo.getRingtoneName();
    	String sUrl = ringtonesInfo.getUrl();
    	if(sName == null || sName.length() < 1 || sUrl == null || sUrl.length() < 1){
    		return;
    	}
    	String sPath = ringtonesInfo.getPath();
    	
    	
    	File file = new File(sPath);
    	if(!file.exists()){
    		HttpTask job = new HttpTask(10014,  this.infEvent, ringtonesInfo);            
    		job.setShowPercent(true);    		
            job.JobPost(sUrl);
            job.setDownLoadPath(RingtonesDB.getRingtonesFolder(), sName);
            this.httpDeal.mitJob(job);
    	}
    	
    }
    
    /**
     * Same as the sticker hit report, but through GetServerLink(5) with job 10015.
     */
    public void downloadRingtoneHits(int iId, long iCataId, int iCount) {
    	HttpTask job = new HttpTask(10015,  this.infEvent, null);
        
    	job.setShowPercent(false);
        String sUrl = "/hits?id=" + String.valueOf(iId) + "&cnt="  + String.valueOf(iCount) + "&category="  +  String.valueOf(iCataId);
        sUrl = GetServerLink(5, sUrl);        
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
	}
    
    /**
     * Saved in the gather folder under sPicName plus ".tmp". sUrl is posted as given.
     */
    public void downloadRingtonesCataPic(String sUrl, String sPicName) {
    	HttpTask job = new HttpTask(10023,  this.infEvent, null);
        
    	job.setShowPercent(false);
        job.JobPost(sUrl);                
        job.setDownLoadPath(RingtonesDB.getGatherDir(), sPicName + ".tmp");
        this.httpDeal.mitJob(job);
	}
    
    public void downloadStickerType(String iId) {
    	HttpTask job = new HttpTask(10028,  this.infEvent, null);
        
    	job.setShowPercent(false);
        
        String sLan = MeChatApp.mInstance.getCurrentLanguage();
        String sUrl = "/detail/" + iId + "?lang=" + sLan;
        sUrl = GetServerLink(7, sUrl);        
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
	}
    
    public void downloadStickerTypeByUrl(String sUrl) {
    	HttpTask job = new HttpTask(10028,  this.infEvent, null);
        
    	job.setShowPercent(false);
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
	}
    
    /**
     * Thumbnail archive, saved as sDownloadThUrl in the sticker folder. The job carries the
     * sticker id as a Long.
     */
    public void downloadIconThZip(StickerTypeInfo stickerTypeInfo) {
    	if(stickerTypeInfo != null){
    		Long lId = stickerTypeInfo.iId;
    		HttpTask job = new HttpTask(10029,  this.infEvent, lId);
            
        	job.setShowPercent(false);
            String sUrl = "/" + stickerTypeInfo.iId + "/" + stickerTypeInfo.sDownloadThUrl;
            
            sUrl = GetServerLink(102, sUrl);        
            job.JobPost(sUrl);
            job.setDownLoadPath(StickerTypeInfo.GetStickerPath(stickerTypeInfo.sFolder), stickerTypeInfo.sDownloadThUrl);
            this.httpDeal.mitJob(job);
            
    	}

	}
    
    /**
     * Full sticker archive, fetched with GET and with progress shown. The thumbnail archive is
     * instead posted and saved under its plain name.
     */
    public void downloadIconZip(StickerTypeInfo stickerTypeInfo) {
    	if(stickerTypeInfo != null){
    		Long lId = stickerTypeInfo.iId;
    		HttpTask job = new HttpTask(10030,  this.infEvent, lId);
            
        	job.setShowPercent(true);
            String sUrl = "/" + stickerTypeInfo.iId + "/" + stickerTypeInfo.sDownloadUrl;
            
            sUrl = GetServerLink(102, sUrl);
            String sDir = StickerTypeInfo.GetStickerPath(stickerTypeInfo.sFolder);
            // The archive is written under a ".tmp" name, and the length already on disk is the
            // resume offset. For example, a 4096-byte file makes JobGet start at 4096.
            String sName = stickerTypeInfo.sDownloadUrl + ".tmp";
            File file = new File(sDir, sName);
            // resume a partial download from the current file size
            if (file.exists()) {
            	long lSize = file.length();
            	job.JobGet(sUrl, lSize);
            }else {
            	job.JobGet(sUrl);

            }
            job.setDownLoadPath(sDir, sName);
            this.httpDeal.mitJob(job);
            
    	}

	}
    
    public void getGamestation(){
    	HttpTask job = new HttpTask(10053,  this.infEvent, null);
        // Without network no request is made. The job goes to infAvatar.download_finish with code
        // 2 and null data, so the caller still gets a completion. The methods below that check
        // bNetWorkOK follow the same pattern.
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLink(26, "?phone="+ MeChatApp.mInstance.getUser_2().sNumber + "&lang=" + sLan);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    /**
     * The job type is the caller's refreshType, so the response is routed by whatever code the
     * caller passes.
     */
    public void getCategory(int id, int position,int refreshType){
    	HttpTask job = new HttpTask(refreshType,  this.infEvent, null);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(105, "/imes/channels?cateId="+id+"&uid="+MeChatApp.mInstance.getUser_2().iId+"&startpos="+position);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    public void getComments(int id, int position,int refreshType){
    	HttpTask job = new HttpTask(refreshType,  this.infEvent, null);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(109, "/imes/comment/list?msgid="+id+"&startpos="+position);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    public void follow(ChannelInfo channelInfo){
    	HttpTask job = new HttpTask(10072,  this.infEvent, channelInfo);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(106, "/imes/channel/join?epubid="+channelInfo.iId+"&uid="+MeChatApp.mInstance.getUser_2().iId);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    public void unfollow(ChannelInfo channelInfo){
    	HttpTask job = new HttpTask(10073,  this.infEvent, channelInfo);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(107, "/imes/channel/unjoin?epubid="+channelInfo.iId+"&uid="+MeChatApp.mInstance.getUser_2().iId);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    public void governmentSearch(int id, String keyword){
    	HttpTask job = new HttpTask(10082,  this.infEvent, id);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
            // Only the keyword is URL-encoded, because a space or '&' in it would otherwise split
            // the query. The ids are numbers.
            String sUrl = GetServerLinkImes(112, "/imes/channel/search?uid="+MeChatApp.mInstance.getUser_2().iId+"&cateId="+id+"&keyword="+Uri.encode(keyword));
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    public void getGovernmentWall(ChannelInfo channelInfo, int pos,int refreshType){
    	HttpTask job = new HttpTask(refreshType,  this.infEvent, channelInfo);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(108, "/imes/wall/timeline?epubid="+channelInfo.iId+"&uid="+MeChatApp.mInstance.getUser_2().iId+"&startpos="+pos);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    /**
     * url is used as the whole request link and is also carried on the job.
     */
    public void getGovernmentPush(String url){
    	HttpTask job = new HttpTask(10085,  this.infEvent, url);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
            String sUrl = url;
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    public void getProfile(String id){
    	HttpTask job = new HttpTask(10084,  this.infEvent, id);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 User sUser = MeChatApp.mInstance.getUser_2();
            String sUrl = GetServerLinkImes(113, "/imes/channel/profile?epubId="+id+"&uid="+sUser.iId+"&phone="+sUser.sNumber);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    public void pressLike(ChannelInfo channelInfo){
    	HttpTask job = new HttpTask(10083,  this.infEvent, channelInfo);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	 String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLinkImes(108, "/imes/wall/like?msgid="+channelInfo.iId+"&uid="+MeChatApp.mInstance.getUser_2().iId);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    public void removeGovernmentWall(ChannelInfo channelInfo){
    	HttpTask job = new HttpTask(10086,  this.infEvent, channelInfo);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
            String sUrl = GetServerLinkImes(108, "/imes/wall/status/delete?msgid="+channelInfo.iId+"&uid="+MeChatApp.mInstance.getUser_2().iId);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    
    public void downloadGamestationSearch(String keyword) {
    	String sLan = MeChatApp.mInstance.getCurrentLanguage();
    	String url = "?keyword=" + Uri.encode(keyword) +"&lang=" + sLan;
        url = GetServerLink(32, url);
        
    	HttpTask job = new HttpTask(10066,  this.infEvent, keyword);
        
    	job.setShowPercent(false);
        job.JobPost(url);                
        this.httpDeal.mitJob(job);
	}
    
    public void downloadGamestationFreeSearch(String keyword) {
    	String sLan = MeChatApp.mInstance.getCurrentLanguage();
    	String url = "?keyword=" + Uri.encode(keyword) +"&lang=" + sLan;
        url = GetServerLink(33, url);
        	
    	HttpTask job = new HttpTask(10069,  this.infEvent, keyword);
        
    	job.setShowPercent(false);
        job.JobPost(url);                
        this.httpDeal.mitJob(job);
	}
    
    public void downloadFreeData(int id,int startpos){
    	HttpTask job = new HttpTask(10059,  this.infEvent, null);
        if(!bNetWorkOK){
        	this.infAvatar.download_finish(2, null, job);
        }else{
        	String sLan = MeChatApp.mInstance.getCurrentLanguage();
            String sUrl = GetServerLink(28, "/" + id + "?startpos=" + startpos +"&phone="+ MeChatApp.mInstance.getUser_2().sNumber + "&lang=" + sLan);
            job.setShowPercent(false);
            job.JobPost(sUrl);                
            this.httpDeal.mitJob(job);
        }
    }
    
    /**
     * This sends without checking bNetWorkOK, unlike the channel and wall calls.
     */
    public void downLoadTransaction(int startPos){
    	HttpTask job = new HttpTask(10060,  this.infEvent, null);
        
        String sUrl = GetServerLink(30, "?userId="+ MeChatApp.mInstance.getUser_2().iId  + "&startpos=" + startPos);
        job.setShowPercent(false);
        job.JobPost(sUrl);                
        this.httpDeal.mitJob(job);
    }
   
    /**
     * Starts the launch thread only while no reference is held. For pages 1 and 2, bSyn is cleared
     * under the lock before the thread starts, so the flag cannot be reset after the thread has
     * already set it and notified.
     */
    public void startLaunch(int iPage){
              	
    	if(launchThread == null){
    		if ( iPage == 1 || iPage == 2) {
    			synchronized (WebSocketClient.lockObject) {
    			    WebSocketClient.bSyn = false;
    			}
    		} 
    		iLaunchPage = iPage;
    		launchThread = new LaunchThread(synContact, handler);            
    		launchThread.setPriority(Thread.MAX_PRIORITY);            
    		launchThread.start();
    	}
    	
    }
    
    /**
     * Only drops the reference. A running thread keeps going, and the next startLaunch may start
     * another one.
     */
    public void stopLaunch(){
    	launchThread = null;
    }
    
    public void startDownloadApk(){
    	checkApk.StartDownload();
    }
    public void startCheckUpdate(){
    	if(checkApk != null){
    		checkApk.CheckApkUpdateRequest();
    	}        
    }
    
    
    public void requestVerticationCode1(String sReceive){
    }
    

    
    /**
     * Without network this shows a toast and sends nothing, and no completion callback is raised.
     */
    public void requestBlockList(){
    	if(!bNetWorkOK){
			MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
		}else{
	    	FormBodyPart[] formBodyPart = new FormBodyPart[1];
	    	try{
		    	formBodyPart[0] = new FormBodyPart("userid", new StringBody(String.valueOf(MeChatApp.mInstance.getUser_2().iId)));
	    	}catch(Exception e){	    		
	    	}
	    	
			String sUrl = GetServerLink(21, "");
			
			HttpMultipartPost post = new HttpMultipartPost(sUrl, null, null, formBodyPart);
			
			post.setCallBack(new HttpMultipartPost.CallBack() {
				@Override
				public void update(int iType, Integer i, Object useObject) {
				}
			});
		
			post.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
				@Override
				public void msg(int iType , String msg,
						Object useObject) {		
					
					// Shares objLockBlcok with LaunchThread, so block flags are not rebuilt while
					// the friend list is being synced.
					synchronized(objLockBlcok){
						
						// clear current block list
						MeChatApp.mInstance.SetAllUnblock();
						
						MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
						int iPage = MeChatApp.mInstance.getOnUiSocketPage();
						JSONObject jObject = null;
						ArrayList<FriendInfo> friendInfos = new ArrayList<FriendInfo>();
						if(msg != null){
							try {
								JSONArray jsonParent = new JSONArray(msg);
								// An empty array returns before the tip is shown, although
								// SetAllUnblock has already run. A null msg also skips the tip.
								if(jsonParent.length() < 1){
									// empty list: nothing to mark and no tip shown
									return;
								}else{
									
									for(int i = 0; i < jsonParent.length(); i++){
										jObject = (JSONObject) jsonParent.get(i);
										FriendInfo friendInfo = new FriendInfo();
										String strId = jObject.getString("rid");
										String strUserId = jObject.getString("userId");
										String strPhone = jObject.getString("phone");
										friendInfo.setID(Long.parseLong(strUserId));
										friendInfo.setPhoneNumber(strPhone);
										friendInfos.add(friendInfo);
										
										// Entries with an empty phone stay in friendInfos but are
										// not passed to SynBlockByPhoneNumber.
										if(strPhone != null && strPhone.length() > 0)
											MeChatApp.mInstance.SynBlockByPhoneNumber(strPhone);
										
									}

									// Every friend is unflagged first, so only phones in this
									// response end up blocked.
									if(MeChatApp.mInstance.getFriendList() != null)
										for(FriendInfo friendInfo : MeChatApp.mInstance.getFriendList()){
											friendInfo.setBlocked(false);
										}
									
									ArrayList<FriendInfo> blockList = new ArrayList<FriendInfo>();
									if(friendInfos != null)
									for(FriendInfo friendInfo : friendInfos){
										if(MeChatApp.mInstance.getFriendList() != null)
											for(FriendInfo friendInfo1 : MeChatApp.mInstance.getFriendList()){
												// Matching is by phone number. A friend is added
												// once per matching entry, so duplicate phones in
												// the response give duplicate blockList entries.
												if(friendInfo.getPhoneNumber().equals(friendInfo1.getPhoneNumber())){
													friendInfo1.setBlocked(true);
													blockList.add(friendInfo1);
												}

											}
									}
									MeChatApp.mInstance.setBlockedList(blockList);
		
								}
							
							} catch (JSONException e) {						
								// On a JSON error, blocks already applied for earlier entries are
								// kept, setBlockedList is skipped, and the tip below is still
								// shown.
								e.printStackTrace();						
							}
							
							// Tip 75 is shown only when a listener is set and the current page is
							// 4.
							if(listen != null && iPage == 4){
								listen.showMessageTip(75, 0);
							}
						}
							
					}
							
							
				}

			});
			
			this.executeOnExecutor(post);
    	}  
    	
	
    }
    
    /**
     * Asks the server to block a friend. Returns false only when offline; true means the post was
     * queued, not that the block succeeded.
     */
    public boolean requestBlock(final FriendInfo friendInfo){
    	boolean send = false;
        if (!bNetWorkOK) {
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            return send;
        }
        
        FormBodyPart[] params = new FormBodyPart[4];
        try {
        	int nIndex = 0;
        	params[nIndex++] = new FormBodyPart("userid", new StringBody(String.valueOf(MeChatApp.mInstance.getUser_2().iId)));
        	params[nIndex++] = new FormBodyPart("phone", new StringBody(String.valueOf(MeChatApp.mInstance.getUser_2().sNumber)));
        	params[nIndex++] = new FormBodyPart("friid", new StringBody(String.valueOf(friendInfo.getID() )));
        	params[nIndex++] = new FormBodyPart("friphone", new StringBody(String.valueOf(friendInfo.getPhoneNumber())));
        	
        } catch (Exception e1) {

        }
        send = true;
        String sUrl = GetServerLink(22, "");
        HttpMultipartPost post = new HttpMultipartPost(sUrl, friendInfo, null, params);  
        post.setCallBack(new HttpMultipartPost.CallBack()   {  
            public void update(int iType, Integer i,Object useObject)  {           	
            }  
        }); 
        
        post.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {            
            public void msg(int type,String msg,Object useObject) {
                MeChatApp.OnUiSocketListen socket = MeChatApp.mInstance.getOnUiSocketListen();
                int page = MeChatApp.mInstance.getOnUiSocketPage();
                // A null reply ends the callback without any tip to the UI.
                if (msg != null) {
                    Common.LogEx("current thread" + Thread.currentThread().getName());
                    Common.LogEx("setCallBackMsg" + msg);
                    int sResult = 0;
                    try { 
                    	JSONObject jsonParent = new JSONObject(msg);
                    	// An empty JSON object also returns here, before any tip is shown.
                    	if(jsonParent.length()<1){
                    		return;
                    	}
                    	// getInt throws if "code" is missing. The catch then leaves sResult at 0,
                    	// and the tip below still fires with 0.
                    	sResult = jsonParent.getInt("code");
                    	if (sResult == 1 && useObject != null){
                            FriendInfo friendInfo = (FriendInfo) useObject; 
                            friendInfo.setBlocked(true);
                            MeChatApp.mInstance.setBlock(friendInfo, true);

                            ArrayList<RecentInfo> list = MeChatApp.mInstance.getRecentList();
                            if (list != null) {
                                for (RecentInfo r : list) {
                                    // Recent entries are matched by phone number, and only the
                                    // first match is flagged.
                                    if (r.friendInfo != null && r.friendInfo.getPhoneNumber().equals(friendInfo.getPhoneNumber())) {
                                        r.friendInfo.setBlocked(true);
                                        break;
                                    }
                                }
                            }
                            
							MechatService.this.saveActivityLog(8, friendInfo.getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());

                        }
                    	
                    } catch(JSONException e){
                        e.printStackTrace();
                    }
                    // The block tip is shown whatever page is current, unlike unblock, which
                    // filters by page.
                    if (socket != null) {
                        socket.showMessageTip(72, sResult, useObject);
                    }
                }
            }  
        });
        executeOnExecutor(post); 
        return send;
    }
    /**
     * Asks the server to unblock one friend. On success, local state is mirrored the same way as
     * in requestBlock.
     */
    public void requestUnblock(final FriendInfo friendInfo){
        if (!bNetWorkOK) {
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            return;
        }
        
        FormBodyPart[] params = new FormBodyPart[2];
        try {
        	int nIndex = 0;
        	params[nIndex++] = new FormBodyPart("userid", new StringBody(String.valueOf(MeChatApp.mInstance.getUser_2().iId)));
        	params[nIndex++] = new FormBodyPart("friphone", new StringBody(String.valueOf(friendInfo.getPhoneNumber())));
        	
        } catch (Exception e1) {

        }
        
        String sUrl = GetServerLink(23, "");
        HttpMultipartPost post = new HttpMultipartPost(sUrl, friendInfo, null, params);  
        post.setCallBack(new HttpMultipartPost.CallBack()   {  
            public void update(int iType, Integer i,Object useObject)  {           	
            }  
        }); 
        
        post.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {            
            public void msg(int type,String msg,Object useObject) {
                MeChatApp.OnUiSocketListen socket = MeChatApp.mInstance.getOnUiSocketListen();
                int page = MeChatApp.mInstance.getOnUiSocketPage();
                int sResult = 0;
                if (msg != null) {
                    Common.LogEx("current thread" + Thread.currentThread().getName());
                    Common.LogEx("setCallBackMsg" + msg);
                    try { 
                    	JSONObject jsonParent = new JSONObject(msg);
                    	if(jsonParent.length()<1){
                    		return;
                    	}
                    	sResult = jsonParent.getInt("code");
                    	// The instanceof test already rejects null, so the cast below cannot fail.
                    	if (sResult == 1 && useObject != null && useObject instanceof FriendInfo){
                            FriendInfo friendInfo = (FriendInfo) useObject;                            
                            friendInfo.setBlocked(false);
                            MeChatApp.mInstance.setBlock(friendInfo, false);

                            ArrayList<RecentInfo> list = MeChatApp.mInstance.getRecentList();
                            if (list != null) {
                                for (RecentInfo r : list) {
                                    if (r.friendInfo != null && r.friendInfo.getPhoneNumber().equals(friendInfo.getPhoneNumber())) {
                                        r.friendInfo.setBlocked(false);
                                        break;
                                    }
                                }
                            }
                            
							MechatService.this.saveActivityLog(9, ((FriendInfo) useObject).getName(), friendInfo.getPhoneNumber(), friendInfo.getCustomerID());
							
                        }
                    	
                    } catch(JSONException e){
                        e.printStackTrace();
                    }
					// The tip is shown only while the current page is 4, 8, 27 or 70. Other pages
					// still get the local state change.
					if (socket != null) {
	                    switch(page){
	                    case 4:
	                    case 8:
	                    case 27:
	                    case 70:
			                socket.showMessageTip(73, sResult, useObject);
	                    }
					}
                    
                }                
            }  
        });
        executeOnExecutor(post); 
    }
    /**
     * Asks the server to unblock everyone for the current user. No friend object travels with the
     * post.
     */
    public void requestUnblockAll(){
        if (!bNetWorkOK) {
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            return ;
        }
        
        FormBodyPart[] params = new FormBodyPart[1];
        try {
        	int nIndex = 0;
        	params[nIndex++] = new FormBodyPart("userid", new StringBody(String.valueOf(MeChatApp.mInstance.getUser_2().iId)));
        	
        } catch (Exception e1) {

        }
        
        String sUrl = GetServerLink(24, "");
        HttpMultipartPost post = new HttpMultipartPost(sUrl, null, null, params);  
        post.setCallBack(new HttpMultipartPost.CallBack()   {  
            public void update(int iType, Integer i,Object useObject)  {           	
            }  
        }); 
        
        post.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {            
            public void msg(int type,String msg,Object useObject) {
                MeChatApp.OnUiSocketListen listen = MeChatApp.mInstance.getOnUiSocketListen();
                int page = MeChatApp.mInstance.getOnUiSocketPage();
                int sResult = 0;
                if (msg != null) {
                    Common.LogEx("current thread" + Thread.currentThread().getName());
                    Common.LogEx("setCallBackMsg" + msg);
                    try {
                    	JSONObject jsonParent = new JSONObject(msg);
                    	if(jsonParent.length()<1){
                    		return;
                    	}
                    	sResult = jsonParent.getInt("code");
                    	// On success, blocked state is cleared in three places: the app, the
                    	// blocked list (set to null, not emptied) and every recent entry.
                    	if (sResult == 1){
                            MeChatApp.mInstance.unBlockAll(); 
                            MeChatApp.mInstance.setBlockedList(null);
                            ArrayList<RecentInfo> list = MeChatApp.mInstance.getRecentList();
                            if (list != null) {
                                for (RecentInfo r : list) {
                                    if (r.friendInfo != null) {
                                        r.friendInfo.setBlocked(false);
                                    }
                                }
                            }
                            
							MechatService.this.saveActivityLog(10, null, null, -1);
						
                        }
                    	
                    } catch(JSONException e){
                        e.printStackTrace();
                    }
                    
					// This reply is surfaced only while the current page is 8.
					if (listen != null) {
	                    switch(page){
	                    case 8:
	                            listen.showMessageTip(74, sResult, null);
	                    }
					}
                    
                }                
            }  
        });
        executeOnExecutor(post); 
    }

    /**
     * Requests an SMS code when sCode is null, or verifies sCode otherwise. The outcome goes to
     * the UI only when the current page is 2.
     */
    void requestVerticationCode(String sReceive, String sCode){
        if (!bNetWorkOK) {
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            return;
        }
        
        String sUrl = null;
        // A leading "+" is dropped before encoding. For example, "+12345" is sent as "12345".
        if (sReceive.startsWith("+")) {
            sReceive = sReceive.substring(1);
        }
        // 32 requests a new code, 33 verifies the given one
        int iType;
        if (sCode == null) {
            iType = 32;
        } else {
            iType = 33;
        }
        String sLan = MeChatApp.mInstance.getCurrentLanguage();
        // A null or empty language falls back to "en".
        if (sLan == null || sLan.length() < 1) {
            sLan = "en";
        }
        FormBodyPart[] params = null;
        if (sCode == null) {
            String sSms = getText(R.string.STR_SMS_TIPS).toString().trim();
            // The STR_SMS_TIPS resource must hold one format specifier. The literal text {code}
            // replaces it in the content sent.
            sSms = String.format(sSms, "{code}");
            try {
                params = new FormBodyPart[6];
                int nIndex = 0;
                params[nIndex++] = new FormBodyPart("app", new StringBody("YOUR_APP_ID"));
                params[nIndex++] = new FormBodyPart("receive", new StringBody(Uri.encode(sReceive)));
                params[nIndex++] = new FormBodyPart("content", new StringBody(Uri.encode(sSms)));
                params[nIndex++] = new FormBodyPart("lan", new StringBody(sLan));
                params[nIndex++] = new FormBodyPart("ak", new StringBody("YOUR_ACCESS_KEY"));
                params[nIndex++] = new FormBodyPart("sk", new StringBody("YOUR_SECRET_KEY"));
                sUrl = GetServerLink(401, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                params = new FormBodyPart[6];
                int nIndex = 0;
                params[nIndex++] = new FormBodyPart("app", new StringBody("YOUR_APP_ID"));
                params[nIndex++] = new FormBodyPart("receive", new StringBody(Uri.encode(sReceive)));
                params[nIndex++] = new FormBodyPart("code", new StringBody(Uri.encode(sCode)));
                params[nIndex++] = new FormBodyPart("lan", new StringBody(sLan));
                params[nIndex++] = new FormBodyPart("ak", new StringBody("YOUR_ACCESS_KEY"));
                params[nIndex++] = new FormBodyPart("sk", new StringBody("YOUR_SECRET_KEY"));
                sUrl = GetServerLink(402, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        // sUrl stays null if GetServerLink returns null or building a part throws. The page-2
        // listener is then told false at once, and nothing is sent.
        if (sUrl == null) {
            MeChatApp.OnUiSocketListen socket = MeChatApp.mInstance.getOnUiSocketListen();
            int page = MeChatApp.mInstance.getOnUiSocketPage();
            if (socket != null && page == 2) {
                socket.showMessageTip(iType, Boolean.valueOf(false));
            }
            return;
        }
        
        HttpMultipartPost post = new HttpMultipartPost(sUrl, null, null, params);
        post.setType(iType);
        post.setCallBack(new HttpMultipartPost.CallBack()   {  
            public void update(int iType, Integer i,Object useObject)  {
                int iPercent = i;
                Common.LogEx("percent:" + iPercent);
            }  
        }); 
        
        post.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {            
            public void msg(int type,String msg,Object useObject) {
                boolean bState = false;
                MeChatApp.OnUiSocketListen socket = MeChatApp.mInstance.getOnUiSocketListen();
                int page = MeChatApp.mInstance.getOnUiSocketPage();
                if (msg != null) {
                    Common.LogEx("current thread" + Thread.currentThread().getName());
                    Common.LogEx("setCallBackMsg" + msg);
                    try {
                    	JSONObject jsonParent = new JSONObject(msg);
                    	// A missing or non-boolean "result" throws, leaving bState false.
                    	bState = jsonParent.getBoolean("result");
                    	// The value is discarded, but the call throws if "msg" is absent. bState
                    	// keeps whatever was already read.
                    	jsonParent.getString("msg");
                    } catch(JSONException e){
                        e.printStackTrace();
                    }
                }
                if (socket != null && page == 2) {
                    socket.showMessageTip(type, Boolean.valueOf(bState));
                }
            }  
        });
        executeOnExecutor(post); 
    }
	/**
	 * Returns null if any of "im", "api" or "webapi" lacks a "host" (the JSONException path), or
	 * if the check below fails.
	 */
	private ServerConfig parseServerConfig(JSONObject jsonParent){
	    ServerConfig config = null;
	    String sIm = "";
	    String sApi = "";
	    String sWepai = "";
	    try {
	        JSONObject object_im = jsonParent.getJSONObject("im");
	        sIm = object_im.getString("host");
	        sIm = sIm.trim();
	        
	        JSONObject object_api = jsonParent.getJSONObject("api");
	        sApi = object_api.getString("host");
	        sApi = sApi.trim();
	        
	        JSONObject object_webapi = jsonParent.getJSONObject("webapi");
	        sWepai = object_webapi.getString("host");
	        sWepai = sWepai.trim();
	        
	        // && binds tighter than ||, so this accepts im and api both non-empty, or webapi
	        // non-empty on its own. For example, hosts "", "", "w" pass.
	        if(!(sIm.length()>0 && sApi.length()>0 || sWepai.length()>0)){
	            return null;
	        }
	        config = new ServerConfig();
	        config.sImServer = sIm;
	        config.sApiServer = sApi;
	        config.sWebapiServer = sWepai;
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    return config;
	}
    /**
     * Returns true whenever a config URL exists for a non-empty user.sCode, even when a job for
     * that URL is already pending and nothing new is submitted.
     */
    public boolean getUrlRequest(User user) {
        boolean bRequest = false;
        if (user != null && user.sCode != null && user.sCode.length() >= 1) {
            String sUrl = getConfigServer(user.sCode);
            if (sUrl != null) {
                bRequest = true;
                if (httpDeal.isExist(sUrl)) {
                } else {
                    // Counts submitted config jobs. It is only ever incremented here.
                    ++retryIndex;
                    HttpTask job = new HttpTask(10035, infServer, user);
                    job.setShowPercent(false);
                    job.JobGet(sUrl);
                    httpDeal.mitJob(job);
                }
            }
        }
        return bRequest;
    }
    /**
     * These shorter overloads always use mCallBackMsg, with no progress callback and no
     * fileNameType. The first one also sends no file names.
     */
    boolean doRequest(int iType, FormBodyPart[] params, Object object, boolean bPost) {
        return doRequest(iType, params, new String[0], null, object, mCallBackMsg, null, bPost);
    }
    private boolean doRequest(int iType, FormBodyPart[] params, String[] sFileNames, Object object, boolean bPost) {
        return doRequest(iType, params, sFileNames, null, object, mCallBackMsg, null, bPost);
    }
    boolean doRequest(int iType, FormBodyPart[] params, String[] sFileNames, String fileNameType, Object object, HttpMultipartPost.CallBackMsg callBackMsg, HttpMultipartPost.CallBack callBack, boolean bPost) {

        boolean bRequest = false;

        // Returns false when offline or when no URL exists for iType. True means the post was
        // queued.
        if (!bNetWorkOK) {
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);

        } else {

            String sUrl = GetServerLink(iType, null);
            Common.LogEx("doRequst : **************start************** ");
            Common.LogEx("type : " + iType);
            Common.LogEx("url  : " + sUrl);

            if (sUrl == null) {

            } else {
                bRequest = true;
                if (params != null) {
                    for (FormBodyPart part : params) {
                        if (part.getBody() instanceof StringBody) {
                            // Only the first 1024 chars of each string part are logged. A read
                            // failure leaves size at 0, and nothing is logged for that part.
                            char[] tmp = new char[1024];
                            int size = 0;
                            StringBody body = (StringBody) part.getBody();
                            try {
                                size = body.getReader().read(tmp);
                            } catch (Exception e) {
                            }
                            if (size > 0) {
                                Common.LogEx(part.getName() + ":" + new String(tmp, 0, size));
                            }
                        }
                    }
                }
                Common.LogEx("doRequst : **************end************** ");
                HttpMultipartPost post;
                if (bPost) {
                    // File names are attached, with UTF-8, only when bPost is true. Otherwise
                    // sFileNames is ignored.
                    post = new HttpMultipartPost(sUrl, object, sFileNames, "UTF-8", params);
                } else {
                    post = new HttpMultipartPost(sUrl, object, null, params);
                }
                post.setType(iType);
                post.setCallBackMsg(callBackMsg);
                post.setCallBack(callBack);
                // An empty or null fileNameType leaves the post's own default in place.
                if (!TextUtils.isEmpty(fileNameType)) {
                    post.setFileNameType(fileNameType);
                }
                executeOnExecutor(post);
            }
        }
        return bRequest;

    }

    /**
     * Locates a finished job's output. With bProcData set it returns the file contents, or null if
     * the file is missing; otherwise it returns the path.
     */
    private String getRequestData(HttpTask job, boolean bProcData) {
        String sValue = null;
        String sName;
        File file;
        // With no dir and no name, output is read from the temp folder under the task id.
        if (TextUtils.isEmpty(job.sDir) && TextUtils.isEmpty(job.sName)) {
            file = new File(HttpDeal.sTempFolder, String.valueOf(job.iTaskId));
        } else {
            // Assumes job.sName ends with ".tmp". The 4-char suffix is stripped, for example
            // "a.jpg.tmp" becomes "a.jpg", and the job is renamed before the file is read.
            int iDel = ".tmp".length();
            sName = job.sName.substring(0, job.sName.length() - iDel);
            renameJob(job, sName, -1);
            file = new File(job.sDir, sName);
        }
        if (bProcData) {
            if (file.exists()) {
                sValue = Common.ReadString(file);
            }
        } else {
            sValue = file.toString();
        }
        return sValue;
    }

    private void requestStart(String sResUrl, String sDir, String sMainName, boolean bShow, int iJobType, Object value) {
        requestStart(sResUrl, sDir, sMainName, bShow, iJobType, value, false);
    }    

    /**
     * Builds and submits a POST job. With bResume and a dir or name set, the job writes to
     * "<sMainName>.tmp" in sDir and resumes from that file's current length.
     */
    private HttpTask requestStart(String sResUrl, String sDir, String sMainName, boolean bShow, int iJobType, Object value, boolean bResume) {
        HttpTask job = new HttpTask(iJobType, mRequestNewCallback, value);
        job.setShowPercent(bShow);
        if (!bResume) {
            // Without resume, no download path or offset is set on the job.
            job.JobPost(sResUrl);
        } else {
            String sName;
            if (TextUtils.isEmpty(sDir) && TextUtils.isEmpty(sMainName)) {
                job.JobPost(sResUrl, 0L);
            } else {
                sName = sMainName + ".tmp";
                job.setDownLoadPath(sDir, sName);
                if (bResume) {
                    File file = new File(sDir, sName);
                    // File.length() is 0 for a missing file, so a first attempt starts from offset
                    // 0.
                    job.JobPost(sResUrl, file.length());
                } else {
                    job.JobPost(sResUrl, 0L);
                }

            }
        }

        httpDeal.mitJob(job);
        return job;
    }
    private void requestStart(String sResUrl, String sDir, String sMainName, boolean bShow, int iJobType) {
        Object object = null;
        requestStart(sResUrl, sDir, sMainName, bShow, iJobType, object);
    }

    /**
     * This and the three parsers below forward the raw result with code 0. page and obj are
     * ignored.
     */
    private void parseSearchLatAndLon(String sResult, MeChatApp.OnUiSocketListen listen, int page, int msg, Object obj) {
        if (listen != null) {
			listen.showMessageTip(msg, 0, sResult);
        }
    }

    private void parseLocationName(String sResult, MeChatApp.OnUiSocketListen listen, int page, int msg, Object obj) {
        if (listen != null) {
			listen.showMessageTip(msg, 0, sResult);
        }
    }

    private void parseRequestLocCell(String sResult, MeChatApp.OnUiSocketListen listen, int page, int msg, Object obj) {
        if (listen != null) {
			listen.showMessageTip(msg, 0, sResult);
        }
    }

    private void parseRequestLocCellNew(String sResult, MeChatApp.OnUiSocketListen listen, int page, int msg, Object obj) {
        if (listen != null) {
			listen.showMessageTip(msg, 0, sResult);
        }
    }

    /**
     * Applies a channel profile update. A missing or unparsable "code" leaves iCode at 0, which
     * reports status 3.
     */
    private void parseUpdateChannelProfile(String sResult, MeChatApp.OnUiSocketListen listen, int page, int msg, Object obj) {
        JSONObject object_1;
        int iCode = 0;
        String sDesc=null;
        try {
            object_1 = new JSONObject(sResult);
            iCode = Common.getJsonInt(object_1, "code", 0);
            sDesc = Common.getJsonString(object_1, "description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a listener, nothing is updated, including the channel.
        if (listen != null) {
            if (iCode == 1) {
                if (obj != null && obj instanceof ChannelInfo) {
                    ChannelInfo channelInfo = (ChannelInfo) obj;
                    MeChatApp.mInstance.replaceChannel(channelInfo, channelInfo.iChannelFrom);
                    switch (msg) {
                        // Case 10105 always copies sContent. Cases 10110 and 10111 prefer a
                        // non-empty server "description" and fall back to sContent.
                        case 10105:
                            channelInfo.sDescript = channelInfo.sContent;
                            break;
                        case 10110:
                            if (TextUtils.isEmpty(sDesc)) {
                                channelInfo.sIcon = channelInfo.sContent;
                            } else {
                                channelInfo.sIcon = sDesc;
                            }
                            break;
                        case 10111:
                            if (TextUtils.isEmpty(sDesc)) {
                                channelInfo.sBanner = channelInfo.sContent;
                            } else {
                                channelInfo.sBanner = sDesc;
                            }
                            break;
                    }
                }
                listen.showMessageTip(msg, 0, obj);
            } else {
                listen.showMessageTip(msg, 3, obj);
            }
        }
    }    

    private void parseDownloadSo(String sFile, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode, Object object) {
        File dir = MechatService.this.getDir("lib", MechatService.this.MODE_PRIVATE);
        File file2 = new File(dir, "libffmpeg.so");
        int iSuc = 1;

        try {
            Common.copyFile(new File(sFile), file2);
        } catch (IOException e) {
            iSuc = 0;
            e.printStackTrace();
        }

        if (uiListen != null) {
            uiListen.showMessageTip(iCode, iSuc == 1 ? 0 : 3, object);
        }

    }

    private void parseCancelChannel(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode, Object object) {
        int iSuc = 0;
        try {

            JSONObject jsonObj = new JSONObject(sContent);
            iSuc = Common.getJsonInt(jsonObj, "code", 0);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        if (uiListen != null)
            uiListen.showMessageTip(iCode, iSuc == 1 ? 0 : 3, object);
    }

    private void parseDeleteChannel(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode, Object object) {
        int iSuc = 0;
        try {

            JSONObject jsonObj = new JSONObject(sContent);
            iSuc = Common.getJsonInt(jsonObj, "code", 0);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        if (uiListen != null)
            uiListen.showMessageTip(iCode, iSuc == 1 ? 0 : 3, object);
    }

    private void parseChannelProfile(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode, Object object) {
        FriendInfo fInfo = null;
        try {

            User user = MeChatApp.mInstance.getUser_2();
            if (TextUtils.isEmpty(sContent)) {

                if (uiListen != null)
                    uiListen.showMessageTip(iCode, 3, null);

            } else {

                JSONObject jsonObj = new JSONObject(sContent);
                ChannelInfo cInfo = MeChatApp.mInstance.getCurrChannelInfo();

                String sPhone = Common.getJsonString(jsonObj, "groupid");
                String sName = Common.getJsonString(jsonObj, "title");
                String sIcon = Common.getJsonString(jsonObj, "icon");
                String sBanner = Common.getJsonString(jsonObj, "banner");
                String sSignature = Common.getJsonString(jsonObj, "description");
                String sWelcome = Common.getJsonString(jsonObj, "welcome_msg");
                String sUrl = Common.getJsonString(jsonObj, "siteurl");
                int iID = Common.getJsonInt(jsonObj, "id", -1);

                if (cInfo != null) {

                    cInfo.sUrl = sUrl;
                    cInfo.sMessage = sWelcome;
                }

                if (sName == null || sName.length() < 1) {

                    sName = sPhone;
                }

                if (object != null && object instanceof FriendInfo) {

                    ((FriendInfo) object).setBanner(sBanner);
                    ((FriendInfo) object).setName(sName);
                    ((FriendInfo) object).setIcon(sIcon);
                    ((FriendInfo) object).setBanner(sBanner);
                    ((FriendInfo) object).setSignature(sSignature);
                    ((FriendInfo) object).setsWelcome(sWelcome);
                    ((FriendInfo) object).setsUrl(sUrl);
                }

                int iOwn = Common.getJsonInt(jsonObj, "owner", 0);

                fInfo = new FriendInfo();
                fInfo.setPhoneNumber(sPhone);
                fInfo.setSrcNumber(sPhone, true);
                fInfo.setNameEx(sName);
                fInfo.setNickName(sName);
                fInfo.setBanner(sBanner);
                fInfo.setIconUpdate(true);
                fInfo.setSignature(sSignature);
                fInfo.setsWelcome(sWelcome);
                fInfo.setsUrl(sUrl);
                fInfo.iOwnId = iOwn;
                fInfo.iCategroy = Common.getJsonInt(jsonObj, "categoryid", 0);
                fInfo.iGroupChannelId = iID;


                if (sIcon != null && sIcon.length() > 0) {

                    fInfo.setIcon(sIcon);
                }

                JSONArray userArray = Common.getJsonArray(jsonObj, "groupMembers");
                fInfo.memberDB = new MemberDB(fInfo.getPhoneNumber());
                if (userArray.length() == 0) {

                    fInfo.setDisolved(true);
                }

                ArrayList<FriendInfo> contacts = MeChatApp.mInstance.getContactList();
                for (int i = 0; i < userArray.length(); i++) {

                    int iUid;
                    boolean bIsMaster = false;
                    try {

                        jsonObj = userArray.getJSONObject(i);
                        iUid = Common.getJsonInt(jsonObj, "userId", -1);
                        sPhone = Common.getJsonString(jsonObj, "phone");
                        sName = Common.getJsonString(jsonObj, "nickname");
                        sIcon = Common.getJsonString(jsonObj, "avatar");
                        sSignature = Common.getJsonString(jsonObj, "status");
                        sBanner = Common.getJsonString(jsonObj, "banner");
                        if (jsonObj.has("is_master")) {

                            bIsMaster = jsonObj.getBoolean("is_master");
                        }

                    } catch (Exception e) {

                        // skip members whose entry cannot be read
                        e.printStackTrace();
                        continue;
                    }

                    if (iUid != -1) {

                        if (iUid == user.iId) {

                            fInfo.iChannelId = iID;
                        }

                    }

                    FriendInfo f = new FriendInfo();
                    f.setCustomerID(iUid);
                    f.setPhoneNumber(sPhone);

                    // prefer the name saved in the local contact list
                    String sContactName = null;
                    if (contacts != null) {

                        for (FriendInfo fi : contacts) {
                            if ((iUid != -1) && (fi.getCustomerID() == iUid)) {

                                sContactName = fi.getContactName();
                                break;
                            }
                        }
                    }


                    f.setSrcNumber(sPhone, true);

                    if (TextUtils.isEmpty(sContactName)) {

                        f.setName(sName);
                    } else {

                        f.setName(sContactName);
                    }

                    f.setNickName(sName);
                    f.setBanner(sBanner);
                    f.setIconUpdate(true);
                    f.setSignature(sSignature);


                    if (sIcon != null && sIcon.length() > 0) {

                        f.setIcon(sIcon);
                    }

                    fInfo.memberDB.add(f, bIsMaster);

                }

                fInfo.memberDB.sortMembers();
                if (uiListen != null) {

                    uiListen.showMessageTip(iCode, 0, fInfo);
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
            if (uiListen != null)
                uiListen.showMessageTip(iCode, 3, fInfo);
        }
    }

    private void parseApplyChannel(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode) {
        int iRet = 3;
        try {

            if (!TextUtils.isEmpty(sContent)) {

                JSONObject jsonObj = new JSONObject(sContent);
                int iCode1 = Common.getJsonInt(jsonObj, "code", 0);

                if (iCode1 == 1) {

                    iRet = 0;
                }

            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

        if (uiListen != null)
            uiListen.showMessageTip(iCode, iRet, null);
    }

    private void parseChannelCategroy(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode) {

        try {

            JSONArray categroyArray = new JSONArray(sContent);
            if (categroyArray.length() > 0) {

                ArrayList<CreateChannelActivity.ChannelCategoryInfo> chCateList = new ArrayList<CreateChannelActivity.ChannelCategoryInfo>();
                CreateChannelActivity.ChannelCategoryInfo cTmp = null;
                JSONObject cateObj = null;

                for (int i = 0; i < categroyArray.length(); i++) {

                    cateObj = categroyArray.getJSONObject(i);

                    cTmp = new CreateChannelActivity.ChannelCategoryInfo();
                    cTmp.iID = Common.getJsonInt(cateObj, "id", -1);
                    cTmp.sTitle = Common.getJsonString(cateObj, "title");
                    cTmp.sIcon = Common.getJsonString(cateObj, "icon");
                    cTmp.iHits = Common.getJsonInt(cateObj, "hits", 0);

                    chCateList.add(cTmp);
                }

                MeChatApp.mInstance.replaceChannelCategroy(chCateList);
            }

            if (uiListen != null) {
                uiListen.showMessageTip(iCode, 0, null);
            }


        } catch (JSONException e) {

            e.printStackTrace();
            if (uiListen != null) {
                uiListen.showMessageTip(iCode, 3, null);
            }
        }
    }


    private void parseChannel(String sContent, MeChatApp.OnUiSocketListen uiListen, int iPage, int iCode) {

        try {

            JSONArray channelArray = new JSONArray(sContent);
            ArrayList<ChannelInfo> channelArrayList = null;
            if (channelArray.length() > 0) {

                channelArrayList = new ArrayList<ChannelInfo>();
                ChannelInfo cTmp = null;
                JSONObject channelObj = null;

                for (int i = 0; i < channelArray.length(); i++) {

                    channelObj = channelArray.getJSONObject(i);

                    cTmp = new ChannelInfo();
                    cTmp.iId = Common.getJsonInt(channelObj, "id", -1);
                    cTmp.sTitle = Common.getJsonString(channelObj, "title");
                    cTmp.sDescript = Common.getJsonString(channelObj, "description");
                    cTmp.sMessage = Common.getJsonString(channelObj, "welcome_msg");
                    cTmp.sUrl = Common.getJsonString(channelObj, "siteurl");
                    cTmp.sIcon = Common.getJsonString(channelObj, "icon");
                    cTmp.sBanner = Common.getJsonString(channelObj, "banner");
                    cTmp.sLetter = HanziToPinyin.getFirstPinYin(cTmp.sTitle);
                    cTmp.sGroupId = Common.getJsonString(channelObj, "groupid");
                    cTmp.iCategroy = Common.getJsonInt(channelObj, "categoryid", -1);
                    cTmp.sCreateDate = Common.getJsonString(channelObj, "createDate");
                    cTmp.iOwnId = Common.getJsonInt(channelObj, "owner", 0);
                    cTmp.sArca = Common.getJsonString(channelObj, "arca");
                    cTmp.sIC1 = Common.getJsonString(channelObj, "ic1");
                    cTmp.sIC2 = Common.getJsonString(channelObj, "ic2");

                    if (channelObj.has("status") && !channelObj.isNull("status")) {

                        channelObj = channelObj.getJSONObject("status");
                        cTmp.iStatus = Common.getJsonInt(channelObj, "flag", 0);
                        cTmp.sReason = Common.getJsonString(channelObj, "reason");
                    }

                    channelArrayList.add(cTmp);
                }

                Collections.sort(channelArrayList, new ChannelComparator());
            }

            if (channelArrayList == null) {

                channelArrayList = new ArrayList<ChannelInfo>();
            }

            if (iCode == 10100) {

                MeChatApp.mInstance.insertAllChannel(channelArrayList, 1);
            } else if (iCode == 10101) {

                MeChatApp.mInstance.insertAllChannel(channelArrayList, 2);
            }

            if (uiListen != null) {

                uiListen.showMessageTip(iCode, 0, channelArrayList);
            }

        } catch (JSONException e) {

            e.printStackTrace();
            if (uiListen != null) {
                uiListen.showMessageTip(iCode, 3, null);
            }
        }
    }

    public void requestMyChannel(int iUserId, String searchText, int iPage) {

        String sLink = GetServerLink(10100, null);

        String searchTextTmp = searchText == null ? "" : searchText;
        sLink = String.format(sLink, String.valueOf(iUserId), String.valueOf(iPage), searchTextTmp);
        requestStart(sLink, null, null, false, 10100);
    }

    public void requestMyFollow(int iUserId, int iPage) {

        String sLink = GetServerLink(10101, null);
        sLink = String.format(sLink, String.valueOf(iUserId), String.valueOf(iPage));
        requestStart(sLink, null, null, false, 10101);
    }

    public void requestApplyChannelHistory(int iUserId, int iPage) {

        String sLink = GetServerLink(10107, null);
        sLink = String.format(sLink, String.valueOf(iUserId), String.valueOf(iPage));
        requestStart(sLink, null, null, false, 10107);
    }

    public void requestChannelCategroy() {

        String sLink = GetServerLink(10103, null);
        requestStart(sLink, null, null, false, 10103);
    }

    public boolean requestApplayChannel(CreateChannelActivity.ApplayChannelInfo applayChannelInfo) {

        boolean bRet = false;
        int iFileCount = 0;
        if (applayChannelInfo.sIcon != null) {

            iFileCount++;
        }
        if (applayChannelInfo.sBanner != null) {

            iFileCount++;
        }
        if (applayChannelInfo.sArca != null) {

            iFileCount++;
        }
        if (applayChannelInfo.sIc1 != null) {

            iFileCount++;
        }
        if (applayChannelInfo.sIc2 != null) {

            iFileCount++;
        }

        try {

            int iCode = 0;
            FormBodyPart[] bodyParts = null;
            int iIndex = 0;

            if (applayChannelInfo.iID == 0) {

                bodyParts = new FormBodyPart[6 + iFileCount];
                iIndex = 0;
                bodyParts[iIndex++] = new FormBodyPart("title", new StringBody(applayChannelInfo.sTitle));
                bodyParts[iIndex++] = new FormBodyPart("description", new StringBody(applayChannelInfo.sDescription));
                bodyParts[iIndex++] = new FormBodyPart("cateId", new StringBody(String.valueOf(applayChannelInfo.iCateId)));
                bodyParts[iIndex++] = new FormBodyPart("uid", new StringBody(String.valueOf(applayChannelInfo.iUserId)));
                bodyParts[iIndex++] = new FormBodyPart("welcome_msg", new StringBody(applayChannelInfo.sWelcome));
                bodyParts[iIndex++] = new FormBodyPart("siteurl", new StringBody(applayChannelInfo.sUrl));

                iCode = 10102;
            } else {

                bodyParts = new FormBodyPart[7 + iFileCount];
                iIndex = 0;
                bodyParts[iIndex++] = new FormBodyPart("epubId", new StringBody(String.valueOf(applayChannelInfo.iID)));
                bodyParts[iIndex++] = new FormBodyPart("title", new StringBody(applayChannelInfo.sTitle));
                bodyParts[iIndex++] = new FormBodyPart("description", new StringBody(applayChannelInfo.sDescription));
                bodyParts[iIndex++] = new FormBodyPart("cateId", new StringBody(String.valueOf(applayChannelInfo.iCateId)));
                bodyParts[iIndex++] = new FormBodyPart("uid", new StringBody(String.valueOf(applayChannelInfo.iUserId)));
                bodyParts[iIndex++] = new FormBodyPart("welcome_msg", new StringBody(applayChannelInfo.sWelcome));
                bodyParts[iIndex++] = new FormBodyPart("siteurl", new StringBody(applayChannelInfo.sUrl));

                iCode = 10112;
            }


            if (applayChannelInfo.sIcon != null) {

                bodyParts[iIndex++] = new FormBodyPart("icon", new FileBody(new File(applayChannelInfo.sIcon), "image/jpeg"));
            }

            if (applayChannelInfo.sBanner != null) {

                bodyParts[iIndex++] = new FormBodyPart("banner", new FileBody(new File(applayChannelInfo.sBanner), "image/jpeg"));
            }

            if (applayChannelInfo.sArca != null) {

                bodyParts[iIndex++] = new FormBodyPart("arca", new FileBody(new File(applayChannelInfo.sArca), "image/jpeg"));
            }

            if (applayChannelInfo.sIc1 != null) {

                bodyParts[iIndex++] = new FormBodyPart("ic1", new FileBody(new File(applayChannelInfo.sIc1), "image/jpeg"));
            }

            if (applayChannelInfo.sIc2 != null) {

                bodyParts[iIndex++] = new FormBodyPart("ic2", new FileBody(new File(applayChannelInfo.sIc2), "image/jpeg"));
            }

            bRet = doRequest(iCode, bodyParts, null, true);
        } catch (Exception e) {

            e.printStackTrace();
        }
        return bRet;
    }

    public boolean requestUpdateChannelProfile(ChannelInfo cInfo, String sContent, int iType) {

        boolean bSuc = false;
        User user = MeChatApp.mInstance.getUser_2();
        if (user == null || cInfo == null) return bSuc;

        FormBodyPart[] bodyParts = new FormBodyPart[3];
        try {

            int iCode = 0;

            bodyParts[0] = new FormBodyPart("epubId", new StringBody(String.valueOf(cInfo.iId)));
            bodyParts[1] = new FormBodyPart("uid", new StringBody(String.valueOf(user.iId)));
            switch (iType) {
                case 0:

                    bodyParts[2] = new FormBodyPart("icon", new FileBody(new File(sContent), "image/jpeg"));
                    iCode = 10110;
                    break;
                case 1:

                    bodyParts[2] = new FormBodyPart("banner", new FileBody(new File(sContent), "image/jpeg"));
                    iCode = 10111;
                    break;
                case 2:

                    bodyParts[2] = new FormBodyPart("description", new StringBody(sContent));
                    iCode = 10105;
                    cInfo.sContent = sContent;
                    break;
                case 3:

                    bodyParts[2] = new FormBodyPart("welcome_msg", new StringBody(sContent));
                    iCode = 10118;
                    cInfo.sMessage = sContent;
                    break;
                case 4:

                    bodyParts[2] = new FormBodyPart("siteurl", new StringBody(sContent));
                    iCode = 10119;
                    cInfo.sUrl = sContent;
                    break;
                default:
                    return bSuc;

            }

            bSuc = doRequest(iCode, bodyParts, cInfo, true);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return bSuc;
    }

    public boolean requestChannelProfile(ChannelInfo info) {

        requestChannelProfile(info, null);
        return true;
    }

    public boolean requestChannelProfile(ChannelInfo info, FriendInfo fInfo) {

        boolean bRet = false;
        User user = MeChatApp.mInstance.getUser_2();
        if (user != null) {

            String sLink = GetServerLink(10106, null);
            sLink = String.format(sLink, info.iId, user.iId, user.sNumber);
            requestStart(sLink, null, null, false, 10106, fInfo);
            bRet = true;
        }
        return bRet;
    }

    public boolean requestCancelChannel(ChannelInfo info) {

        boolean bRet = false;
        User user = MeChatApp.mInstance.getUser_2();
        if (user != null) {

            String sLink = GetServerLink(10108, null);
            sLink = String.format(sLink, user.iId, info.iId);
            requestStart(sLink, null, null, false, 10108, info);
            bRet = true;
        }

        return bRet;
    }

    public boolean requestDeleteChannel(ChannelInfo info) {

        boolean bRet = false;
        User user = MeChatApp.mInstance.getUser_2();
        if (user != null) {

            String sLink = GetServerLink(10109, null);
            sLink = String.format(sLink, user.iId, info.iId);
            requestStart(sLink, null, null, false, 10109, info);
            bRet = true;
        }

        return bRet;

    }

    public long requestFfmpegSo() {

        long lunqTaskId = 0;
        String sCpuAbi = Build.CPU_ABI;
        String sFile = "libffmpeg-" + sCpuAbi + ".so";
        String sUrl = "http://downloads.example/files/Ffmpeg/" + sFile;
        HttpTask job = requestStart(sUrl, ChatRecord.getSoDir(), "libffmpeg.so", true, 10113, null, true);
        lunqTaskId = job.lsTask.get(0).iunqTaskId;
        return lunqTaskId;
    }
    private CustomWebSocketClient webSocketClient;//socket连接

    /**
     * Both queues are cleared together when connectivity is lost.
     */
    private ArrayList<MessageInfo> lsSendingQueue;  //正在发送消息队列


    /**
     * Head entry is the SMS in flight. The rest wait for its result broadcast.
     */
    private ArrayList<ChatInfo> lsSmsQueue; //短信消息队列
    /**
     * Reset to 0 when a connection opens.
     */
    private int retryIndex = 0;//重新连接次数

    @SuppressWarnings("deprecation")

    public static class MessageInfo {
        /**
         * Shared by every MessageInfo. getMessageId returns the current value and then increments
         * it, so ids start at 0. After Integer.MAX_VALUE the next id wraps to Integer.MIN_VALUE.
         */
        public static int MessageId = 0;

        /**
         * Codes 0 to 14 are single-user events and 100 to 107 are group events. -1 means no event.
         */
        public static final int MESSAGE_EVENT_NONE = -1;

        public static final int MESSAGE_EVENT_LOGIN = 0;
        public static final int MESSAGE_EVENT_REGEDIT = 1;
        public static final int MESSAGE_EVENT_SEND_PIC = 2;
        public static final int MESSAGE_EVENT_RECV_PIC = 3;
        public static final int MESSAGE_EVENT_RECV_BIG_PIC = 4;
        public static final int MESSAGE_EVENT_SEND_AUDIO = 5;
        public static final int MESSAGE_EVENT_RECV_AUDIO = 6;
        public static final int MESSAGE_EVENT_SEND_TEXT = 7; //文本消息
        public static final int MESSAGE_EVENT_SEND_FILE_TEXT = 8;  //文本文件消息
        public static final int MESSAGE_EVENT_TRANSLATE = 9;
        public static final int MESSAGE_EVENT_REVMSG = 10;
        public static final int MESSAGE_EVENT_FORGET_PASSWORD = 11;
        public static final int MESSAGE_EVENT_FRIEND_LIST_INFO = 12;
        public static final int MESSAGE_EVENT_REFER = 13;
        public static final int MESSAGE_EVENT_MY_GROUP_LIST = 14;

        public static final int MESSAGE_EVENT_GROUP_CREATE = 100;
        public static final int MESSAGE_EVENT_GROUP_LIST_INFO = 101;
        public static final int MESSAGE_EVENT_GROUP_DELETE = 102;
        public static final int MESSAGE_EVENT_GROUP_ADD = 103;
        public static final int MESSAGE_EVENT_GROUP_EIXT = 104;
        public static final int MESSAGE_EVENT_GROUP_SET_ADMIN = 105;
        public static final int MESSAGE_EVENT_GROUP_REMOVE_ADMIN = 106;
        public static final int MESSAGE_EVENT_GROUP_DEL_ADMIN_SET_NEW = 107;

        public static final int DOWNLAOD_STATE_SUCC = 0;
        public static final int DOWNLAOD_STATE_FAIL = 1;
        public static final int DOWNLAOD_FILE_ERROR = 2;
        public static final int DOWNLOAD_TIME_OUT = 3;
        public static final int DOWNLOAD_NO_NETWORK = 4;

        public int iMessageId = 0;
        public int iEventType;
        public String sData;
        public boolean bSend;
        public boolean bsendRemove = false;
        public Object inObject;
        public Object outObject;

        public static int getMessageId() {
            return MessageId++;
        }


    }


    public class CustomWebSocketClient extends WebSocketClient {
        private Handler handler;

        public CustomWebSocketClient(URI serverURI, Handler handler) {
            super(serverURI, true);
            this.handler = handler;
        }

        public CustomWebSocketClient(URI serverUri, Draft draft, Handler handler) {
            super(serverUri, draft, null, 120000, true);
            this.handler = handler;
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Common.LogEx("Connection closed by " + (remote ? "remote peer" : "us"));
            // The field is cleared before the handler is notified, so code handling message 7
            // already finds webSocketClient null.
            webSocketClient = null;
            handler.sendEmptyMessage(7);
        }

        @Override
        public void onError(Exception e) {
            // too many failed connects: request the server address again
            if (iConnectRetryIndex >= MAX_CONNECT_TRY_TIMES) {
                User user = MeChatApp.mInstance.getUser_2();
                if (user != null) {
                    user.bRegedit = false;
                    getUrlRequest(user);
                }
                iConnectRetryIndex = 0;
            }
            Common.LogEx("Connection onError");
            handler.sendEmptyMessage(6);
        }

        @Override
        public void onMessage(String s) {
            // Only text frames starting with "{" reach the handler. Anything else, including JSON
            // with leading whitespace, is dropped.
            if (s.startsWith("{")) {
                Message msg = new Message();
                msg.what = 4;
                msg.obj = s;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            // A successful open resets both retry counters.
            iConnectRetryIndex = 0;
            retryIndex = 0;
            handler.sendEmptyMessage(5);
            Common.LogEx("onOpen");
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Binary frames are only logged, never forwarded to the handler.
            Common.LogEx("onMessage:" + bytes.array().length);
        }

        @Override
        public void onFragment(Framedata fragment) {
            Common.LogEx("onFragment in");
        }

        @Override
        public void onFraming(GoBackFrame f) {
            Common.LogEx("onFraming in");
        }
    }


    /**
     * Handles connectivity changes, SMS send results, incoming SMS, notification clearing and
     * locale changes.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String sAction = intent.getAction();
            if (sAction == null) {
                return;
            }
            Common.LogEx("mechatservice ActionReceiver sAction:" + sAction);
            if (sAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Below API 19 the state comes from the NetworkInfo extra. The checks after this
                // block read bNetWorkOK whatever branch ran.
                if (Build.VERSION.SDK_INT < 19) {
                    NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    sNetWorkType = ni.getTypeName();

                    if (ni.getState().toString().equalsIgnoreCase("CONNECTED")) {
                        if (MeChatApp.mInstance.getUser_2() != null) {
                            // Removing any pending message 2 before posting it again collapses a
                            // burst of connectivity broadcasts into one: three broadcasts 300 ms
                            // apart fire message 2 once, 800 ms after the last.
                            handler.removeMessages(2);
                            handler.sendEmptyMessageDelayed(2, 800);
                        }
                        bNetWorkOK = true;
                        enQueueCrash();
                    } else {
                        // When the state is anything but CONNECTED, both send queues are emptied,
                        // so pending messages are dropped, not resent.
                        lsSendingQueue.clear();
                        lsSendQueue.clear();
                        bNetWorkOK = false;
                    }
                } else {
                    isNetworkAvaibable(context);
                }
                // Going offline clears bLogin, so a later locale change skips the re-login below
                // until login succeeds again.
                if (bNetWorkOK == false) {
                    User stUser = MeChatApp.mInstance.getUser_2();
                    if (stUser != null) {
                        stUser.bLogin = false;
                    }
                }
                if (bNetWorkOK) {
                    adMain.getConfigRequest();
                }
            } else if (sAction.equalsIgnoreCase("com.maxitch.mechat.sms.send")
                    || sAction.equalsIgnoreCase("com.maxitch.mechat.sms.send.error")) {
                // The error action always yields false. The send action yields true only for
                // RESULT_OK.
                boolean bState = false;
                if (sAction.equalsIgnoreCase("com.maxitch.mechat.sms.send")) {
                    if (getResultCode() == Activity.RESULT_OK) {
                        bState = true;
                    } else {
                        bState = false;
                    }
                }
                Common.LogEx("SMS_SEND_ACTIOIN state:" + bState);
                int iPage = MeChatApp.mInstance.getOnUiSocketPage();
                MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
                // On page 2 with a listener, the result goes only to the UI and returns before the
                // queue is touched, so the head SMS stays queued and the next one is not started.
                if (iPage == 2 && onUiSocketListen != null) {
                    onUiSocketListen.showMessageTip(27, bState);
                    return;
                }
                if (lsSmsQueue == null || lsSmsQueue.size() < 1) {
                    return;
                }
                // The head entry is the SMS whose result just arrived. It is removed before
                // handling, and the next one is started only now, so SMS sends run strictly one at
                // a time.
                ChatInfo chatInfo = lsSmsQueue.get(0);
                lsSmsQueue.remove(0);
                DealSmsSend(chatInfo, bState);
                if (lsSmsQueue.size() >= 1) {
                    ChatInfo tempInfo = lsSmsQueue.get(0);
                    new SendSmsThread(MechatService.this, tempInfo.sRevNumber, tempInfo.sContent).start();
                }
            } else if (sAction.equalsIgnoreCase("com.maxitech.mechat.sms.delivered")) {

            } else if (sAction.equalsIgnoreCase("android.provider.Telephony.SMS_RECEIVED")) {
                // Both API levels take the same path.
                if (Build.VERSION.SDK_INT >= 19) {
                    DealRevSms(intent, true);
                } else {
                    DealRevSms(intent, true);
                }
            } else if (sAction.equalsIgnoreCase("com.maxitech.mechat.clear.notify")) {
                CloseNotify();
            } else if (sAction.equalsIgnoreCase(Intent.ACTION_LOCALE_CHANGED)) { // for languaage
                FriendInfo.updateLangInfo();
                User stUser = MeChatApp.mInstance.getUser_2();
                // A locale change resends login only for a logged-in user, after the language info
                // is refreshed.
                if (stUser != null && stUser.bLogin) {
                    sendLogin(stUser);
                }
            }
        }
    }

    /**
     * Unmount kills the process and eject only shows a toast. Mounted, removed and shared are
     * ignored.
     */
    private class ActionSdCardReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String sAction = intent.getAction();
            if (sAction == null) {
                return;
            }
            Common.LogEx("mechatservice ActionSdCardReceiver sAction:" + sAction);
            if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {

            } else if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)) {
                // killProcess ends the whole app process at once, this service included, without
                // lifecycle callbacks.
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)) {
            } else if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_SHARED)) {
            } else if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
                MeChatApp.mInstance.showToast(R.string.STR_SDCARD_PULLOUT);
            }
        }
    }


    /**
     * Any broadcast this receiver gets starts the service, whatever the action. Starting an
     * already running service only delivers another start command.
     */
    public static class MechatService_BR extends BroadcastReceiver {
        @SuppressWarnings("deprecation")

        @Override
        public void onReceive(Context context, Intent intent) {
            // restart the service
            Intent in = new Intent(context, MechatService.class);
            context.startService(in);
        }
    }

    /**
     * The job is handed to httpDeal only when jobPost accepts it. The return value reports that.
     */
    public boolean requestLocatinByCell(int mcc, int mnc, int lac, int cellid) {
        String sUrl = "";
        boolean bRet = false;
        String sHeader = "";
        byte[] postByteArr = Cell2LatLon.sendDataFormat(cellid, lac, mnc, mcc);
        sUrl = "http://www.google.com/glm/mmap";
        sHeader = "application/binary";
        HttpTask job = new HttpTask(10115, mRequestNewCallback, null);
        job.setShowPercent(false);
        bRet = job.jobPost(sUrl, postByteArr, sHeader);
        if (bRet) {
            httpDeal.mitJob(job);
        }
        return bRet;
    }

    /**
     * Sends the cell as JSON under "cellTowers". Like requestLocatinByCell, it submits only when
     * jobPost succeeds.
     */
    public boolean requestLocatinByCellNew(int mcc, int mnc, int lac, int cellid) {
        String sUrl = "";
        boolean bRet = false;
        String sHeader = "";
        HashMap<String, Object> hashObj = new HashMap<String, Object>();
        hashObj.put("cellId", cellid);
        hashObj.put("locationAreaCode", lac);
        hashObj.put("mobileCountryCode", mcc);
        hashObj.put("mobileNetworkCode", mnc);
        String sText = Common.GenJson("cellTowers", hashObj);
        byte[] postByteArr = sText.getBytes();
        sUrl = "https://www.googleapis.com/geolocation/v1/geolocate?key=YOUR_GEOLOCATION_API_KEY";
        HttpTask job = new HttpTask(10120, mRequestNewCallback, null);
        job.setShowPercent(false);
        sHeader = "application/json";
        bRet = job.jobPost(sUrl, postByteArr, sHeader);
        if (bRet) {
            httpDeal.mitJob(job);
        }
        return bRet;
    }


    /**
     * Builds "language_country", e.g. "zh_CN". A locale without a country gives "en_".
     */
    private String getMapCurrentLanguage() {
        String sCountry = getResources().getConfiguration().locale.getCountry();
        String sLan = getResources().getConfiguration().locale.getLanguage();
        return sLan + "_" + sCountry;
    }

    /**
     * Always submits the job and returns true. The search radius is 500 and the coordinates use
     * Double.toString, e.g. 22.5 becomes "22.5".
     */
    public boolean requestNearByLatAndLong(double latitude, double longitude) {
        String sUrl = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=" + Double.toString(latitude) + "," + Double.toString(longitude);
        sUrl += "&language=" + getMapCurrentLanguage() + "&radius=500&key=YOUR_PLACES_API_KEY";
        HttpTask job = new HttpTask(10116, mRequestNewCallback, null);
        job.setShowPercent(false);
        job.JobGet(sUrl);
        httpDeal.mitJob(job);
        return true;
    }

    /**
     * The address is URL-encoded before it is appended. The job always submits and the method
     * returns true.
     */
    public boolean requestSearchLatAndLon(String sAddress) {

        String sUrl = "http://maps.googleapis.com/maps/api/geocode/json?address=" + Common.EncodeUrl(sAddress);
        sUrl += "&sensor=true_or_false&radius=500&language=" + getMapCurrentLanguage();
        HttpTask job = new HttpTask(10117, mRequestNewCallback, null);
        job.setShowPercent(false);
        job.JobGet(sUrl);
        httpDeal.mitJob(job);
        return true;
    }


    public void PostGovernmentWall(final int epubId, int userId, String text, int shareMode, String location, String lon, String lat, List<String> list) {

        // Without network the post is dropped after a toast. Nothing is queued for later.
        if (!bNetWorkOK) {
            MeChatApp.mInstance.showToast(R.string.STR_SEND_MESSAGE_NO_NETWORK);
            return;
        }
        // An exception while building the parts is ignored. Entries from the failing one onward
        // stay null and are passed on as they are.
        FormBodyPart aFBP[] = new FormBodyPart[7];

        try {
            aFBP[0] = new FormBodyPart("epubId", new StringBody(String.valueOf(epubId)));
            aFBP[1] = new FormBodyPart("uid", new StringBody(String.valueOf(userId)));
            // Only the text field is percent-encoded with Uri.encode. The other fields go as
            // given.
            aFBP[2] = new FormBodyPart("text", new StringBody(Uri.encode(text)));
            aFBP[3] = new FormBodyPart("sharemod", new StringBody(String.valueOf(shareMode)));
            aFBP[4] = new FormBodyPart("location", new StringBody(location));
            aFBP[5] = new FormBodyPart("lon", new StringBody(lon));
            aFBP[6] = new FormBodyPart("lat", new StringBody(lat));

        } catch (Exception e) {

        }
        // list must be non-null. An empty list gives an empty array, like the live-stream post.
        String[] strings = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            strings[i] = list.get(i).toString();
        }
        String sUrl = GetServerLinkImes(111, "/imes/wall/post");
        final HttpMultipartPost mHttpMultipartPost = new HttpMultipartPost(sUrl, epubId, strings, "UTF-8", true, aFBP);
        mHttpMultipartPost.setCallBack(new HttpMultipartPost.CallBack() {
            @Override
            public void update(int iType, Integer percent, Object useObject) {
                MeChatApp.OnUiSocketListen uiListen = MeChatApp.mInstance.getOnUiSocketListen();
                int iPage = MeChatApp.mInstance.getOnUiSocketPage();
                // Progress reaches the UI only while page 104 is active. useObject must hold an
                // integer string.
                if (uiListen != null && iPage == 104) {
                    uiListen.showPercent(Integer.parseInt(useObject.toString()), percent);
                }
            }
        });

        mHttpMultipartPost.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
            @Override
            public void msg(int iType, String msg, Object useObject) {
                MeChatApp.OnUiSocketListen uiListen = MeChatApp.mInstance.getOnUiSocketListen();
                int iPage = MeChatApp.mInstance.getOnUiSocketPage();
                // The state stays 1 unless the reply is JSON with status "success". A null reply
                // or unparsable JSON also leaves 1.
                int istate = 1;
                if (msg != null) {
                    try {
                        JSONObject jsonParent = new JSONObject(msg);
                        if (jsonParent.has("status")) {
                            if (jsonParent.getString("status").equals("success")) {
                                istate = 0;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (uiListen != null && iPage == 104) {
                    // The second argument is "success" whatever istate is. Callers must read
                    // istate.
                    uiListen.showMessageTip(istate, "success");
                }

            }
        });
        executeOnExecutor(mHttpMultipartPost);

    }

    public void PostGovernmentWallLiveStream(final int epubId, int userId, String text, int shareMode, String location, String lon, String lat, String living_image, String living_id) {


        if (!bNetWorkOK) {
            MeChatApp.mInstance.showToast(R.string.STR_SEND_MESSAGE_NO_NETWORK);
            return;
        }
        FormBodyPart aFBP[] = new FormBodyPart[9];
        try {
            aFBP[0] = new FormBodyPart("epubId", new StringBody(String.valueOf(epubId)));
            aFBP[1] = new FormBodyPart("uid", new StringBody(String.valueOf(userId)));
            aFBP[2] = new FormBodyPart("text", new StringBody(Uri.encode(text)));
            aFBP[3] = new FormBodyPart("sharemod", new StringBody(String.valueOf(shareMode)));
            aFBP[4] = new FormBodyPart("location", new StringBody(location));
            aFBP[5] = new FormBodyPart("lon", new StringBody(lon));
            aFBP[6] = new FormBodyPart("lat", new StringBody(lat));
            aFBP[7] = new FormBodyPart("living_image", new StringBody(living_image));
            aFBP[8] = new FormBodyPart("living_id", new StringBody(living_id));
        } catch (Exception e) {

        }
        // A live-stream post carries no attachment paths. The stream is referenced through
        // living_image and living_id.
        String[] strings = new String[0];
        String sUrl = GetServerLinkImes(111, "/imes/wall/post");
        final HttpMultipartPost httpMultipartPost = new HttpMultipartPost(sUrl, epubId, strings, "UTF-8", true, aFBP);
        httpMultipartPost.setCallBack(new HttpMultipartPost.CallBack() {
            @Override
            public void update(int iType, Integer percent, Object useObject) {
                MeChatApp.OnUiSocketListen uiListen = MeChatApp.mInstance.getOnUiSocketListen();
                int iPage = MeChatApp.mInstance.getOnUiSocketPage();
                if (uiListen != null && iPage == 104) {
                    uiListen.showPercent(Integer.parseInt(useObject.toString()), percent);
                }
            }
        });

        httpMultipartPost.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
            @Override
            public void msg(int iType, String msg, Object useObject) {
                MeChatApp.OnUiSocketListen uiListen = MeChatApp.mInstance.getOnUiSocketListen();
                int iPage = MeChatApp.mInstance.getOnUiSocketPage();
                int istate = 1;
                if (msg != null) {
                    try {
                        JSONObject jsonParent = new JSONObject(msg);
                        if (jsonParent.has("status")) {
                            if (jsonParent.getString("status").equals("success")) {
                                istate = 0;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (uiListen != null && iPage == 104) {
                    uiListen.showMessageTip(istate, "success");
                }
            }
        });
        executeOnExecutor(httpMultipartPost);

    }


    public void stopHttp(long iTaskId) {
        httpDeal.stop(iTaskId);
    }
    
}
