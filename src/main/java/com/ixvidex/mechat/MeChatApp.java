/*
 * Holds the process-wide state of the chat app and decides, per process, how much of it to start.
 * It loads the stored user, config values and sticker list from SystemDB, then keeps in-memory
 * lists of friends, groups, recent chats, channels, blocked numbers and pending received files
 * next to the matching database rows. Most mutators change the in-memory list first and then write
 * the same change through systemDB, and other code reaches this one copy through the static
 * mInstance. A single OnUiSocketListen slot sends socket events to whichever page registered last.
 * A Handler delays bitmap recycling and clears the one-time check code, and native methods bound
 * in the static block handle cookie strings.
 */
package com.ixvidex.mechat;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvidex.BrocastList.BroadcastListAdpter;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.channel.CreateChannelActivity;
import com.ixvidex.channel.OnDownloadMyChannel;
import com.ixvidex.contact.SynContact;
import com.ixvidex.costom.CircleImageView;
import com.ixvidex.daemon.DaemonReceiver1;
import com.ixvidex.daemon.DaemonReceiver2;
import com.ixvidex.daemon.DaemonService1;
import com.ixvidex.daemon.DaemonService2;
import com.ixvidex.database.SystemDB;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.gift.CataBgMainAdpter;
import com.ixvidex.gift.RingtonesDB;
import com.ixvidex.gift.StickerTypesDB;
import com.ixvidex.network.CheckApk;
import com.ixvidex.region.CountryCode;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.RevFileInfo;
import com.ixvidex.user.User;
import com.marswin89.marsdaemon.DaemonClient;
import com.marswin89.marsdaemon.DaemonConfigurations;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Application subclass whose single instance is published in mInstance during onCreate, so helpers
 * without a Context can reach the shared lists and the database wrapper.
 */
public class MeChatApp extends Application
{	
	/**
	 * Keys of the SystemDB config table. OpenConfig reads them all into one map at start, and the
	 * setters below write single values back as strings.
	 */
	public static final String		CONFIG_CHECK_UPDATE			            = "check_update_time";
	public static final String		CONFIG_FIRST_ENTRY				        = "frist_entry";
	public static final String		CONFIG_FIRST_LAUNCH				        = "first_launch";
	public static final String		CONFIG_CHAT_BACKGROUND		            = "chat_background";
	public static final String		CONFIG_WALLPATER_BG				        = "wallpater_bg";
	public static final String		CONFIG_TODAY_SMS_COUNT		            = "today_sms_count";	
	public static final String		CONFIG_FIRST_ENTRY_TIME		            = "frist_entry_time";
	public static final String      CONFIG_CHAT_BG_TIME                     = "chat_bg_time";
	public static final String      CONFIG_INVITE_NEW_NUM                   = "invite_new_num";
	public static final String      CONFIG_CAMERA_POSITION                  = "camera_position";
	
	/**
	 * Callers append the user id directly after the trailing "userId=".
	 */
	public static final String		LIFESTYLE_URL				            = "http://api.service.example/livestyle/main.aspx?userId=";
	public static final String		LANGUAGE_INDO				            = "in";
	public static final String          GAMESTATION_COMMENTS			        = "http://api.service.example/books/comments";
	
	/**
	 * Listener handed to the daemon configuration in createDaemonConfigurations; its three
	 * callbacks take no action here.
	 */
	class MyDaemonListener implements DaemonConfigurations.DaemonListener {
		@Override
		public void onPersistentStart(Context context) {

		}

		@Override
		public void onDaemonAssistantStart(Context context) {

		}

		@Override
		public void onWatchDaemonDaed() {

		}
	}

	/**
	 * Single callback route from the socket layer to the page on screen. iType values tag what
	 * changed, and the GROUP_TYPE_ codes from 1000 up are a separate range for group member
	 * changes, so they never collide with the TYPE_ values.
	 */
	public interface OnUiSocketListen
	{
		public static final int TYPE_CONTACT 		= 1;
		public static final int TYPE_SMS_TIP 		= 2;
		public static final int TYPE_FRIEND_LIST_UPDATE = 3;
		public static final int TYPE_FRIEND_AVATAR_UPDATE = 4;
		public static final int TYPE_LAUNCH_FINISH	= 5;
		public static final int TYPE_USER_LOGO		= 6;
		public static final int TYPE_CHAT_BACKGROUND= 7;
		public static final int TYPE_BANNER_UPDATE	= 8;
		public static final int TYPE_SIGN_UPDATE	= 9;
		public static final int TYPE_NICKNAME_UPDATE= 10;
		public static final int TYPE_EVENT_LIST_UPDATE = 20;
		public static final int TYPE_EVENT_LIST_HEADER_UPDATE = 21;
        public static final int TYPE_EVENT_IMAGE_UPDATE       = 22;
        public static final int TYPE_RINGTONES_LIST_HEADER_UPDATE       = 24;
        public static final int TYPE_RINGTONES_LIST_UPDATE       = 23;
		public static final int TYPE_RINGTONES_SONG_UPDATE       = 25;
		public static final int TYPE_EVENT_COUNT_UPDATE  = 26;
	    public static final int TYPE_REG_SMS_CALLBACK = 27;
	    public static final int TYPE_APK_UPDATE = 28;
	    public static final int TYPE_MY_GROUP_LIST_UPDATE = 29;
	    public static final int TYPE_STICKERS_LIST_UPDATE = 30; 
	    public static final int TYPE_EVENT_UPDATE = 31;
	    public static final int TYPE_GET_VERTICATION_CODE = 32;
	    public static final int TYPE_CHECK_VERTICATION_CODE = 33;
	    public static final int TYPE_TIPS_LIST_UPDATE = 34;
	    public static final int TYPE_TIPS_LIST_HEADER_UPDATE = 35;
	    public static final int TYPE_TIPS_IMAGE_UPDATE = 36;
	    public static final int TYPE_CHAT_TYPING = 37;
	    public static final int TYPE_STICKERS_TYPE_PIC = 38;
	    public static final int TYPE_USER_BANNER_UPDATE = 39;
	    public static final int TYPE_USER_GALLERY = 40;
	    public static final int TYPE_GROUP_BANNER_UPDATE = 41;
	    
	    public static final int	TYPE_MATCH_FRIEND = 70;
		public static final int	TYPE_MATCH_IMAGE = 71;
		public static final int	TYPE_SET_BLOCK = 72;
		public static final int	TYPE_SET_UNBLOCK = 73;
		public static final int	TYPE_SET_ALL_UNBLOCK = 74;
		public static final int	TYPE_GET_BLOCK = 75;
		public static final int	TYPE_DISCOVERY_BANNER = 81;
		public static final int	TYPE_DISCOVERY_MIDDLE = 82;
		public static final int	TYPE_DISCOVERY_LIST = 83;
		public static final int	TYPE_GAMESTATION_FILE = 84;
		public static final int	TYPE_GAMESTATION_IMAGE = 85;
		public static final int	TYPE_GAMESTATION_MAINPAGE = 86;
		public static final int TYPE_GAMESTATION_INFORMATION = 87;
		public static final int TYPE_GAMESTATION_FREE = 88;
		public static final int TYPE_GAMESTATION_COLLECT_ICON = 89;
        public static final int TYPE_GOVERNMENT_PREVIEW = 90;
		
		public static final int GROUP_TYPE_ADD = 1000; 
		public static final int GROUP_TYPE_REMOVE = 1002; 
		public static final int GROUP_TYPE_REMOVE_ADMIN = 1001;
		public static final int GROUP_TYPE_ADD_ADMIN = 1003;
		public static final int GROUP_ADMIN_DEL_SET_NEW = 1004;
		
		void sendCallback(int iType, final Object obj);
		boolean showPercent(final int iType, final int iPercent, final Object obj);
		boolean showPercent(final int iType, final int iPercent);
		
		void receivedCallback(final Object obj);
		boolean showMessageTip(final int iType, final Object obj);
		boolean showMessageTip(final int iType, final int iCode, final Object obj);
	}
    
	/**
	 * Values for the iState argument of replaceRecentRecord. NONE adds a new number to neither
	 * list, TO_ZIPPI marks it as a zippi user and adds it to lsZippi, and TO_NOT_ZIPPI clears that
	 * mark and adds it to lsNotZipp.
	 */
	public static final int ADD_FRIEND_STATE_NONE = 0;
	public static final int ADD_FRIEND_STATE_TO_ZIPPI = 1;
	public static final int ADD_FRIEND_STATE_TO_NOT_ZIPPI = 2;
	
	/**
	 * Page ids passed as iPage to setOnUiSocketListen and ClearOnUiSocketListen, so a closing page
	 * can drop the listener only if it still owns it.
	 */
	public static final int PAGE_NONE 		= 		0;
	public static final int PAGE_LOGIN		= 		1;
	public static final int PAGE_REG		= 		2;
	public static final int PAGE_CHAT 		= 		3;
	public static final int PAGE_MAIN 		= 		4;
	public static final int PAGE_FORGET		= 		5;
	public static final int PAGE_CHANGE		= 		6;
	public static final int PAGE_LANUCH		= 		7; 
	public static final int PAGE_UNBLOCK 	= 		8;
	public static final int PAGE_PERSON 	= 		9;
	public static final int PAGE_GROUP_CREATE 	= 	10;
	public static final int PAGE_GROUP_MEMBER_VIEW 	= 	11;
	public static final int PAGE_CHANGE_NICKNAME = 	13;
	public static final int PAGE_UPDATE_STATUS = 	14;
	public static final int PAGE_SETTING = 	        15;
	public static final int PAGE_CHAT_BACKGROUND =  16;
	public static final int PAGE_CHAT_BG_PREVIEW =  17;
	public static final int PAGE_EVENT          =   18;
	public static final int PAGE_SMS_ENTRY      =   19;
	public static final int PAGE_SUPPORT      =   20;
	public static final int PAGE_GITF_RINGTONES      =   21;
	public static final int PAGE_GITF_WALLPAPER      =   22;
	public static final int PAGE_CATA_BG_SINGLE      =   23;
	public static final int PAGE_GITF_RINGTONES_SINGLE = 24;
	public static final int PAGE_GITF_STICKER_MAIN = 25;
	public static final int PAGE_GITF_STICKER_DETAILS = 26;
	public static final int PAGE_MY_GROUP_LIST = 27;
	public static final int PAGE_CHAT_SETTINGS = 28;
	public static final int PAGE_TIPS = 29;
	public static final int PAGE_GROUP_CREATE_ADD = 30;
	public static final int PAGE_UPDATE_GROUP_NICKNAME = 30;
	public static final int PAGE_FRIEND_VIEW_INFO = 40;
	public static final int PAGE_CROP = 50;
	public static final int PAGE_EDIT_INFO = 71;
	public static final int PAGE_PERSON_INFO = 70;
    public static final int PAGE_ALBUMS_PREVIEW = 60;

	public static final int PAGE_REQUEST_FRIEND = 91;
	public static final int PAGE_REQUEST_LOG = 93;
    public static final int PAGE_LIFESTYLE  =      81;
    public static final int PAGE_MATCH_PAGE = 80;
    public static final int PAGE_MANAGE_FRIEND = 90;

	public static final int PAGE_CHAT_PHOTO_PREVIEW = 94;
	public static final int PAGE_PERSON_PHOTO_PREVIEW = 92;
	
	public static final int PAGE_GAMESTATION_COLLECTION = 95;
	public static final int PAGE_GAMESTATION_MAIN = 96;
	public static final int PAGE_GAMESTATION_INFORMATION = 97;
	public static final int PAGE_GAMESTATION_FREE = 98;
	public static final int PAGE_TRANSACTION = 99;
	public static final int PAGE_GAMESTATION_PREVIEW = 100;

	public static final int PAGE_GOVERNMENT = 101;
	public static final int PAGE_GOVERNMENT_WALL = 102;
	public static final int PAGE_GOVERNMENT_OUTLINE = 103;
	public static final int PAGE_GOVERNMENT_POST = 104;
	public static final int PAGE_GOVERNMENT_LOCATION = 105;
	public static final int PAGE_GOVERNMENT_PREVIEW = 106;
	public static final int PAGE_GOVERNMENT_LIVESTREAM = 107;
	public static final int PAGE_GOVERNMENT_LIVESTREAM_PUBLISHER = 108;
	public static final int PAGE_GOVERNMENT_DEAL_PUSH = 109;
	public static final int PAGE_SHARE_LOCATION = 110;
	public static final int PAGE_LOCATION = 111;
	public static final int PAGE_BROADCAST_LIST = 112;
	public static final int PAGE_BROADCAST_ADD_MEMBER = 113;
	public static final int PAGE_BROADCAST_PROFILE = 114;

    public static final int PAGE_CHANNEL_SETTING = 1000;
    public static final int PAGE_MY_FOLLOW = 1001;
    public static final int PAGE_MY_CHANNEL = 1002;
    public static final int PAGE_CREATE_CHANNEL = 1002;
    public static final int PAGE_UPDATE_CHANNEL_NAME = 1003;
    public static final int PAGE_UPDATE_CHANNEL_DESCRIPT = 1004;
    public static final int PAGE_CHANNEL_CHAT_LIST = 1005;
    public static final int PAGE_CHANNEL_APPLY_HISTORY = 1006;
    public static final int PAGE_HISTORY_DETAIL = 1007;
    public static final int PAGE_UPDATE_CHANNEL_WELCOME = 1008;
    public static final int PAGE_UPDATE_CHANNEL_URL = 1009;

	public static final int BLOCK_TYPE_RECENT = 0;
	public static final int BLOCK_TYPE_FRIEND = 1;
	public static final int BLOCK_TYPE_ALL = 2;

	/**
	 * what codes for the private handler: GEN_CODE puts sCheckCode back to the "0" sentinel, and
	 * RECYCLE_BITMAP recycles the Bitmap carried in msg.obj.
	 */
	private final int CALLBACK_GEN_CODE = 1;
	private final int CALLBACK_RECYCLE_BITMAP = 2;
    /**
     * Database wrapper created in OpenConfig, or directly in onCreate for the contacts process;
     * every persistence call below goes through it.
     */
    private SystemDB systemDB;
    /**
     * Set first thing in onCreate in every process, so static callers and the methods below that
     * call mInstance reach this same object.
     */
    public static MeChatApp mInstance;

	private DateTime dtTime;
	/**
	 * Shared builder handed out by getBuilder; each call empties it, so a caller must finish with
	 * it before anything else calls getBuilder.
	 */
	private StringBuilder sbBuilder;

	private ArrayList<FriendInfo> lsFriend; //所有
	private ArrayList<FriendInfo> lsZippi;//zippi用户
	private ArrayList<FriendInfo> lsNotZipp;//非zippi用户
	private ArrayList<FriendInfo> lsContact;
	private ArrayList<FriendInfo> lsBlocked;

	private ArrayList<CreateChannelActivity.ChannelCategoryInfo> lsCate;

    private ChannelInfo channelInfo;

    private ChannelInfo channelInfoNext;


    private ArrayList<FriendInfo> lsCurrentGroupMember;//调用群成员的时候只使用成员，不需要再保存一份群组信息
	private ArrayList<FriendInfo> lsGroup; //存放所有的群，包括自己的和第三方的群 这个也是存放完整的资料
	private ArrayList<FriendInfo> lsGroupTmp;//这个存放的是临时的群，只有群号和群名，由群号到群名称使用

    private ArrayList<RecentInfo> lsRecentInfos;

    private ArrayList<String> lsIgorneGroups;
    private ArrayList<RevFileInfo> lsRevFileInfo;

	private User stUser;

	/**
	 * Default avatars built lazily by the get*DefaultBg methods and rebuilt whenever a caller has
	 * recycled them.
	 */
	private Bitmap bmpFriendDefault = null;
	private Bitmap bmpUserDefault = null;
	private Bitmap bmpGroupDefault = null;

    private Handler handler;
    private LoadingDialog loadingDialog;

	private CountryCode stCode = null;

	private ChatInfo ForwardChatInfo;//转发
	private ChatRecord chatRecord;//聊天对象
	private OnUiSocketListen onUiSocketListen;
    private FriendInfo stCurrFriend;
    private FriendInfo stCurrGroup;
	private FriendInfo stRequestFriend; //请求加为好友或回复详情的号码
	private FriendInfo stCurrPreview;
	/**
	 * Last update-check time read from CONFIG_CHECK_UPDATE; it is 0 when the key is missing or
	 * unreadable.
	 */
	private long iCheckTime;


	/**
	 * First start time from CONFIG_FIRST_ENTRY_TIME, set to the current time and stored on the
	 * first run.
	 */
	private long iFirstInTime;

	/**
	 * Page id that owns onUiSocketListen; 0 means no page is registered.
	 */
	public int iCallBackPage = 0;
	/**
	 * Size limits for pictures, set in onCreate from the screen metrics; fDp holds the display
	 * density.
	 */
	public int MaxPicWidth = 0;
	public int MaxPicHeight = 0;
	public float fDp = 0.0f;

	public Bitmap bmpEvent;
	public Bitmap bmpTips;

	/**
	 * True when the CONFIG_FIRST_ENTRY key is absent. Only the key's presence counts, not its
	 * value.
	 */
	private boolean bFirstEntry;

	private StickerTypesDB stickerTypesDB;
	private RingtonesDB ringtonesDB;

	private int iMusicEventCount = 0;
	/**
	 * Packed value: the last send time multiplied by 10, plus the count for that day in the last
	 * decimal digit.
	 */
	private long iTodaySmsCount = 0;

    private  ArrayList<StickerTypeInfo> lsStickerTypeInfos = null;
    
	private boolean bFirstLaunch = false;

	private int iInviteNewNum = 0;
	private int iInviteOldNum = 0;
	public int iVersionCode = 0;
   
    /**
     * Loaded from CONFIG_CAMERA_POSITION; OpenConfig uses 1 when the key is missing or unreadable.
     */
    private int iCameraPosition = 0;//CameraInfo.CAMERA_FACING_BACK	
    
    private MechatService.ServerConfig serverConfig;	
    public boolean bUseCookiess = true;

	/**
	 * One cache object shared by the Picasso singleton and the add/get/remove bitmap helpers.
	 */
	private LruCache mMemoryCache = null;	
	private CataBgMainAdpter.ChatBg chatBg;
	private CataBgMainAdpter.ChatBg wallpaterBg;
	private CrashHandler crashHandler;
	private final static String SYM_LIB_SO = "imes";
	/**
	 * Reset to false when the class loads and set to true by the first refreshFriendList call.
	 */
	public static boolean isInit = false;
	private CheckApk.ApkInfo apkInfo;
	static {
		System.loadLibrary(SYM_LIB_SO);
		isInit = false;
	}


	private Toast mToast;
	private DaemonClient mDaemonClient;

	/**
	 * Runs on the looper of the thread that created handler in onCreate. Returning false lets the
	 * Handler continue its normal dispatch.
	 */
	private Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what)
			{
			case CALLBACK_GEN_CODE:
				{
					 // Fires ten minutes after GenCheckCode issues a code. Putting back "0" makes
					 // checkCode reject every input and lets the next GenCheckCode draw a new
					 // code.
					 sCheckCode = "0";
				}
				break;			
			case CALLBACK_RECYCLE_BITMAP:
				{
					if(message.obj != null && message.obj instanceof Bitmap)
					{
						final Bitmap bitmap = (Bitmap)message.obj;
						// The bitmap arrives here one second after RecycleBitmap posted it, so
						// views still drawing it get that second before it becomes unusable.
						bitmap.recycle();
					}
				}
				break;
			}
			return false;
		}
	};
	
    /**
     * Opens the per-user config database only when a user is loaded; with stUser null the call
     * does nothing.
     */
    public void OpenUserDB() //打开User表的数据库
    {
        if (stUser != null)
            systemDB.OpenConfig(this, stUser);
    }
    
    /**
     * Closes what OpenUserDB opened.
     */
    public void CloseUserDB()
    {
    	systemDB.CloseConfig(this);
    }    

	/**
	 * 当前进程名
	 * @param context
	 * @return
     */
	private String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mInstance = this;
		dtTime = new DateTime();
		sbBuilder = new StringBuilder();
		// On a 1080x1920 screen MaxPicWidth becomes 540 and MaxPicHeight 640, since the integer
		// math takes one half of the width and one third of the height.
		DisplayMetrics metric = getResources().getDisplayMetrics();
		MaxPicWidth = metric.widthPixels * 1 / 2;
		MaxPicHeight = metric.heightPixels * 1 / 3;
		fDp = metric.density;
		// Created before the process checks, so the recent list is non-null in every process,
		// including the ones that return early.
		lsRecentInfos = new ArrayList<RecentInfo>();
		String sName = getCurProcessName(this);
		Common.LogEx("onCreate process:" + sName);
		// The ":auth" and ":daemon" processes skip all further setup. The contacts process only
		// opens the database for the stored user.
		if ( sName.contains(":auth") || sName.contains(":daemon")) {
			return;
		}
		if ( sName.contains(":contacts")) {
			systemDB = new SystemDB(getApplicationContext());
			stUser = systemDB.GetUser();
			OpenUserDB();
			return;
		}

		// From here on the setup runs only in the main process: pinyin tables, native init, crash
		// handler, image cache and the config load.
		HanziToPinyin.init();
		jni_init(2);
		crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// Picasso gets this cache through its builder, so images loaded through Picasso and
		// through addBitmapToMemoryCache land in the same cache.
		mMemoryCache = new LruCache(this);
		Picasso p = new Picasso.Builder(this)
				.memoryCache(mMemoryCache)
				.build();
		// Picasso accepts a singleton only before its default instance exists, which is why this
		// happens early in onCreate.
		Picasso.setSingletonInstance(p);
        // "0" is the sentinel for no active code; GenCheckCode only draws a new code while
        // sCheckCode holds it.
        sCheckCode = "0";
        lsFriend = null;
        // The Handler is created here on the thread running onCreate, so delayed recycling and
        // code resets run on that thread's looper.
        handler = new Handler(callback);

		// Must run before any method that touches systemDB or stUser, because OpenConfig creates
		// both. The path argument is the app's private files directory.
		OpenConfig(this.getApplicationContext().getFilesDir().toString());
		PackageManager pm = getPackageManager();
		 try {
			 PackageInfo pi=pm.getPackageInfo(getPackageName(), 1);
			 // iVersionCode stays 0 when the package lookup fails.
			 if (pi != null)
				 iVersionCode = pi.versionCode;
		 } catch (PackageManager.NameNotFoundException e) {
			 e.printStackTrace();
		 }		
	}


	@Override
	protected void attachBaseContext(Context base) {
		// The base context has to be attached first, because getCurProcessName calls
		// getSystemService, which needs it.
		super.attachBaseContext(base);
		// Installs the secondary dex files before anything below can load classes from them.
		MultiDex.install(this);
		String sName = getCurProcessName(this);
		// The daemon client starts only in the main process and in processes whose name contains
		// "daemon"; the other processes skip it.
		if ( sName.equals("com.ixvidex.talk1") || sName.contains("daemon"))
		{
			Log.e("Daemon", "attachBaseContext process:" + sName);
			mDaemonClient = new DaemonClient(createDaemonConfigurations());
			mDaemonClient.onAttachBaseContext(base);
		}
	}

	/**
	 * Pairs two named processes, each with its own service and receiver class, plus the listener,
	 * into the configuration that DaemonClient receives.
	 */
	private DaemonConfigurations createDaemonConfigurations() {
		DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(
				"com.ixvidex.talk1:daemon1",
				DaemonService1.class.getCanonicalName(),
				DaemonReceiver1.class.getCanonicalName());
		DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(
				"com.ixvidex.talk1:daemon2",
				DaemonService2.class.getCanonicalName(),
				DaemonReceiver2.class.getCanonicalName());
		DaemonConfigurations.DaemonListener listener = new MyDaemonListener();
		return new DaemonConfigurations(configuration1, configuration2, listener);
	}

    /**
     * Loads the friend list once per session: it does nothing while lsFriend is already set or no
     * user is loaded. The result is true only when a load happened here.
     */
    public boolean refreshFriendList()
    {
		boolean bResult = false;
    	isInit = true;
    	if (stUser != null)
    	{
    		if (lsFriend == null)
    		{
    			// The pending received-file list is loaded only on this path. addRevFileRecord and
    			// delRevFileRecord need it to be set.
    			lsRevFileInfo = systemDB.getRevRecord();
    			lsFriend = systemDB.getFriends();
    			if (lsFriend == null)
    			{
    				// When the database holds no friends, the device contacts become the friend
    				// list. Each is written to the database and placed in both lsContact and
    				// lsNotZipp, because none is known as a zippi user yet.
    				lsFriend = SynContact.contactThread.getContact(this);
    				lsContact = new ArrayList<FriendInfo>();
    				lsZippi = new ArrayList<FriendInfo>();
    				lsNotZipp = new ArrayList<FriendInfo>();
    				for (int i = 0; i < lsFriend.size(); i ++)
    				{
    					FriendInfo friendInfo = lsFriend.get(i);
    					systemDB.replaceFriendRecord(friendInfo);
    					lsContact.add(friendInfo);
    					lsNotZipp.add(friendInfo);
    				}
					lsBlocked = null;//需要强制刷下黑名单
    			}
    			bResult = true;
    		}
    	}

		return bResult;
    }

	/**
	 * Reloads lsFriend from the database on every call; unlike refreshFriendList it does not check
	 * whether a list is already loaded.
	 */
	public void refreshLsFriend() {
		lsFriend = null;
		lsFriend = systemDB.getFriends();
	}
    
    /**
     * Reloads stUser from the database as a side effect, so this call also refreshes the cached
     * user.
     */
    public boolean isUserExist()
    {
    	boolean bExist = true;
    	stUser = systemDB.GetUser();
    	if (stUser == null)
    		bExist = false;
    	return bExist;
    }    
    
    /**
     * Creates systemDB, loads the user and stickers, then reads every config key once into a map.
     * For each key, a missing or unparsable value falls back to a default, and most of those
     * defaults are written back to the config table.
     */
    public void OpenConfig(String sPath)
    {    	
        systemDB = new SystemDB(this.getApplicationContext());
        stUser = systemDB.GetUser();
        lsStickerTypeInfos = systemDB.GetStickers();
        HashMap<String, String> hashSetting = new HashMap<String, String>();
        systemDB.GetConfig(hashSetting);
        if (hashSetting.containsKey(CONFIG_CHECK_UPDATE))
        {
        	String sCheckTime = hashSetting.get(CONFIG_CHECK_UPDATE);
        	try 
        	{  
        		// Falls through to 0 and rewrites the key when the stored text is not a number.
        		iCheckTime = Long.parseLong(sCheckTime);
        	}
        	catch (NumberFormatException e) {  
        		iCheckTime = 0;
        		systemDB.SetConfig(CONFIG_CHECK_UPDATE, String.valueOf(iCheckTime));
        	}        		
        }
        else
        {
    		iCheckTime = 0;
    		systemDB.SetConfig(CONFIG_CHECK_UPDATE, String.valueOf(iCheckTime));
        }
        if (hashSetting.containsKey(CONFIG_FIRST_ENTRY_TIME))
        {
        	String sValue = hashSetting.get(CONFIG_FIRST_ENTRY_TIME);
        	try {
				iFirstInTime = Long.parseLong(sValue);
			}
        	catch (Exception e)
        	{
        		// An unreadable first-entry time is replaced with the current time and stored, so
        		// getFirstTime never returns a bad value.
        		iFirstInTime = dtTime.getNow();
        		systemDB.SetConfig(CONFIG_FIRST_ENTRY_TIME, String.valueOf(iFirstInTime));
        	}
        }
        else
        {
        	iFirstInTime = dtTime.getNow();
        	systemDB.SetConfig(CONFIG_FIRST_ENTRY_TIME, String.valueOf(iFirstInTime));
        }
       
         
	    // Only the selected name is restored; the background category is held in memory and is set
	    // again through setBgCataSelect.
	    chatBg = new CataBgMainAdpter.ChatBg();
       if (hashSetting.containsKey(CONFIG_CHAT_BACKGROUND)) {
    	   chatBg.sSelectName = hashSetting.get(CONFIG_CHAT_BACKGROUND);
       }
       else
           chatBg.sSelectName = "";
         
       if (hashSetting.containsKey(CONFIG_INVITE_NEW_NUM)) {
	       	String sValue = hashSetting.get(CONFIG_INVITE_NEW_NUM);
	       	try {
	       		iInviteNewNum = Integer.parseInt(sValue);
				}
	       	catch (Exception e)
	       	{
	       		iInviteNewNum = 0;
	       		systemDB.SetConfig(CONFIG_INVITE_NEW_NUM, String.valueOf(iFirstInTime));
	       	}
       }
       else 
       {
   		iInviteNewNum = 0;
   		systemDB.SetConfig(CONFIG_INVITE_NEW_NUM, String.valueOf(iInviteNewNum));
       }
       
       if (hashSetting.containsKey(CONFIG_CAMERA_POSITION)) {
	       	String sValue = hashSetting.get(CONFIG_CAMERA_POSITION);
	       	try {
	       		iCameraPosition = Integer.parseInt(sValue);
				}
	       	catch (Exception e)
	       	{
	       		iCameraPosition = 1;
	       		systemDB.SetConfig(CONFIG_CAMERA_POSITION, String.valueOf(iFirstInTime));
	       	}
       }
       else 
       {
   		iCameraPosition = 1;
   		systemDB.SetConfig(CONFIG_CAMERA_POSITION, String.valueOf(iCameraPosition));
       }     

       wallpaterBg = new CataBgMainAdpter.ChatBg();
       ringtonesDB = new RingtonesDB();
       stickerTypesDB = new StickerTypesDB();
       
       // Presence alone decides: setEntryFirst stores "0", yet any stored value makes bFirstEntry
       // false on the next start.
       if (hashSetting.containsKey(CONFIG_FIRST_ENTRY))
       {
    	   bFirstEntry = false;
       }
       else
       {
    	   bFirstEntry = true;
       }

      // An unreadable count falls back to 0 without rewriting the key; the next addTodaySmsCount
      // overwrites it.
      if (hashSetting.containsKey(CONFIG_TODAY_SMS_COUNT))
       {
    	   String sValue = hashSetting.get(CONFIG_TODAY_SMS_COUNT);
        	try {
				iTodaySmsCount = Long.parseLong(sValue);
			}
        	catch (Exception e)
        	{
        		iTodaySmsCount = 0;
        	}
           }
          else
           {
        	iTodaySmsCount = 0;
       }

         // As with CONFIG_FIRST_ENTRY, only the key's presence is checked, not whether it holds
         // "true" or "false".
         if (hashSetting.containsKey(CONFIG_FIRST_LAUNCH))
		   {
	    	  bFirstLaunch = false;
		   }
		   else
		   {
	    	  bFirstLaunch = true;
	       }
         


    }
    

    /**
     * Updates memory and persists at once, so the value survives restarts through OpenConfig.
     */
    public void setCameraPosition(int iCameraPosition) {
    	this.iCameraPosition = iCameraPosition;
  	    systemDB.SetConfig(MeChatApp.CONFIG_CAMERA_POSITION, String.valueOf(iCameraPosition));
    }
    
    public int getiCameraPosition() {
    	return iCameraPosition; 
    }
    
    public Boolean isFirstTimeLaucher() {
    	return bFirstLaunch;
    }
    
    /**
     * Writes "true" or "false". Because OpenConfig only tests whether the key exists, bFirstLaunch
     * loads as false on the next start after any call.
     */
    public void saveFirstLaunch(boolean isFrist)
    {
    	this.bFirstLaunch = isFrist;
    	systemDB.SetConfig(CONFIG_FIRST_LAUNCH, String.valueOf(isFrist));
    }
    
    public void setEntryFirst()
    {
    	this.bFirstEntry = false;
    	systemDB.SetConfig(CONFIG_FIRST_ENTRY, String.valueOf(0));
    }
    
    public boolean getEntryFirst()
    {
    	return this.bFirstEntry;
    }
    
    /**
     * Page 0 selects the chat background; any other page value selects the wallpaper background.
     */
    public CataBgMainAdpter.ChatBg getChatBg(final int iPage)
    {
    	if (iPage == 0)
        {
        	return chatBg;
        }
        else
        	return wallpaterBg;
    }

    /**
     * Tries Context.setWallpaper first and falls back to WallpaperManager.setBitmap on
     * IOException. A null bitmap or a failure of both shows the failure toast.
     */
    public void setWallpeterBitmap(Bitmap bmp)
    {
    	int iStringId = R.string.STR_WALLPATER_SUCC;
    	if (bmp != null)
    	{
    		try {
				setWallpaper(bmp);
			} catch (IOException e) {
				e.printStackTrace();
		    	try 
		    	{
					WallpaperManager manager = WallpaperManager.getInstance(this);
					manager.setBitmap(bmp);
				} 
		    	catch (Exception e1) 
				{
					e1.printStackTrace();
					iStringId = R.string.STR_WALLPATER_FAIL;
				}
			}
    	}
    	else
    		iStringId = R.string.STR_WALLPATER_FAIL;
    	if (bmp != null)
    	{
    		// The bitmap is recycled here in every non-null case, so callers must not draw it
    		// after this call.
    		bmp.recycle();
    		bmp = null;
    		System.gc();
    	}
		mInstance.showToast(iStringId);
    }
    
    /**
     * decodeFile gives null for a missing or undecodable file, which setWallpeterBitmap reports as
     * a failure.
     */
    public void setWallpeter(File file)
    {
    	Common.LogEx("setWallpeter:" + file);
    	Common.LogEx("setWallpeter:" + file.exists());
    	Common.LogEx("setWallpeter:" + file.length());
    	setWallpeterBitmap(BitmapFactory.decodeFile(file.getPath()));
    	System.gc();
    }
    
    public String getChatBackground()
    {
    	return chatBg.sSelectName;
    }
    
    /**
     * Updates the in-memory name and persists it under CONFIG_CHAT_BACKGROUND, which OpenConfig
     * restores on the next start.
     */
    public void setChatBackground(String sBackground)
    {
    	chatBg.sSelectName = sBackground;
		systemDB.SetConfig(CONFIG_CHAT_BACKGROUND, sBackground);
    }

	/**
	 * Same page rule as getChatBg. The category is held in memory only and is not written to the
	 * config table.
	 */
	public void setBgCataSelect(final int iPage, CataBgMainAdpter.BgCata bgCata)
	{
        if (iPage == 0)
        {
        	this.chatBg.bgCataSelect = bgCata;
        }
        else
        	this.wallpaterBg.bgCataSelect = bgCata;
	}

	public CataBgMainAdpter.BgCata getBgCataSelect(final int iPage)
	{
		CataBgMainAdpter.BgCata bgcata = null;
        if (iPage == 0)
        {
        	bgcata = this.chatBg.bgCataSelect;
        }
        else
        	bgcata = this.wallpaterBg.bgCataSelect;
        
        return bgcata;
	}
	
	public RingtonesDB getRingtonesDB()
	{
		return ringtonesDB;
	}
	
	
	/**
	 * The selection lives on the shared RingtonesDB object created in OpenConfig.
	 */
	public void setRingtonesCataSelect(RingtonesDB.RingtonesCata ringtonesCata)
	{
		this.ringtonesDB.ringtonesCataSelect = ringtonesCata;
	}
	
	public RingtonesDB.RingtonesCata getRingtonesCataSelect()
	{
		return this.ringtonesDB.ringtonesCataSelect;
	}

	

	

	public StickerTypesDB getStickerTypeDb() {
		return stickerTypesDB;
	}
	public long getFirstTime() {
		return iFirstInTime;
	}

	public DateTime getDateTime()
	{
		return dtTime;
	}

	/**
	 * Replaces the list reference; the caller's list becomes the shared one.
	 */
	public void setZippiList(ArrayList<FriendInfo> lsFriend) {
		this.lsZippi = lsFriend;
	}
	public ArrayList<FriendInfo> getZippiList()
	{
		return lsZippi;
	}
    /**
     * Reads straight from the database each time and does not touch lsZippi.
     */
    public ArrayList<FriendInfo> getZippiListFromDB()
    {
    	return systemDB.getZippiList(false);
    }

	/**
	 * Loads the user if needed and opens the per-user database before the query, so it also works
	 * before the main setup has loaded a user.
	 */
	public ArrayList<FriendInfo> getZippiContactListFromDB()
	{
		if (null == stUser){
			stUser = systemDB.GetUser();
		}
		OpenUserDB();
		return systemDB.getZippiList(true);
	}

	/**
	 * Entries whose isContact() is false are ignored.
	 */
	public void addToZippiList(FriendInfo friendInfo)
	{

		if (friendInfo.isContact())
		{
			if (lsZippi == null)
				lsZippi = new ArrayList<FriendInfo>();
			lsZippi.add(friendInfo);
		}
	}
	
	/**
	 * Linear search by exact phone number; false when the list was never built.
	 */
	public boolean isInNonZippiList(String sNumber)
	{
		boolean bFound = false;
		if (lsNotZipp != null)
		{
			for (FriendInfo info : lsNotZipp)
			{
				if (info.getPhoneNumber().equals(sNumber))
				{
					bFound = true;
					break;
				}
			}
		}
		return bFound;
	}
	
	public void setNotZippiList(ArrayList<FriendInfo> lsFriend) {
		this.lsNotZipp = lsFriend;
	}
	/**
	 * Never returns null; it creates an empty list on first use and keeps it.
	 */
	public ArrayList<FriendInfo> getNotZippiList()
	{
		if (lsNotZipp == null)
			lsNotZipp = new ArrayList<FriendInfo>();
		return lsNotZipp;
	}
	

	public void addToNotZippiList(FriendInfo friendInfo)
	{
		
		if (friendInfo.isContact())
		{
			if (lsNotZipp == null)
				lsNotZipp = new ArrayList<FriendInfo>();
			lsNotZipp.add(friendInfo);
		}
	}


	public void setFriendList(ArrayList<FriendInfo> lsFriend) {
		this.lsFriend = lsFriend;
		
	}
	/**
	 * Appends without checking for an existing number, so callers handle duplicates.
	 */
	public void AddtoFriendList(FriendInfo friendInfo) {
		if (lsFriend == null)
		{
			lsFriend = new ArrayList<FriendInfo>();

		}
		lsFriend.add(friendInfo);
	}
	
	 /**
	  * Returns the first entry whose number equals sNumber, or null. sNumber must be non-null
	  * because it is the receiver of equals.
	  */
	 public FriendInfo FindFriendByNumber(String sNumber)
	    {
	    	FriendInfo friendInfo = null;
	    	if (lsFriend != null && lsFriend.size() >= 1)
	    	{
	    		for (int i = 0; i < lsFriend.size(); i ++)
	    		{
	    			FriendInfo friInfo = lsFriend.get(i);
	    			if (sNumber.equals(friInfo.getPhoneNumber()))
	    			{
	    				friendInfo = friInfo;
	    				break;
	    			}    			
	    		}
	    	}

	    	return friendInfo;
	    }

	public ArrayList<FriendInfo> getFriendList()
	{
		return lsFriend;
	}


	/**
	 * Normalises a number to country code plus subscriber digits using the user's sCode. With
	 * sCode "62": "+62812" becomes "62812", "0044123" becomes "44123", "62812" stays as is, and
	 * "0812" becomes "620812". Without a loaded user the input comes back unchanged.
	 */
	public String GetWholeNumber(String sNumber)
	{
		String sNumberviaCode = sNumber;

		User user = getUser_2();
		if (sNumber != null && user != null)
		{
			boolean isAdd = sNumber.startsWith("+");
			boolean is00 = sNumber.startsWith("00");
			boolean isCountryCode = sNumber.startsWith(user.sCode);//判断国家代码

			String sPhoneNumber = new String(sNumber);
			if (isAdd){
				sNumberviaCode = sPhoneNumber.substring(1);//去掉+号
			}
			else if (is00){
				sNumberviaCode =  sPhoneNumber.substring(2);
			}
			else if (isCountryCode){
			}
			else{
				sNumberviaCode = user.sCode + sNumber;
			}
		}

		return sNumberviaCode;
	}
	
	 /**
	  * Never adds the placeholder to any list.
	  */
	 public FriendInfo getFriendInfoByNumber(String sNumber, String sDefaultName, String sSrcNumber)
	 {
		 return getFriendInfoByNumber(sNumber, sDefaultName, sSrcNumber, false);
	 }
	 
	 /**
	  * Returns the cached friend for the number or a new placeholder holding the given name and
	  * source number. With AddToFriendList the placeholder is appended to lsFriend and lsNotZipp,
	  * so both lists must already exist.
	  */
	 public FriendInfo getFriendInfoByNumber(String sNumber, String sDefaultName, String sSrcNumber, boolean AddToFriendList)
	 {
		 FriendInfo friendInfoFind = null;
		 if (lsFriend != null)
		 {
			 for (FriendInfo friendInfo : lsFriend)
			 {
				 if (friendInfo.getPhoneNumber().equals(sNumber))
				 {
					 friendInfoFind = friendInfo;
					 break;
				 }
			 }
				
		 }
		 if (friendInfoFind == null)
		 {
			 friendInfoFind = new FriendInfo();
			 friendInfoFind.setPhoneNumber(sNumber);
			 friendInfoFind.setName(sDefaultName);
			 friendInfoFind.setSrcNumber(sSrcNumber);
			 if (AddToFriendList)
			 {
					lsFriend.add(friendInfoFind);
					lsNotZipp.add(friendInfoFind);
			}
		}
		return friendInfoFind;
	 }

	/**
	 * Like the overload above but sets no source number and never adds the placeholder anywhere.
	 */
	public FriendInfo getFriendInfoByNumber(String sNumber, String sDefaultName)
	{
		FriendInfo friendInfoFind = null;
		if (lsFriend != null)
		{
			for (FriendInfo friendInfo : lsFriend)
			{
				if (friendInfo.getPhoneNumber().equals(sNumber))
				{
					friendInfoFind = friendInfo;
					break;
				}
			}

		}
		if (friendInfoFind == null)
		{
			friendInfoFind = new FriendInfo();
			friendInfoFind.setPhoneNumber(sNumber);
			friendInfoFind.setName(sDefaultName);
		}
		return friendInfoFind;
	}
	
	/**
	 * Writes to the database only; the in-memory lists are left alone.
	 */
	public void replaceFriendRecord(ArrayList<FriendInfo> lsFriend)
	{
		for (FriendInfo friendInfo : lsFriend)
		{
			systemDB.replaceFriendRecord(friendInfo);
		}
	}
	
	public void replaceFriendRecord(FriendInfo friendInfo)
	{
		systemDB.replaceFriendRecord(friendInfo);
	}
	
	/**
	 * Clears the database table only; lsFriend and the derived lists keep their entries until
	 * reloaded.
	 */
	public void deleteAllFriend()
	{
		systemDB.deleteAllFriend();
	}
	
	public void deleteContactByList(ArrayList<FriendInfo> lsDel)
	{
		systemDB.deleteFriendByIdList(lsDel);
	}
	
	/**
	 * A null friend is ignored; otherwise it is wrapped in a one-item list for the id-based
	 * delete.
	 */
	public void deletefriend(FriendInfo friendInfo)
	{
		if (friendInfo != null)
		{
			ArrayList<FriendInfo> lsdel = new ArrayList<FriendInfo>();
			lsdel.add(friendInfo);
			deleteContactByList(lsdel);
		}
	}

	public void setContactList(ArrayList<FriendInfo> lsContact) {
		this.lsContact = null;
		this.lsContact = lsContact;
	}
	
	public boolean isInContacList(String sNumber)
	{
		boolean bFound = false;
		if (lsContact != null)
		{
			for (FriendInfo info : lsContact)
			{
				if (info.getPhoneNumber().equals(sNumber))
				{
					bFound = true;
					break;
				}
			}
		}
		return bFound;
	}
	
	public ArrayList<FriendInfo> getContactList()
	{
		return lsContact;
	}
	

	/**
	 * Appends without a duplicate check.
	 */
	public void AddToContactList(FriendInfo friendInfo) {
		if (lsContact == null)
		{
			lsContact = new ArrayList<FriendInfo>();
		}
		lsContact.add(friendInfo);
		

	}
	
	

	public void setRecentList(ArrayList<RecentInfo> lsRecentInfos) {
		this.lsRecentInfos = lsRecentInfos;
	}
	
	public ArrayList<RecentInfo> getRecentList()
	{
		Common.LogEx("getRecentList");
		return lsRecentInfos;
	}
	
	/**
	 * Appends a new entry with sort letter "#" to lsFriend, and to lsGroup as well when the number
	 * is a group, then stores the row. lsFriend must already be loaded. The result is always true.
	 */
	public boolean addOrUpdateAFriend(String sSrcNumber, String sName)
	{
		boolean bResult = true;
		FriendInfo friendInfo = new FriendInfo();
		friendInfo.setSrcNumber(sSrcNumber);
		if (sName != null)
			friendInfo.setName(sName);
		friendInfo.setPhoneNumber(sSrcNumber);
		friendInfo.setSortLetters("#");
		lsFriend.add(friendInfo);
		if (friendInfo.isGroup())
		{
			if (lsGroup == null)
				lsGroup = new ArrayList<FriendInfo>();
			lsGroup.add(friendInfo);
		}
		systemDB.replaceFriendRecord(friendInfo);
		return bResult;
	}
	
	/**
	 * Builds a FriendInfo for a channel the user owns, with number "channel_" plus the id and the
	 * title, description, icon and banner copied over. Returns null when no owned channels are
	 * loaded or none matches, and -1 never matches.
	 */
	private FriendInfo FindChannelbyId(int iChannelId)
	{
		if (lsMyChannel != null)
		{
			FriendInfo friendInfo = null;
			final int iCount = lsMyChannel.size();

	      	for (int i = 0; i < iCount; i ++)
	      	{
	      		ChannelInfo channelInfo = lsMyChannel.get(i);
	      		if (iChannelId != -1 && channelInfo.iId == iChannelId)
	      		{
	      			friendInfo = new FriendInfo();
	      			friendInfo.setPhoneNumber("channel_" + iChannelId);
	      			friendInfo.setNickName(channelInfo.sTitle);
	      			friendInfo.setSignature(channelInfo.sDescript);
	      			friendInfo.setIcon(channelInfo.sIcon);
					friendInfo.setBanner(channelInfo.sBanner);
	      			friendInfo.setZippiUser(true);
	      			return friendInfo;
	      		}
	      	}
			return friendInfo;
		}
		return null;
	}
	
	/**
	 * Folds one channel message into the recent list. The channel entry is found by its string id
	 * or created, moved to the front and stored. The sender is then passed to chatRecord as a
	 * child entry, and the channel's FriendInfo goes back in friendInfoChannel. Records with
	 * channel id -1 or a null chatRecord return recentInfo untouched.
	 */
	public RecentInfo replaceRecentRecord(RecentInfo recentInfo, final ChatRecord chatRecord, boolean bUnread, OnDownloadMyChannel onDownloadMyChannel)
	{
		if (chatRecord != null)
		{
			int iChannelId = chatRecord.getChannelId();
			if (iChannelId != -1)
			{
				if (lsRecentInfos == null)
					lsRecentInfos = new ArrayList<RecentInfo>();
				RecentInfo info = null;
				boolean bFound = false;
				for (int i = 0; i < lsRecentInfos.size(); i ++)
				{
					info = lsRecentInfos.get(i);
					if (info.sNumber.equals(chatRecord.getChannelStrId()))
					{
						bFound = true;
						if (bUnread)
						{
							info.iUnread ++;
						}
						info.sContent = recentInfo.sContent;
						info.iDate = recentInfo.iDate;
						// Refreshes the channel's FriendInfo when there is none, it has no icon,
						// or its name still contains the raw channel id, which is what the
						// placeholder created below looks like.
						if (info.friendInfo == null || info.friendInfo != null && (TextUtils.isEmpty(info.friendInfo.getIcon()) || info.friendInfo.getName().contains(chatRecord.getChannelStrId())))
						{
							// Makes sure lsMyChannel is loaded from memory or the database, or
							// asks the callback to download it, before FindChannelbyId reads it.
							getChannelList(1, onDownloadMyChannel);
							FriendInfo infoFind = FindChannelbyId(iChannelId);
			      			if (infoFind == null)
			      			{
			      				if (info.friendInfo == null) {
			      					FriendInfo infoTmp = new FriendInfo();
			      					infoTmp.setPhoneNumber(chatRecord.getChannelStrId());
			      					infoTmp.setNickName(chatRecord.getChannelStrId());
			      					infoTmp.setZippiUser(true);
				      				info.friendInfo = infoTmp; 
				      				replaceFriendRecord(infoTmp);
			      				}
			      			}
			      			else
			      			{
			      				info.friendInfo = infoFind;
			      				replaceFriendRecord(infoFind);
			      			}
						}
						// Moving the entry to index 0 keeps the list ordered newest first.
						lsRecentInfos.remove(i);
				        lsRecentInfos.add(0, info);
						break;
					}
				}
				
				if (!bFound)
				{
					// Same lookup as above. An unknown channel gets a placeholder whose nickname
					// is its raw id, which the refresh test above later replaces once the channel
					// list knows it.
					getChannelList(1, onDownloadMyChannel);
					lsMyChannel.size();
					FriendInfo friendInfo = FindChannelbyId(iChannelId);
			      			if (friendInfo == null)
			      			{
			      				friendInfo = new FriendInfo();
			      				friendInfo.setPhoneNumber(chatRecord.getChannelStrId());
			      				friendInfo.setNickName(chatRecord.getChannelStrId());
			      				friendInfo.setZippiUser(true);
			      			}

					replaceFriendRecord(friendInfo);
			      			
					info = new RecentInfo();
			      			if (bUnread)
			      				info.iUnread = 1;
			      			info.sNumber = friendInfo.getPhoneNumber();
			      			info.friendInfo = friendInfo;
					info.sContent = recentInfo.sContent;
					info.iDate = recentInfo.iDate;
			        lsRecentInfos.add(0, info);
				}
				systemDB.replaceRecentRecord(info);
				// The sender inside the channel is given a minimal zippi FriendInfo named by its
				// number, and that entry is what chatRecord records.
				FriendInfo infoChild = new FriendInfo();
				infoChild.setPhoneNumber(recentInfo.sNumber);
				infoChild.setNickName(recentInfo.sNumber);
				infoChild.setZippiUser(true);
				chatRecord.replaceFriend(infoChild, recentInfo, bUnread);
				recentInfo.friendInfoChannel = info.friendInfo;
			}
		}
		return recentInfo;
	}

	public void replaceRecentToDB(RecentInfo recentInfo)
    {
        systemDB.replaceRecentRecord(recentInfo);
    }
	
	/**
	 * Merges recentInfo into the recent list and returns it, with friendInfo filled in. An
	 * existing entry for the same number is updated and moved to the front. Otherwise the
	 * FriendInfo is found in lsFriend or created, and a new entry goes to the front. The result is
	 * stored. Nothing happens when lsFriend or lsRecentInfos is null.
	 */
	public RecentInfo replaceRecentRecord(RecentInfo recentInfo, String sName, String sSrcNumber, boolean bUnread, boolean bCanChange, int iState)
	{
		if (lsFriend != null && lsRecentInfos != null)
		{
			RecentInfo info = null;
			boolean bFound = false;
			for (int i = 0; i < lsRecentInfos.size(); i ++)
			{
				info = lsRecentInfos.get(i);
				if (info.sNumber.equals(recentInfo.sNumber))
				{
					bFound = true;
					info.sNameList = recentInfo.sNameList; 
					if (bUnread)
					{
						info.iUnread ++;
					}

					// "event_" entries take the unread count from the caller, and content or date
					// only when given. Other entries keep their running count and copy it back
					// into recentInfo. For example, a stored count of 2 with bUnread true becomes
					// 3, and recentInfo.iUnread is set to 3.
					if (mInstance.isSpecailNumber(info.sNumber))
					{
						info.iUnread = recentInfo.iUnread;//保证未读数
						if (recentInfo.sContent != null)
							info.sContent = recentInfo.sContent;
						if (recentInfo.iDate != 0)
							info.iDate = recentInfo.iDate;

					}
					else
					{
						recentInfo.iUnread = info.iUnread;
						info.sContent = recentInfo.sContent;
						info.iDate = recentInfo.iDate;
					}
					// Moves the matched entry to the front so the list stays newest first.
					lsRecentInfos.remove(i);
			        lsRecentInfos.add(0, info);
					recentInfo.friendInfo = info.friendInfo;
					if (iState == ADD_FRIEND_STATE_TO_ZIPPI && recentInfo.friendInfo != null)
				    {
						recentInfo.friendInfo.setZippiUser(true);
				    }
					// The display name changes only when a name is given and bCanChange is true.
					if (sName != null && bCanChange && info.friendInfo != null)
						info.friendInfo.setName(sName);
					break;
				}
			}
			
			if (!bFound)
			{
				// An "event_" record comes with its unread count, as above.
				if (bUnread && !mInstance.isSpecailNumber(recentInfo.sNumber))
				{
					recentInfo.iUnread ++;
				}
				// A number with no recent entry is looked up in lsFriend, and any non-null name,
				// nickname or icon from the incoming friendInfo is copied onto the cached friend.
				final int iCount = lsFriend.size();
		    	for (int i = 0; i < iCount; i ++)
		    	{
		    		FriendInfo friendInfo = lsFriend.get(i);
		    		if (friendInfo.getPhoneNumber().equals(recentInfo.sNumber))
		    		{			    			
		    			if (recentInfo.friendInfo != null)
		    			{
		    				if (recentInfo.friendInfo.getName()!= null)
		    					friendInfo.setName(recentInfo.friendInfo.getName());
		    				if (recentInfo.friendInfo.getNickName() != null)
		    					friendInfo.setNickName(recentInfo.friendInfo.getNickName());
		    				if (recentInfo.friendInfo.getIcon() != null)
		    					friendInfo.setIcon(recentInfo.friendInfo.getIcon());
		    			}

		    			recentInfo.friendInfo = friendInfo;
		    			if (iState == ADD_FRIEND_STATE_TO_ZIPPI)
					    {
						   recentInfo.friendInfo.setZippiUser(true);
					    }
		    			bFound = true;
		    			break;
		    		}
		    	}
		    	
		    	// Unknown number: a new FriendInfo is built with sort letter "#", appended to
		    	// lsFriend and, depending on iState, to lsZippi or lsNotZipp; the list used must
		    	// already exist. Group numbers also join lsGroup, and the row is stored.
		    	if (!bFound)
		    	{
		    		FriendInfo friendInfo = new FriendInfo();
		    		if (sSrcNumber == null)
		    			friendInfo.setSrcNumber(recentInfo.sNumber, true);
		    		else
		    			friendInfo.setSrcNumber(sSrcNumber);
		    		if (sName != null)
		    		{
		    			friendInfo.setName(sName);
		    			friendInfo.setNickName(sName);
		    		}

		    		friendInfo.setPhoneNumber(recentInfo.sNumber);
		    		friendInfo.setSortLetters("#");
		    		
		    		if (recentInfo.friendInfo != null)
	    			{
	    				if (recentInfo.friendInfo.getName()!= null)
	    					friendInfo.setName(recentInfo.friendInfo.getName());
	    				if (recentInfo.friendInfo.getNickName() != null)
	    					friendInfo.setNickName(recentInfo.friendInfo.getNickName());
	    				if (recentInfo.friendInfo.getIcon() != null)
	    					friendInfo.setIcon(recentInfo.friendInfo.getIcon());
	    			}

		    		recentInfo.friendInfo = friendInfo;
		    		lsFriend.add(friendInfo);
					if (iState == ADD_FRIEND_STATE_TO_ZIPPI)
				    {
					    friendInfo.setZippiUser(true);
						lsZippi.add(friendInfo);
				    }
					else if (iState == ADD_FRIEND_STATE_TO_NOT_ZIPPI)
				    {
					    friendInfo.setZippiUser(false);
						lsNotZipp.add(friendInfo);
				    }
		    		
		    		if (friendInfo.isGroup())
		    		{
		    			if (lsGroup == null)
		    				lsGroup = new ArrayList<FriendInfo>();
		    			lsGroup.add(friendInfo);
		    		}
					systemDB.replaceFriendRecord(friendInfo);
		    	}
				// New entries are inserted at the front, matching the newest-first order kept
				// above.
				lsRecentInfos.add(0, recentInfo);
			}
			systemDB.replaceRecentRecord(recentInfo);
		}
		return recentInfo;
	}
	
	//替换刚收到的信息到最近联系人列表, iState： 1：Zippi，2：NoZippi，0，不添加到联系人
	public RecentInfo replaceRecentRecord(RecentInfo recentInfo,  boolean bUnread, boolean bFromServer, int iState)
	{
	    // Forwards with no display name.
	    return replaceRecentRecord(recentInfo, null, bUnread,  bFromServer, iState);
	}

	/**
	 * For server messages a source number is derived. A number with any non-digit is used as is,
	 * and an all-digit number gets a leading "+", so "62812" becomes "+62812". Local messages pass
	 * null, and the main overload then lets FriendInfo derive it. bCanChange is false, so existing
	 * names are kept.
	 */
	public RecentInfo replaceRecentRecord(RecentInfo recentInfo, String sName,  boolean bUnread, boolean bFromServer, int iState)
	{
		final String sSrcNumber;
		if (bFromServer)
	    {
		   if (!Common.isAllNumber(recentInfo.sNumber))
		   {
		       sSrcNumber = recentInfo.sNumber;
		   }
		   else
		   {
			   if (!recentInfo.sNumber.startsWith("+"))
              sSrcNumber = "+" + recentInfo.sNumber;
			   else
				   sSrcNumber = recentInfo.sNumber;
		   }
	    }
		else
		{
	    	sSrcNumber = null;
		}
		return mInstance.replaceRecentRecord(recentInfo, null, sSrcNumber, bUnread, false, iState);
	}
	
	
	/**
	 * Removes the first matching in-memory entry, then deletes the row whether or not the entry
	 * was in memory. lsRecentInfos must be non-null.
	 */
	public void DeleteRecentRecord(String sNumber)
	{
		for (int i = 0; i < lsRecentInfos.size(); i ++)
		{
			RecentInfo info = lsRecentInfos.get(i);
			if (info.sNumber.equals(sNumber))
			{
				lsRecentInfos.remove(i);
				break;
			}
		}
		systemDB.DeleteRecentByNumber(sNumber);
	}
	
	
	/**
	 * Sets an absolute unread count in memory, if the entry is loaded, and always in the database.
	 */
	public void updateRecentUnread(String sNumber, int iCount)
	{
		if (lsRecentInfos != null)
		{
			RecentInfo info = null;
			for (int i = 0; i < lsRecentInfos.size(); i ++)
			{
				info = lsRecentInfos.get(i);
				if (info.sNumber.equals(sNumber))
				{
					info.iUnread = iCount;
					break;
				}
			}
		}
		
		systemDB.UpdateRecentUnread(sNumber, iCount);
	}
	
	/**
	 * Lowers the unread count by iSubCount, reading the start value from memory or, failing that,
	 * from the stored row, and never going below zero. A missing row counts as 0.
	 */
	public void updateRecentUnreadSub(String sNumber, int iSubCount)
	{		
		boolean bFound = false;
		int iPreCount = 0;
		int iCount = 0;
		RecentInfo info = null;
		if (lsRecentInfos != null)
		{
			for (int i = 0; i < lsRecentInfos.size(); i ++)
			{
				info = lsRecentInfos.get(i);
				if (info.sNumber.equals(sNumber))
				{
					iPreCount = info.iUnread;
					bFound = true;
					break;
				}
			}
		}
		if (!bFound)
		{
			info = systemDB.getRecentRecordbyNumber(sNumber);
			if (info != null)
				iPreCount = info.iUnread;
		}
		
		// For example, a count of 5 minus 7 gives -2, which is clamped to 0.
		iCount = iPreCount - iSubCount;
		if (iCount < 0)
			iCount = 0;
		// Memory is updated only when the entry came from the in-memory list; a row read from the
		// database is only rewritten in the database.
		if (bFound)
			info.iUnread = iCount;
		
		systemDB.UpdateRecentUnread(sNumber, iCount);
	}
	
	/**
	 * Moves the entry for sNumber to the position that iDate gives it in the newest-first list.
	 * iNextPos is the first index whose date is older than iDate, and -1 means older than every
	 * entry.
	 */
	public void updateRecentRecord(long iDate, String sNumber) {

		if (lsRecentInfos != null && lsRecentInfos.size() >= 1)
		{
			int iCurrPos = -1;
			int iNextPos = -1;
			RecentInfo info = null;
			for (int i = 0; i < lsRecentInfos.size(); i ++)
			{
				info = lsRecentInfos.get(i);
				
				if (iCurrPos == -1 && sNumber.equals(info.sNumber))
				{
					iCurrPos = i;
				}
				
				// The scan stops once both positions are known. The entry being moved is compared
				// by its own stored date too.
				if (iNextPos == -1 && iDate > info.iDate)
				{
					iNextPos = i;
				}	
				if (iCurrPos != -1 && iNextPos != -1)
					break;
			}
			
			if (iCurrPos != -1)
			{

				info = lsRecentInfos.get(iCurrPos);
				systemDB.replaceRecentRecord(info);
				// With dates [50,40,30,20], moving the entry at index 3 to date 45 gives iNextPos
				// 1. It is inserted there, shifts to index 4 and is removed from 4, giving
				// [50,45,40,30]. When iNextPos is -1 the entry goes to the end instead.
				if (iCurrPos != iNextPos)
				{
					if (iNextPos == -1)
					{
						lsRecentInfos.add(info);
					}
					else
					{
						lsRecentInfos.add(iNextPos, info);
					}
					// Inserting before the old position pushes it one step right, so the index has
					// to be corrected before the removal.
					if (iNextPos != -1 && iNextPos < iCurrPos)
						iCurrPos ++;

					lsRecentInfos.remove(iCurrPos);
				}
			}
		}
	}
	
	public void updateRecentRecord(ChatInfo chatInfo, String sNumber)
	{
		updateRecentRecord(chatInfo, sNumber, null);
	}

	/**
	 * Same reordering as the date-only overload, but the entry's preview text and date are first
	 * taken from chatInfo and stored. friendInfo is used only for type 100 content.
	 */
	public void updateRecentRecord(ChatInfo chatInfo, String sNumber, FriendInfo friendInfo)
	{
		if (lsRecentInfos != null && lsRecentInfos.size() >= 1)
		{
			int iCurrPos = -1;
			int iNextPos = -1;
			RecentInfo info = null;
			for (int i = 0; i < lsRecentInfos.size(); i ++)
			{
				info = lsRecentInfos.get(i);
				
				if (iCurrPos == -1 && sNumber.equals(info.sNumber))
				{
					iCurrPos = i;
				}
				
				if (iNextPos == -1 && chatInfo.iDate > info.iDate)
				{
					iNextPos = i;
				}	
				if (iCurrPos != -1 && iNextPos != -1)
					break;
			}
			
			if (iCurrPos != -1)
			{
				info = lsRecentInfos.get(iCurrPos);
				String sText;
				// Media types show a fixed label from string resources instead of their raw
				// content: 1, 2, 38, 4, 8 and 39 map to the picture, audio, file, contact, sticker
				// and location texts.
				switch (chatInfo.iType)
				{
				case 1:
					sText = getText(R.string.STR_PIC).toString();
					break;
				case 2:
					sText = getText(R.string.STR_AUDIO).toString();
					break;				
				case 38:
					sText = getText(R.string.STR_FILE).toString();
					break;
				case 4:
					sText = getText(R.string.STR_CONTACT_MSG).toString();
					break;
				case 8:
					sText = getText(R.string.STR_STICKER_MSG).toString();
					break;
				case 39:
					sText = getText(R.string.STR_LOCATION_EX).toString();
					break;
				// Type 100 content is passed through the member table's fixString when the friend
				// has one; otherwise the raw content is shown.
				case 100:
					if (friendInfo != null && friendInfo.memberDB != null) {
						sText = friendInfo.memberDB.fixString(chatInfo.sContent);
					}
					else
						sText = chatInfo.sContent;
					break;
				default:
					sText = chatInfo.sContent;
					break;
				}
				
				info.sContent = sText;
				info.iDate = chatInfo.iDate;
				systemDB.replaceRecentRecord(info);
				if (iCurrPos != iNextPos)
				{
					if (iNextPos == -1)
					{
						lsRecentInfos.add(info);
					}
					else
					{
						lsRecentInfos.add(iNextPos, info); 
					}
					if (iNextPos != -1 && iNextPos < iCurrPos)
						iCurrPos ++;
					lsRecentInfos.remove(iCurrPos);
				}
			}
		}
	}
	
	public void replaceTranslate(FriendInfo friendInfo)
	{
		systemDB.replaceTranslate(friendInfo);
	}
	
	/**
	 * Stores the record, then appends it to lsRevFileInfo, which refreshFriendList must have
	 * loaded.
	 */
	public void addRevFileRecord(RevFileInfo revFileInfo)
	{
		systemDB.insertRevRecord(revFileInfo);
		lsRevFileInfo.add(revFileInfo);
	}
	
	public void updateRevTryTime(RevFileInfo revFileInfo)
	{
		systemDB.updateRevTryTime(revFileInfo);
	}
	
	/**
	 * Matches by sId and deletes only the first match, from both the database and the list; an
	 * unknown id changes nothing.
	 */
	public void delRevFileRecord(RevFileInfo revFileInfo)
	{
		for (int i = 0; i < lsRevFileInfo.size(); i ++)
		{
			RevFileInfo info = lsRevFileInfo.get(i);
			if (info.sId.equals(revFileInfo.sId))
			{
				systemDB.DeleteRevRecordBy(info.sId);
				lsRevFileInfo.remove(i);
				break;
			}
		}
	}
	
	public ArrayList<RevFileInfo> getRevFileRecordList()
	{
		return this.lsRevFileInfo;
	}
	
	public User getUser_2()
	{
		return stUser;
	}
	
	/**
	 * True only when a user is loaded and its sNumber equals the given number.
	 */
	public boolean isUser(String sNumber)
	{
		if (stUser != null && sNumber != null)
			return stUser.sNumber.equals(sNumber);
		else
			return false;
	}
	
	public boolean isUser(FriendInfo friendInfo)
	{
		if (friendInfo != null)
			return isUser(friendInfo.getPhoneNumber());
		
		return false;
	}

	/**
	 * Replaces the cached user and stores it. The no-argument overload stores the current cached
	 * user again after in-place edits.
	 */
	public void saveUser(User stUser)
	{
		this.stUser = stUser;
		systemDB.SetUser(stUser);
	}
	
	public void saveUser()
	{
		systemDB.SetUser(stUser);
	}
	
	/**
	 * Returns the one shared builder, emptied.
	 */
	public StringBuilder getBuilder()
	{		
		sbBuilder.setLength(0);
		return sbBuilder;
	}


	/**
	 * Decodes the resource and replaces it with an oval copy. The square source is recycled only
	 * when the copy was made, so a failed conversion leaves the square bitmap in use.
	 */
	public  Bitmap getFriendDefaultBg()
	{
		if (bmpFriendDefault == null || bmpFriendDefault.isRecycled())
		{
			bmpFriendDefault = BitmapFactory.decodeResource(getResources(), R.drawable.default_person);
			
			Bitmap bitmap = CircleImageView.createOvalBitmapKeep(this, bmpFriendDefault);
			if (bitmap != null)
			{
				bmpFriendDefault.recycle();
				bmpFriendDefault = bitmap;
			}
				
		}
		
		return bmpFriendDefault;
	}
	
	public  Bitmap getUserDefaultBg()
	{
		if (bmpUserDefault == null || bmpUserDefault.isRecycled())
		{
			bmpUserDefault = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_photo);
			Bitmap bitmap = CircleImageView.createOvalBitmapKeep(this, bmpUserDefault);
			if (bitmap != null)
			{
				bmpUserDefault.recycle();
				bmpUserDefault = bitmap;
			}
		}
		return bmpUserDefault;
	}
	
	public  Bitmap getGroupDefaultBg()
	{
		if (bmpGroupDefault == null || bmpGroupDefault.isRecycled())
		{
			bmpGroupDefault = BitmapFactory.decodeResource(getResources(), R.drawable.default_group);
			Bitmap bitmap = CircleImageView.createOvalBitmapKeep(this, bmpGroupDefault);
			if (bitmap != null)
			{
				bmpGroupDefault.recycle();
				bmpGroupDefault = bitmap;
			}
		}
		
		return bmpGroupDefault;
	}

	/**
	 * Unlike the avatar getters, this returns the decoded resource without an oval copy.
	 * getTipsEventBg decodes the same drawable into its own field.
	 */
	public  Bitmap getMusicEventBg()
	{
		if (bmpEvent == null || bmpEvent.isRecycled())
		{
			bmpEvent = BitmapFactory.decodeResource(getResources(), R.drawable.btn_metunescolours_oval);
		}
		
		return bmpEvent;
	}

	public  Bitmap getTipsEventBg()
	{
		if (bmpTips == null || bmpTips.isRecycled())
		{
			bmpTips = BitmapFactory.decodeResource(getResources(), R.drawable.btn_metunescolours_oval);
		}

		return bmpTips;
	}

	public void showToast(final String sText)
	{

		show_define_Toast(sText);
	}
	
	public void showToast(final int id)
	{
		 String textString = getResources().getString(id); 
		 show_define_Toast(textString);
	}

	/**
	 * Shows a short custom-layout toast 100 px above the bottom. Any exception while building or
	 * showing it is printed and swallowed, so a toast failure never reaches the caller.
	 */
	public void show_define_Toast(String text){
		try{
			Toast mytoast = new Toast(getApplicationContext());
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mechat_mytoast,null);
			TextView mytoast_text = (TextView)view.findViewById(R.id.text);
			mytoast_text.setText(text);
			mytoast.setDuration(Toast.LENGTH_SHORT);
			mytoast.setView(view);
			mytoast.setGravity(Gravity.BOTTOM, 0, 100);
			mytoast.show();

		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Both overloads hide the soft keyboard for the view's window token, so the view must be
	 * attached to a window.
	 */
	public void HideKeyboard(View etHide)
    {
       InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
       imm.hideSoftInputFromWindow(etHide.getWindowToken(), 0);        
    }
	
	 public void HideKeyboard(EditText etHide)
	    {
		 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	     imm.hideSoftInputFromWindow(etHide.getWindowToken(), 0);
	    }
	
	public void ShowKeyboard(EditText etShow)
    {
		// Focus is requested first, because showSoftInput acts on the focused view.
		etShow.requestFocus();
       InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);    
       imm.showSoftInput(etShow, 0);
    }

	/**
	 * Each bitmap goes through the delayed RecycleBitmap, so the whole list is recycled about one
	 * second later and not at once.
	 */
	public void RecycleBitmapList(ArrayList<Bitmap> lsBitmap)
	{
		for(int i=0;i<lsBitmap.size(); i++)
		{
			Bitmap bitmap = lsBitmap.get(i);
			RecycleBitmap(bitmap);
		}
	}

	/**
	 * Recycles immediately, in contrast to RecycleBitmap.
	 */
	public void RecycleBitmapIm(Bitmap bitmap)
	{
		if (bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();
			bitmap = null; 
		}
	}	

	/**
	 * Posts the bitmap to the handler, which recycles it after 1000 ms. Null or already recycled
	 * bitmaps are skipped.
	 */
	public void RecycleBitmap(Bitmap bitmap)
	{
		if(bitmap != null && !bitmap.isRecycled())
		{
			Message msg = new Message();
			msg.what = CALLBACK_RECYCLE_BITMAP;
			msg.obj = bitmap;
			handler.sendMessageDelayed(msg, 1000);
		}
	}
	
	/**
	 * Current one-time code as text, or "0" when none is active.
	 */
	private String sCheckCode;	
	/**
	 * Returns the active code, or draws a new one with Common.Rnd(100000, 999999) when none is
	 * active. While a code is active, repeated calls return the same code until the reset fires.
	 */
	public String GenCheckCode()
	{
		if (sCheckCode.equalsIgnoreCase("0"))
		{
			sCheckCode = String.valueOf(Common.Rnd(100000, 999999));
			Message msg = new Message();
			msg.what = CALLBACK_GEN_CODE;
			// 6000*100 is 600000 ms, so a code stays valid for ten minutes.
			handler.sendMessageDelayed(msg, 6000*100);	
		}		
		Common.LogEx("GenCheckCode");
		return sCheckCode;
	}
	
	/**
	 * Fails for every input while no code is active; otherwise compares exactly with the active
	 * code.
	 */
	public boolean checkCode(String sCode)
	{
		if (sCheckCode.equals("0"))
			return false;
		return sCode.equals(sCheckCode);
	}
	
	/**
	 * Looks up the country code for the IMSI and prefixes "+", so "44" becomes "+44". An empty or
	 * null lookup gives "+62". The CountryCode table is built on first use and kept.
	 */
	public String GetCountryCode(String imsi)
	{
		String sResult;
		if (stCode == null)
			stCode = new CountryCode(this);	
		String sCode = stCode.GetCountryCode(imsi);
		if (sCode != null && sCode.length() >= 1)
		{
			Common.LogEx("GetCountryCode sCode:" + sCode);
			sResult = "+" + sCode;
		}
		else
		{
			Common.LogEx("GetCountryCode default:+86");
			sResult = "+62";
		}
		return sResult;
	 }
	
	/**
	 * Only the most recent dialog is kept, so HideProgressDialog can close just that one.
	 */
	public LoadingDialog ShowProgressDialog(Context context)
	{
		loadingDialog = new LoadingDialog(context);
		loadingDialog.showDialog();
		loadingDialog.show();
		return loadingDialog;
	}
	
	public void HideProgressDialog()
	{
		if (loadingDialog!= null && loadingDialog.isShowing())
		{
			loadingDialog.cancelDialog();
			loadingDialog.dismiss();
		}
	}
	
	//暂存预览聊天的时候 所使用的FriendInfo
	public void setCurrPreview(FriendInfo friendInfo)
	{
		this.stCurrPreview = friendInfo;
	}
	
	public FriendInfo getCurrPreview()
	{
		return stCurrPreview;
	}
	
	//搜索好友 申请加为好友，或者其他需要获取好友，有登录请求的时候暂存的地方
	public void setRequestFriend(FriendInfo friendInfo)
	{
		this.stRequestFriend = friendInfo;
	}
	
	public FriendInfo getRequestFriend()
	{
		return stRequestFriend;
	}
	
	/**
	 * Closes the previous record before replacing it, so only one ChatRecord stays open at a time.
	 */
	public void setChatRecord(ChatRecord chatRecord) {
		if (this.chatRecord != null)
		{
			this.chatRecord.Close();
			this.chatRecord = null;
		}
		this.chatRecord = chatRecord;
	}
	
	public ChatRecord getChatRecord()
	{
		return chatRecord;
	}
	
	public void setForwardChat(ChatInfo chatInfo)
	{
		this.ForwardChatInfo = chatInfo;
	}
	
	public ChatInfo getForwardChat()
	{
		return ForwardChatInfo;
	}
	
	/**
	 * These checks test only the number's prefix, and a null number is never a match.
	 */
	public boolean isSystemNumber(String number)
	{
		return number != null && number.startsWith("z_");
	}

	public boolean isChannelNumber(String number)
	{
		return number != null && number.startsWith("channel_");
	}

	public boolean isEpuNumber(String number)
	{
		return number != null && number.startsWith("epub_");
	}

	public boolean isGroupNumber(String number)
	{
		return number != null && number.startsWith("grp_");
	}
	
	/**
	 * Matches every "event_" number, which covers both the event number "event_001" and the tips
	 * number "event_002".
	 */
	public boolean isSpecailNumber(String number)
	{
		return number != null && number.startsWith(ZippiEventNumberStart);
	}
	
	public boolean isEventNumber(String number) {
		return number != null && number.equals(ZippiEventNumber);
	}
	
	public String getEventNumer() {
		return ZippiEventNumber;
	}
	
	public String getEventName() {
		return getResources().getString(R.string.STR_MUSIC_EVNT);
	}

	private String ZippiEventNumberStart = "event_";
	private String ZippiEventNumber = "event_001";
	private RecentInfo recentZippiEventInfo = null;
	
	public RecentInfo getZippiEventInfo()
	{
		return this.recentZippiEventInfo; 
	}
	
	public void setZippiEventInfo(RecentInfo recentInfo)
	{
		this.recentZippiEventInfo = recentInfo;
	}
	
	/**
	 * Applies a deferred reorder for the stored event entry, if any, and then clears it so it is
	 * applied once.
	 */
	public void doZippiEventInfo()
	{
		if (this.recentZippiEventInfo != null)
			mInstance.updateRecentRecord(recentZippiEventInfo.iDate, recentZippiEventInfo.sNumber);
		this.recentZippiEventInfo = null;
	}

	private String ZippiTipsNumber = "event_002";
	public String getTipsNumer() {
		return ZippiTipsNumber;
	}
	
	public String getTipsName() {
		return getResources().getString(R.string.STR_MUSIC_TIPS);
	}
	
	public boolean isTipsNumber(String number) {
		return number != null && number.equals(ZippiTipsNumber);
	}
	
	

	/**
	 * Requires more than four characters, so "live" alone is false and "live1" is true; the two
	 * checks below follow the same rule.
	 */
	public boolean isLifeStyleNum(String number){
		return ! TextUtils.isEmpty(number) && number.length() > 4 && number.substring(0,4).equals("live");
	}

	public boolean isWllMessNum(String number){
		return ! TextUtils.isEmpty(number) && number.length() > 4 && number.substring(0,4).equals("epub");
	}

	public boolean isApplyResult(String number){
		return ! TextUtils.isEmpty(number) && number.length() > 4 && number.substring(0,4).equals("sys_");
	}
	
	public void setGroupMemberList(ArrayList<FriendInfo> lsCurrentGroupMember)
	{
		this.lsCurrentGroupMember = lsCurrentGroupMember;
	}
	
	public ArrayList<FriendInfo> getGroupMemberList()
	{
		return lsCurrentGroupMember;
	}
	
	/**
	 * Adds a group only if its number is not already in lsGroup. A new group is also appended to
	 * lsFriend when that list is loaded, and stored.
	 */
	public void addToGroupList(FriendInfo groupInfo)
	{
		if (groupInfo != null)
		{
			if (lsGroup == null)
			{
				lsGroup = new ArrayList<FriendInfo>();
			}
			
			boolean bFound = false;
			for (FriendInfo friendInfo : lsGroup)
			{
				if (friendInfo.getPhoneNumber().equals(groupInfo.getPhoneNumber()))
				{
					bFound = true;
					break;
				}
			}
			if (!bFound)
			{
				lsGroup.add(groupInfo);
				if (lsFriend != null)
				{
					lsFriend.add(groupInfo);
				}
				replaceFriendRecord(groupInfo);
			}
		}
		
	}
	
	/**
	 * Prefers the current friend when it is a group; otherwise returns stCurrGroup.
	 */
	public FriendInfo getCurrGroupInfo()
	{
		if (stCurrFriend != null && stCurrFriend.isGroup())
			return stCurrFriend;
		else
			return stCurrGroup;
	}
	
	/**
	 * Stores the group as the current friend, which getCurrGroupInfo then returns.
	 */
	public void setCurrGroupInfo(FriendInfo stGroup)
	{
		setCurrFriend(stGroup);
	}
	
	public void setGroupList(ArrayList<FriendInfo> lsGroup)
	{
		this.lsGroup = lsGroup;
	}
	
	public ArrayList<FriendInfo> getGroupList()
	{
		return lsGroup;
	}

	public void setGroupTmpList(ArrayList<FriendInfo> lsGroup)
	{
		this.lsGroupTmp = lsGroup;
	}

	public ArrayList<FriendInfo> getGroupTmpList()
	{
		return lsGroupTmp;
	}

	private ArrayList<String> getIgorneGroups() {
		if(lsIgorneGroups == null){
			lsIgorneGroups = new ArrayList<String>();
		}
		return lsIgorneGroups;
	}
	
	/**
	 * Returns the first group with that number, or null when the list is unset or has no match.
	 */
	public FriendInfo getGroupInfo(String sGroupId)
	{
		if (lsGroup != null)
		{
			
			for (FriendInfo groupInfo : lsGroup)
			{
				if (groupInfo.getPhoneNumber().equals(sGroupId))
				{
					return groupInfo;
				}
			}
		}
		return null;
	}

	/**
	 * A null list becomes an empty one, so getBlockedList returns non-null after any call.
	 */
	public void setBlockedList(ArrayList<FriendInfo> lsblock)
	{
		lsBlocked = null;
		if (lsblock == null)
		 	lsBlocked = new ArrayList<FriendInfo>();
		else
		 	lsBlocked = lsblock;
	}

	public ArrayList<FriendInfo> getBlockedList()
	{
		return lsBlocked;
	}

	/**
	 * Blocking adds the friend once, without duplicates. Unblocking clears the flag on the listed
	 * entry and removes it. The database flag is written in both cases, even when the list did not
	 * change.
	 */
	public void setBlock(FriendInfo friendInfo, boolean bBlocked)
	{
		if (lsBlocked == null)
			lsBlocked = new ArrayList<FriendInfo>();

		if (bBlocked)
		{
			boolean bFound = false;
			for (int i = 0; i < lsBlocked.size(); i ++)
			{
				FriendInfo info = lsBlocked.get(i);
				if (info.getPhoneNumber().equals(friendInfo.getPhoneNumber()))
				{
					bFound = true;
					break;
				}

			}
			if (!bFound)
				lsBlocked.add(friendInfo);
		}
		else
		{
			for (int i = 0; i < lsBlocked.size(); i ++)
			{
				FriendInfo info = lsBlocked.get(i);
				if (info.getPhoneNumber().equals(friendInfo.getPhoneNumber()))
				{
					info.setBlocked(false);
					lsBlocked.remove(i);
					break;
				}
			}
		}
		systemDB.setBlock(friendInfo.getPhoneNumber(), bBlocked);
	}

	/**
	 * Database only; lsBlocked is not changed.
	 */
	public void SynBlockDb(FriendInfo friend, boolean bBlocked)
	{
		systemDB.setBlock(friend.getPhoneNumber(), bBlocked);
	}
	
	public void SynBlockByPhoneNumber(String number)
	{
		systemDB.setBlock(number, true);
	}

	public void	SetAllUnblock()
	{
		systemDB.setAllUnblock();
	}

	/**
	 * Clears the flag on each blocked friend in memory and in the database, then empties the list.
	 * SetAllUnblock above clears only the database.
	 */
	public void unBlockAll()
	{
		FriendInfo friendInfo;
		if (lsBlocked != null)
		{
			final int iCount = lsBlocked.size();
			for (int i = 0; i < iCount; i ++)
			{
				friendInfo = lsBlocked.get(i);
				friendInfo.setBlocked(false);
				systemDB.setBlock(friendInfo.getPhoneNumber(), false);
			}
			lsBlocked.clear();
		}

	}

	public long getCheckUpdateTime()
	{
		return iCheckTime;
	}
	
	/**
	 * Persists first, then updates the cached value that getCheckUpdateTime returns.
	 */
	public void setCheckUpdateTime(long iTime)
	{
  	  systemDB.SetConfig(CONFIG_CHECK_UPDATE, String.valueOf(iTime));
		iCheckTime = iTime;
	}

	/**
	 * Only one listener is held, so registering replaces the previous page's listener.
	 */
	public void setOnUiSocketListen(final int iPage, OnUiSocketListen onUiSocketListen)
	{
		this.onUiSocketListen = onUiSocketListen;
		iCallBackPage = iPage;
	}
	
	/**
	 * Clears only if the page still owns the slot. A page that closes after another page
	 * registered does not remove the newer listener.
	 */
	public void ClearOnUiSocketListen(final int iPage)
	{
		if (iCallBackPage == iPage)
		{
			onUiSocketListen = null;
			iCallBackPage = 0;
		}
	}

	/**
	 * Same protection, by identity of the listener object.
	 */
	public void ClearOnUiSocketListen(final OnUiSocketListen onUiSocketListen)
	{
		if (this.onUiSocketListen == onUiSocketListen)
		{
			this.onUiSocketListen = null;
			iCallBackPage = 0;
		}
	}
	
	public OnUiSocketListen getOnUiSocketListen()
	{
		return onUiSocketListen;
	}
	
	public int getOnUiSocketPage()
	{

		return iCallBackPage;
	}

	/**
	 * Removes the stored user and forgets the cached one, so isUser is false afterwards.
	 */
	public void DeleteUser() 
	{
		systemDB.DeleteUser();
		stUser = null;
		
	}
	
	public void UpdateUser(User stUser)
	{
		systemDB.UpdateUser(stUser);
	}
	
	public void UpdateFriendlistTime(User stUser)
	{
		systemDB.UpdateFriendlistTime(stUser);
	}
	
	/**
	 * Returns the id the database gives the queued message, which deleteSend(int) and isExistSend
	 * take.
	 */
	public int insertSend(ChatSocketMsgInfo sendInfo)
	{
		return systemDB.insertSend(sendInfo);
	}

	public void deleteSend(int iId)
	{
		systemDB.deleteSend(iId);
	}
	
	public void deleteSend(int iChatId, String sRev)
	{
		systemDB.deleteSend(iChatId, sRev);
	}
	
	public ArrayList<ChatSocketMsgInfo> getSendList()
	{
		return systemDB.getSendList();
	}
	
	public boolean isExistSend(int iId)
	{
		return systemDB.isExist(iId);
	}

	// iTodaySmsCount holds the last send time * 10 plus the count for that day
	public int getTodaySmsCount()
	{
		int iResult = 0;
		if (iTodaySmsCount != 0)
		{
			// The time part is divided down to whole days and compared with today. For example,
			// 1728000003 holds time 172800000, which is day 2, and count 3. On any other day the
			// result is 0.
			long dTime = (iTodaySmsCount / 10) / (1000*60*60*24);
			long nDataTime = getDateTime().getNow()/(1000*60*60*24);
			if (dTime == nDataTime)
			{
				// The count is the last decimal digit, so it reads back in the range 0 to 9.
				iResult = (int)(iTodaySmsCount % 10);
			}
		}
		return iResult;
	}

	public void addTodaySmsCount()
	{
		if (iTodaySmsCount != 0)
		{
			// Only today's count survives. The old time part, and a count from an earlier day,
			// are dropped before the new time is written.
			iTodaySmsCount = getTodaySmsCount();
		}
		// For example, count 3 from today plus one gives 4, stored as now*10+4. A count from an
		// earlier day reads as 0 and restarts at 1.
		iTodaySmsCount += 1;
		iTodaySmsCount = getDateTime().getNow() * 10 + iTodaySmsCount;
        systemDB.SetConfig(CONFIG_TODAY_SMS_COUNT, String.valueOf(iTodaySmsCount));
	}

	
	public int getMusicEventCount()
	{
		return iMusicEventCount;
	}
	
	public void setMusicEventCount(int count)
	{
		iMusicEventCount = count;
	}
	
	/**
	 * Caches and stores the info. The no-argument overload stores the cached object again after
	 * in-place edits.
	 */
	public void replaceApkInfo(CheckApk.ApkInfo apkInfo)
	{
		this.apkInfo = apkInfo;
		systemDB.replaceApkInfo(this.apkInfo);
	}
	public void replaceApkInfo()
	{
		systemDB.replaceApkInfo(this.apkInfo);
	}
	/**
	 * Reads the stored info once and caches it; later calls return the cached object.
	 */
	public CheckApk.ApkInfo getApkInfo()
	{
		if (apkInfo == null)
			apkInfo = systemDB.getApkInfo();
		return apkInfo;
	} 
	
	public String getLastCrash()
	{
		return crashHandler.getlastCarsh();
	}
	
	public void setCrashState(boolean bSend)
	{
		crashHandler.setCrashState(bSend);
	}
	
	public boolean getCrashState()
	{
		return crashHandler.getCrashState();
	}

    /**
     * Number to time of the last typing event, created on first use.
     */
    Map<String,Long> mapInputStatus = null;
	public void removeTipingFriend(String sNumber)
    {
        if (mapInputStatus == null)
            mapInputStatus = new HashMap<String,Long>();
        mapInputStatus.remove(sNumber);
    }
	
	/**
	 * Records the time now. checkTypingFriend treats the friend as typing for 10000 ms after this.
	 */
	public void addTipingFriend(String sNumber)
    {
        if (mapInputStatus == null)
            mapInputStatus = new HashMap<String,Long>();
        mapInputStatus.put(sNumber, getDateTime().getNow());
    }

    public void addTypingFriend(FriendInfo friendInfo)
    {
        if (friendInfo != null)
        {
            this.addTipingFriend(friendInfo.getPhoneNumber());
        }
    }
    
	public final static long lInputStatusTimeOutTime = 10000;
    /**
     * True while the last typing event is under 10000 ms old. An entry written at 1000 reads true
     * at 9000 and false at 11000, and the stale entry is removed at that point.
     */
    public boolean checkTypingFriend(FriendInfo friendInfo)
    {
        boolean bResult = false;
        if (mapInputStatus != null)
        {
            Long oldTime = mapInputStatus.get(friendInfo.getPhoneNumber());

            if (oldTime != null)
            {
                long nw = (getDateTime().getNow() - oldTime);
                if (nw >= lInputStatusTimeOutTime)
                {
                    mapInputStatus.remove(friendInfo.getPhoneNumber());
                }
                else
                {
                    bResult = true;
                }
            }

        }
        return bResult;
    }
    
    public void clearTypingFriend()
    {
        if (mapInputStatus != null)
            mapInputStatus.clear();
    }

    /**
     * Prints heap figures in whole megabytes to standard output.
     */
    public void printMemory() {
      int maxMemory = ((int)Runtime.getRuntime().maxMemory()/1024/1024);
      long totalMemory = ((int)Runtime.getRuntime().totalMemory()/1024/1024);
      long freeMemory = ((int)Runtime.getRuntime().freeMemory()/1024/1024);
      System.out.println("---> maxMemory="+maxMemory+"M,totalMemory="+totalMemory+"M,freeMemory="+freeMemory+"M");
    }
    
	public LruCache getLruCache()
    {
    	 return mMemoryCache;
    }
    /**
     * Only stores a key that has no usable bitmap yet, so the first cached bitmap for a key is
     * kept.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    	 if (mMemoryCache != null && key != null && bitmap != null)
    	 {
        	Bitmap bitmapMem = getBitmapFromMemCache(key);
        	if (bitmapMem == null)
        	{
        		mMemoryCache.set(key, bitmap);
        	}
    	 }
    }

    /**
     * A cached bitmap that was recycled elsewhere is removed from the cache and reported as
     * missing.
     */
    public Bitmap getBitmapFromMemCache(String key) 
    {
    	Bitmap bitmap = null;
    	if (mMemoryCache != null && !TextUtils.isEmpty(key))
    	{
    		 bitmap = mMemoryCache.get(key);
    		 if (bitmap != null && bitmap.isRecycled())
    		 {
    		 	removeBitmap(key);
    		 	bitmap = null;
    		 }
    	}
        return bitmap;
    }

	public void removeBitmap(String key)
	{
		
		if (mMemoryCache != null && !TextUtils.isEmpty(key))
    	{
			mMemoryCache.clearKeyUri(key);
    	}
	}

    public void printCacheInfo()
	{
	}
     
    public void clearAllBtimap()
    {
    	if (mMemoryCache != null)
    	{
    		mMemoryCache.clear();
    	}
    }

    /**
     * Adds the sticker set only when its id is not present yet, then stores the whole list.
     */
    public void addStickerTypeInfo(StickerTypeInfo stickerTypeInfo)
    {
    	if (stickerTypeInfo != null && !isDownloadedSticker(stickerTypeInfo.iId))
    	{
    		if (lsStickerTypeInfos == null)
    			lsStickerTypeInfos = new ArrayList<StickerTypeInfo>();
    		lsStickerTypeInfos.add(stickerTypeInfo);
    		systemDB.SetSticker(lsStickerTypeInfos);
    	}
    }
    
    public void setStickerTypeInfos(ArrayList<StickerTypeInfo> lsStickerTypeInfos)
    {
    	this.lsStickerTypeInfos = lsStickerTypeInfos;
    	systemDB.SetSticker(lsStickerTypeInfos);
    }
    
    /**
     * Drops entries whose sFolder repeats an earlier one, keeping the first of each folder. The
     * list is stored again only when something was dropped.
     */
    public  ArrayList<StickerTypeInfo> getStickerTypeInfos()
    {
		if (lsStickerTypeInfos != null)
		{											 
			ArrayList<StickerTypeInfo> lsTmp = new ArrayList<StickerTypeInfo>();
			HashMap<String, Object> hasmap = new HashMap<String, Object>();
			for (StickerTypeInfo stickerTypeInfo : lsStickerTypeInfos)
			{
				Object object = hasmap.get(stickerTypeInfo.sFolder);
				if (object != null)
				{
					lsTmp.add(stickerTypeInfo);
				}
				else
				hasmap.put(stickerTypeInfo.sFolder, stickerTypeInfo);
			}
			
			if (lsTmp.size() > 0)
			{
				lsStickerTypeInfos.removeAll(lsTmp);
				setStickerTypeInfos(lsStickerTypeInfos);
			}
		}
    	return lsStickerTypeInfos;
    }
    
    /**
     * Returns the first sticker set with that id, or null.
     */
    public StickerTypeInfo getStickerTypeInfoById(long iId)
    {
    	StickerTypeInfo stickerTypeInfo = null;
    	if (lsStickerTypeInfos != null && lsStickerTypeInfos.size() != 0)
    	{
    		for (StickerTypeInfo stickerInfo : lsStickerTypeInfos)
        	{
    			if (stickerInfo.iId == iId)
    			{
    				stickerTypeInfo = stickerInfo;
    				break;
    			}
        		
        	}
    	}
    	
    	return stickerTypeInfo;
    }
    
    public boolean isDownloadedSticker(long iId)
    {
    	boolean bResult = false;
    	if (lsStickerTypeInfos != null && lsStickerTypeInfos.size() != 0)
    	{
	    	for (StickerTypeInfo stickerInfo : lsStickerTypeInfos)
	    	{
	    		if (stickerInfo.iId == iId)
	    		{
	    			bResult = true;
	    			break;
	    		}
	    	}
    	}
    	
    	return bResult;
    }
    
	/**
	 * Joins language and country from the current locale with a dash, for example "en-US".
	 */
	public String getCurrentLanguage()
	{
		String sCountry = getResources().getConfiguration().locale.getCountry();
		String sLan = getResources().getConfiguration().locale.getLanguage();

		return sLan + "-" + sCountry;
	}
	
	/**
	 * Null names sort under "#"; other names use the first pinyin letter.
	 */
	public String getsortString(final String sName)
	{
		return sName == null?"#":HanziToPinyin.getFirstPinYin(sName);
	}


	/**
	 * Without a cached config this reads the database on every call and does not cache the result.
	 */
	public MechatService.ServerConfig getServerInfo()
	{
		if (serverConfig == null)
		{
			return systemDB.getServerInfo();
		}
		return serverConfig;
	}
	/**
	 * Caches and stores the config. The no-argument overload stores the cached object again.
	 */
	public void replaceServer(MechatService.ServerConfig serverConfig)
	{

		this.serverConfig = serverConfig;
		systemDB.replaceServer(this.serverConfig);
	}
	
	public void replaceServer()
	{
		systemDB.replaceServer(this.serverConfig);
	}

	
	/**
	 * Returns only the friend list from the search result, or null when the query gave nothing.
	 */
	public ArrayList<FriendInfo> getFriendsByType(final int iType)
	{
		SystemDB.SearchFriendInfo searchFriendInfo = systemDB.getFriendsByType(iType, null);
		if (searchFriendInfo != null)
			return searchFriendInfo.lsFriendInfos;
		return null;
	}
	public SystemDB.SearchFriendInfo getSearchFriend(final int iType, FriendInfo searchInfo)
	{
		SystemDB.SearchFriendInfo searchFriendInfo = systemDB.getFriendsByType(iType, searchInfo);
		return searchFriendInfo;
	}
	public void deleteFriendByID(final int iType, FriendInfo friendInfo)
	{
		systemDB.deleteFriendByID(iType, friendInfo);
	}
	
	public void replaceFriendByType(FriendInfo friendInfo, final int iType)
	{
		systemDB.replaceFriendByType(friendInfo, iType, true);
	}
	
	public void insertPhoto( FriendExtensionInfo.PhotoInfo photoInfo, final int iType)
	{
		systemDB.insertPhoto(photoInfo, iType);
	}
	
	public void insertPhotoList(ArrayList<FriendExtensionInfo.PhotoInfo> lsPhotoInfos, final int iType )
	{
		systemDB.insertPhotoList(lsPhotoInfos, iType);
	}
	
	public ArrayList<FriendExtensionInfo.PhotoInfo> getPhotoList(int id, final int iType)
	{
		return systemDB.getPhotoList(id, iType);
	}
	
	public void deletePhotosById(int id, final int iType)
	{
		systemDB.deletePhotosById(id, iType);
	}
	
	public void deletePhotoByPhotoId(FriendExtensionInfo.PhotoInfo photoInfo, final int iType)
	{       
		systemDB.deletePhotoByPhotoId(photoInfo, iType);
	}
	
	public FriendExtensionInfo getExtensionInfo(int id, final int iType)
	{
		return systemDB.getFriendExtensionInfo(id, iType);
	}
	
	public void replaceExtensionInfo(final int iId, FriendExtensionInfo friendExtensionInfo,  final int iType)
	{
		systemDB.replaceFriendExtensionInfo(iId, friendExtensionInfo, iType);
	}
	
	public void deleteFriendExtensionInfo(int id, final int iType)
	{
		systemDB.deleteFriendExtensionInfo(id, iType);
	}
	

	public FriendInfo transferFriend(final int iSrcType, final int iDesType, int iID, boolean bDelSrc)
	{
		return systemDB.transferFriend(iSrcType, iDesType, iID, bDelSrc);
	}
	
	public FriendInfo getFriendByID(final int iType, final int iID)
	{
		return systemDB.getFriendsById(iType, iID);
	}
	
	/**
	 * Removes the friend row, its extension info and its photos, all keyed by customer id and
	 * type.
	 */
	public void removeFriendByType(final int iType, FriendInfo friendInfo)
	{
		mInstance.deleteFriendByID(iType, friendInfo);
		mInstance.deleteFriendExtensionInfo(friendInfo.getCustomerID(), iType);
		mInstance.deletePhotosById(friendInfo.getCustomerID(), iType);
	}

    
    public void setCurrFriend(FriendInfo friendInfo)
    {
    	this.stCurrFriend = friendInfo;
    }
    
    public FriendInfo getCurrFriend()
    {
    	return this.stCurrFriend;
    }
    
    public ArrayList<MyRequestLogAdpter.RequestLogInfo> getRequestLog() {
    	return 	systemDB.getRequestLog();
    }
    
    public void insertRequestLog(MyRequestLogAdpter.RequestLogInfo logInfo) {
    	systemDB.insertRequestLog(logInfo);
    }
    
    /**
     * Sets and stores the invite count.
     */
    public void setInviteNewNum(int iNum)
    {
    	iInviteNewNum = iNum;
    	systemDB.SetConfig(CONFIG_INVITE_NEW_NUM, String.valueOf(iInviteNewNum));
    }

	public void setiInviteOldNum(int iNum)
	{
		iInviteOldNum = iNum;
	}

	public int getiInviteOldNum()
	{
		return iInviteOldNum;
	}
    
    /**
     * Lowers the invite count by one and stores it. At zero or below it just resets to 0 without
     * writing.
     */
    public void  incInviteNewNum()
    {
    	if (iInviteNewNum <= 0)
    		iInviteNewNum = 0;	
    	else
    	{
    		iInviteNewNum --;
    		systemDB.SetConfig(CONFIG_INVITE_NEW_NUM, String.valueOf(iInviteNewNum));
    	}
    		
    }
    
    public int getInviteNewNum()
    {
    	return iInviteNewNum;
    }
    
    
    /**
     * Free external storage in megabytes, or 0 without a path. For example, 262144 free blocks of
     * 4096 bytes give 1024.
     */
    public long getAvailaleSize(){
	    File path = Environment.getExternalStorageDirectory(); //取得sdcard文件路径
	    long lAvailable = 0;
	    if (path == null)
	    	lAvailable = 0;
	    else
	    {	    
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    lAvailable = availableBlocks * blockSize/1024/1024;
	    }
	    return lAvailable;

    }
    
	/**
	 * Sends the subject and text through a system chooser with activityTitle as the chooser title.
	 */
	public void shareMsg(Context context, String activityTitle, String msgTitle, String msgText,
			String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		String s = "";
		if (s == null || s.equals(""))
		{
			intent.setType("text/plain");
		}
		else
		{
			File f = new File(s);
			if (f != null && f.exists()  && f.isFile() ){
				intent.setType("image/jpg");
				Uri u = Uri.fromFile( f );
				intent.putExtra(Intent.EXTRA_STREAM, u);
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		// Needed because the context may be this Application rather than an Activity, and starting
		// an activity from such a context requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, activityTitle));
	}
	
	/**
	 * Type 1 replaces the owned channel list and type 2 the followed list, both in memory and in
	 * the database. Other types are ignored.
	 */
	public void insertAllChannel(ArrayList<ChannelInfo> lsChannel, int iType)
	{
		switch (iType)
		{
		case 1:
			lsMyChannel = lsChannel;
			systemDB.insertAllChannel(lsChannel, iType);
			break;
		case 2:
			lsMyFollow = lsChannel;
			systemDB.insertAllChannel(lsChannel, iType);
			break;
		}
	}
	public void replaceChannel(ChannelInfo channelInfo, int iType)
	{
		systemDB.replaceChannel(channelInfo, iType);
	}
	
	private ArrayList<ChannelInfo> lsMyChannel;
	private ArrayList<ChannelInfo> lsMyFollow;
	/**
	 * Type 1 returns the owned channels from memory, else from the database. If both are empty it
	 * calls onDownloadMyChannel and returns an empty list, so callers never get null. Type 2 may
	 * return null, and other types return null.
	 */
	private ArrayList<ChannelInfo> getChannelList(int iType, OnDownloadMyChannel onDownloadMyChannel)
	{
		ArrayList<ChannelInfo> lsTmp = null;
		switch (iType)
		{
		case 1:
			if (lsMyChannel == null)
				lsMyChannel = systemDB.getChannelList(iType);
			if (lsMyChannel == null)
			{
				if (onDownloadMyChannel != null)
					onDownloadMyChannel.onDownloadMyChannel();
				lsMyChannel = new ArrayList<ChannelInfo>();
			}
			lsTmp = lsMyChannel;
			break;
		case 2:
			if (lsMyFollow == null)
				lsMyFollow = systemDB.getChannelList(iType);
			lsTmp = lsMyFollow;
			break;
		}
		
		
		return lsTmp;
	}

	public ArrayList<ChannelInfo> getChannelList(int iType)
	{
		return getChannelList(iType, null);
	}
	
	/**
	 * Loads categories from the database. If none are stored, it uses seven built-in ones with ids
	 * 24 to 30 and titles from string resources; these are not written to the database.
	 */
	public ArrayList<CreateChannelActivity.ChannelCategoryInfo> getChannelCategroy() {
		if (lsCate == null)
			lsCate = systemDB.getChannelCategroy();
		if (lsCate == null){
			lsCate = new ArrayList<CreateChannelActivity.ChannelCategoryInfo>();
			
			CreateChannelActivity.ChannelCategoryInfo category = new CreateChannelActivity.ChannelCategoryInfo();
			category.iID = 24;
			category.sTitle = getString(R.string.STR_E_GOVERNMENT);
			lsCate.add(category);
			
			CreateChannelActivity.ChannelCategoryInfo category2 = new CreateChannelActivity.ChannelCategoryInfo();
			category2.iID = 25;
			category2.sTitle = getString(R.string.STR_PROVINCE);
			lsCate.add(category2);
			
			CreateChannelActivity.ChannelCategoryInfo category3 = new CreateChannelActivity.ChannelCategoryInfo();
			category3.iID = 26;
			category3.sTitle = getString(R.string.STR_ENTERTAINMENT);
			lsCate.add(category3);
			
			CreateChannelActivity.ChannelCategoryInfo category4 = new CreateChannelActivity.ChannelCategoryInfo();
			category4.iID = 27;
			category4.sTitle = getString(R.string.STR_ORGANIZATION);
			lsCate.add(category4);
			
			CreateChannelActivity.ChannelCategoryInfo category5 = new CreateChannelActivity.ChannelCategoryInfo();
			category5.iID = 28;
			category5.sTitle = getString(R.string.STR_BUSINESS);
			lsCate.add(category5);
			
			CreateChannelActivity.ChannelCategoryInfo category6 = new CreateChannelActivity.ChannelCategoryInfo();
			category6.iID = 29;
			category6.sTitle = getString(R.string.STR_SPORT);
			lsCate.add(category6);
			
			CreateChannelActivity.ChannelCategoryInfo category7 = new CreateChannelActivity.ChannelCategoryInfo();
			category7.iID = 30;
			category7.sTitle = getString(R.string.STR_IT_AND_TELCO);
			lsCate.add(category7);

		}
			
		return lsCate;
	}
	
	/**
	 * Null or empty lists are ignored, so a failed download keeps the current categories.
	 */
	public void replaceChannelCategroy(ArrayList<CreateChannelActivity.ChannelCategoryInfo> lsCate) {
		if (lsCate != null && lsCate.size() > 0){
			this.lsCate = lsCate;
			systemDB.replaceChannelCategroy(this.lsCate);
		}
	}
	

	public void setCurrChannelInfo(ChannelInfo channelInfo)
	{
		this.channelInfo = channelInfo;
	}

	public ChannelInfo getCurrChannelInfo()
	{
		return this.channelInfo;
	}
	
	public void setChannelInfoNext(ChannelInfo channelInfo)
	{
		this.channelInfoNext = channelInfo;
	}

	public ChannelInfo getChannelInfoNext()
	{
		return this.channelInfoNext;
	}
	

    /**
     * This and the other jni_ methods pass their arguments straight to the native functions
     * declared below and return what they return.
     */
    public String jni_request_cookiess(int iKeyIndex, String sData)
    {
    	String sKey = request_cookiess(iKeyIndex, sData);
    	return sKey;
    }

	/**
	 * Called once from onCreate in the main process, after the static block has loaded the
	 * library.
	 */
	private static native void jni_init(int iFlag);

    public String jni_parse_cookiess(String sKey, String sData)
    {
    	String sResultData = parse_cookiess(sKey, sData);
    	return sResultData;
    }
    
    public int jni_get_cookiessIndex()
    {
    	int iIndex = get_cookiessIndex();
    	return iIndex;
    }
    
    public String jni_get_cookiess(int iIndex)
    {
    	String sCookiess = get_cookiess(iIndex);
    	return sCookiess;
    }
    
    public void jni_release_cookiess(String sKey)
    {
    	release_cookiess(sKey);
    }
    
    private static native String request_cookiess(int iKeyIndex, String sData);
    private static native String parse_cookiess(String sKey, String sData);
    private static native int get_cookiessIndex();
    private static native String get_cookiess(int iIndex);
    
    private static native void release_cookiess(String sKey);             
	
	/**
	 * Returns the id the database gives the new broadcast list; the member methods below take that
	 * id.
	 */
	public int insertBroadcast(BroadcastListAdpter.BroadcastInfo info)
	{
		return systemDB.insertBroadcast(info);
	}
	
	public void deleteBroadcastById(int iId)
	{
		systemDB.deleteBroadcastById(iId);
	}
	
	public ArrayList<BroadcastListAdpter.BroadcastInfo> getBroadcatList()
	{
		return systemDB.getBroadcatList();
	}
	
	public ArrayList<FriendInfo> getBroadcastMemberById(int iId)
	{
		return systemDB.getBroadcastMemberById(iId);
	}
	
	/**
	 * Resolves the string id to the broadcast's numeric id first; an unknown string id gives null.
	 */
	public ArrayList<FriendInfo> getBroadcastMemberBySId(String sId)
	{
		ArrayList<FriendInfo> lsTmp = null;
		BroadcastListAdpter.BroadcastInfo broadcastInfo = this.getBroadcastBySId(sId);
		if (broadcastInfo == null)
			return null;
		lsTmp = systemDB.getBroadcastMemberById(broadcastInfo.iId);
		return lsTmp;
	}

	public BroadcastListAdpter.BroadcastInfo getBroadcastBySId(String sId)
	{
		return systemDB.getBroadcastBySId(sId);
	}

	public void insertBroadcastMemberById(int iBrId, ArrayList<FriendInfo> lsFriend)
	{
		systemDB.insertBroadcastMemberById(iBrId, lsFriend);
	}
	
	public void deleteBroadcastMemberById(int iBrId, ArrayList<FriendInfo> lsFriend)
	{
		systemDB.deleteBroadcastMemberById(iBrId, lsFriend);
	}
	
	public void deleteBroadcastAllMemberById(int iBrId)
	{
		systemDB.deleteBroadcastAllMemberById(iBrId);
	}
}
