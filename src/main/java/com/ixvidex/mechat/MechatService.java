package com.ixvidex.mechat;

import android.app.ActivityManager;
import android.app.Service;
import android.os.Binder;
import android.os.Handler;
import com.ixvidex.ad.AdMain;
import com.ixvidex.channel.OnDownloadMyChannel;
import com.ixvidex.contact.SynContact;
import com.ixvidex.network.CheckApk;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.network.HttpTask;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.websocket.client.WebSocketClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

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

	/**当前连接的请求条数*/
	private int iConnectRetryIndex = 0;
	
	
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
    
    /**
     * 和WebSocket相关的关键字
     */
    private final String ACTION_NETWOEK;
    private MessageInfo regeditMessageInfo;
    private final MechatBinder msgBinder;
    private ActionReceiver brAction;
    private ActionSdCardReceiver brSdCardAction;
    
    /**
    * MAX_CONNECT_TRY_TIMES 连接服务器最大的尝试次数
    * CONNECT_TIME 两次尝试的时间间隔
    * bConnecting 表示是否连接
    */
    private static int MAX_CONNECT_TRY_TIMES = 10;
    /**
     * Blank final field, so it must be assigned exactly once in every constructor or the class
     * does not compile.
     */
    private final int CONNECT_RETRY_TIME; //连接失败后重连的时间间隔
    private final int CONNECT_TIME; //两次尝试建立连接的时间间隔
    private boolean bConnecting = false;
    
    
    private HashMap<String, Object> hashRefer;	//流程控制
    HttpDeal httpDeal;
    private CustomWebSocketClient webSocketClient;
    private boolean isCloseForChangeServer = false;	//和服务器断开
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

    private int retryIndex = 0;
    /**
     * Read as milliseconds, 120000 is two minutes. This default is static and not final, while
     * iSendHeartTime holds the per-instance value.
     */
    private static long defaultSendHeartTime = 120000;
    private long iSendHeartTime;
    private Handler handler;
    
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
	private int iLaunchPage;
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
	public static RecentInfo friendRequestRecentInfo = null;

	private ChatNotify chatNotify;
	private CheckApk checkApk;
	private MessageInfo loginMessageInfo;
	private ArrayList<MessageInfo> lsSendQueue;
	private ArrayList<MessageInfo> lsSendingQueue;
	private ArrayList<ChatInfo> lsSmsQueue;
	private ActivityManager mActivityManager;
	private MessageInfo passwordMessageInfo;
	private SynContact synContact;

	/**
	 * Blank finals, like CONNECT_TIME above: each SERVER_TYPE_ value must be assigned exactly once
	 * per constructor.
	 */
	final int SERVER_TYPE_API_START;
	final int SERVER_TYPE_API_FEEDBACK;
	final int SERVER_TYPE_API_CHAT_BACKGROUND;
	final int SERVER_TYPE_API_CHAT_BACKGROUND2;
	final int SERVER_TYPE_API_WALLPAPER;
	final int SERVER_TYPE_API_WALLPAPER2;
	final int SERVER_TYPE_API_RINGTONE;
	final int SERVER_TYPE_API_RINGTONE2;
	final int SERVER_TYPE_API_EMOTIONS;
	final int SERVER_TYPE_API_EMOTIONS_CATEGORY;
	final int SERVER_TYPE_API_PERSONINFO;
	final int SERVER_TYPE_API_REPORT;
	final int SERVER_TYPE_API_UPDATE_USER_INFO;
	final int SERVER_TYPE_API_PHOTO_LIST_ADD;
	final int SERVER_TYPE_API_PHOTO_LIST_EDIT;
	final int SERVER_TYPE_API_PHOTO_LIST_DEL;
	final int SERVER_TYPE_API_UPDATE_GROUP_INFO;
	final int SERVER_TYPE_MATCH_FRIEND;
	final int SERVER_TYPE_BLOCK_LIST;
	final int SERVER_TYPE_SET_BLOCK;
	final int SERVER_TYPE_SET_UNBLOCK;
	final int SERVER_TYPE_SET_ALL_UNBLOCK;
	final int SERVER_TYPE_DISCOVERY;
	final int SERVER_TYPE_GAMESTATION;
	final int SERVER_TYPE_GAMESTATION_INFO;
	final int SERVER_TYPE_GAMESTATION_FREE;
	final int SERVER_TYPE_GAMESTATION_DOWNLOAD_STATUS;
	final int SERVER_TYPE_TRANSACTION;
	final int SERVER_TYPE_LIKE;
	final int SERVER_TYPE_MAIN_SEARCH;
	final int SERVER_TYPE_FREE_SEARCH;
	final int SERVER_TYPE_FILE_START;
	final int SERVER_TYPE_FILE_API_FILE;
	final int SERVER_TYPE_FILE_EMOTIONS;
	final int SERVER_TYPE_FILE_EVENT;
	final int SERVER_TYPE_FILE_TIPS;
	final int SERVER_TYPE_GET_CATEGORY;
	final int SERVER_TYPE_FOLLOW;
	final int SERVER_TYPE_UNFOLLOW;
	final int SERVER_TYPE_WALL;
	final int SERVER_TYPE_GET_COMMENTS;
	final int SERVER_TYPE_POST_COMMENTS;
	final int SERVER_TYPE_POST_WALL;
	final int SERVER_TYPE_SEARCH;
	final int SERVER_TYPE_PROFILE_MESS;
	final int SERVER_TYPE_WEBAPI_START;
	final int SERVER_TYPE_KEEP_START;
	final int SERVER_TYPE_VERITY_START;
	final int SERVER_TYPE_GET_VERTICATION_CODE;
	final int SERVER_TYPE_CHECK_VERTICATION_CODE;

	private ExecutorService FULL_TASK_EXECUTOR;
	private HttpTask.DownLoadInterface ADEvent;
	private HttpTask.DownLoadInterface inf;
	private HttpTask.DownLoadInterface infAvatar;
	Map<String, Integer> map;
	private Runnable errCheckRunnable;
	private OnDownloadMyChannel onDownloadMyChannel;
	private HttpTask.DownLoadInterface infEvent;
	private HttpTask.DownLoadInterface infVerticationCode;
	private HttpTask.DownLoadInterface infServer;
	HttpMultipartPost.CallBackMsg mCallBackMsg;
	private HttpTask.DownLoadInterface mRequestNewCallback;
    
}
