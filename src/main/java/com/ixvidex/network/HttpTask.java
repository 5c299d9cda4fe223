/*
 * Describes and prepares a single HTTP job. A caller builds an HttpTask with a request type and
 * one callback record, may set a target file and the percent flag, then calls one JobGet, JobPost
 * or jobPost variant. That call fills the shared request wrapper that GetRequest hands out.
 * JobPost turns the URL's query string into a form-encoded POST body when cookies are enabled on
 * the app, and otherwise falls back to a GET. getPercent measures progress by comparing the size
 * of the file on disk with iTotalLen plus startLength, and reports zero until iTotalLen holds a
 * non-zero value.
 */
package com.ixvidex.network;

import android.text.TextUtils;

import com.ixvidex.mechat.MeChatApp;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

public class HttpTask {
	/**
	 * Message codes 0 and 1 share their values with the POST_TYPE and DOWNLOAD_STATE constants, so
	 * the numbers only mean something together with the field or argument that carries them.
	 */
	public final static int MSG_MIT_JOB =0;
	public final static int MSG_SEND_MSG =1;
	
	public final static int POST_TYPE_NORMAL = 0;
	public final static int POST_TYPE_MULTIPART = 1;
	
	/**
	 * Request type IDs run from 10000 to 10086 and from 10100 to 10120, with each value in those
	 * ranges used once; a new ID must not reuse an existing number, or the two request kinds could
	 * no longer be told apart by their type.
	 */
	public final static int DOWNLOAD_ID_SMALL_PIC = 10000;
	public final static int DOWNLOAD_ID_CHEKE_UPDATE = 10001;
	public final static int DOWNLOAD_ID_USER_ICON = 10003;
	public final static int DOWNLOAD_ID_FRIEND_ICON = 10002;
	public final static int DOWNLOAD_ID_CHAT_SMALL_LIST = 10004;
	public final static int DOWNLOAD_ID_CHAT_SMALL_IMAGE = 10005;
	public final static int DOWNLOAD_ID_CHAT_BIG_IMAGE = 10006;

	public final static int DOWNLOAD_ID_EVENT_LIST = 10007;
	public final static int DOWNLOAD_ID_EVENT_HEADER = 10008;
	public final static int DOWNLOAD_ID_EVENT_IMAGE = 10009;
	public final static int DOWNLOAD_ID_CHAT_BG_HITS = 10010;
	
	public final static int DOWNLOAD_ID_BANNER = 10011;
	public final static int DOWNLOAD_ID_RINGTONES_LIST = 10012;
	public final static int DOWNLOAD_ID_RINGTONES_HEADER = 10013;
	public final static int DOWNLOAD_ID_RINGTONES_SONG = 10014;
	public final static int DOWNLOAD_ID_RINGTONES_HITS = 10015;
	

	public final static int DOWNLOAD_ID_WALLPAPER_SMALL_LIST = 10016;
	public final static int DOWNLOAD_ID_WALLPAPER_SMALL_IMAGE = 10017;
	public final static int DOWNLOAD_ID_WALLPAPER_BIG_IMAGE = 10018;

	public final static int DOWNLOAD_ID_GIF_BG_TYPE_LIST = 10019;
	public final static int DOWNLOAD_ID_GIF_WALLPAPER_TYPE_LIST = 10020;
	public final static int DOWNLOAD_ID_GIF_BG_CATA_LIST = 10021;
	public final static int DOWNLOAD_ID_GIF_WALLPAPER_CATA_LIST = 10022;
	public final static int DOWNLOAD_ID_GIF_RINGTONES_CATA_PIC = 10023;
	public final static int DOWNLOAD_ID_GIF_RINGTONES_CATA_LIST = 10024;
	
	public final static int DOWNLOAD_ID_STICKER_HEADER = 10025;
	public final static int DOWNLOAD_ID_STICKER_LIST = 10026;
	public final static int DOWNLOAD_ID_STICKER_IMAGE = 10027;
	public final static int DOWNLOAD_ID_STICKER_DETAILS = 10028;
	public final static int DOWNLOAD_ID_STICKER_ICON_TH = 10029;
	public final static int DOWNLOAD_ID_STICKER_ICON = 10030;
	
	public final static int DOWNLOAD_ID_AD_CONFIG = 10031;
	public final static int DOWNLOAD_ID_AD = 10032;
	public final static int DOWNLOAD_ID_AD_PIC = 10033;
	public final static int DOWNLOAD_ID_STICKER_HITS = 10034;
	
	public final static int DOWNLOAD_ID_SERVER_CONFIG = 10035;
	public final static int DOWNLOAD_ID_TIPS_LIST = 10036;
	public final static int DOWNLOAD_ID_TIPS_HEADER = 10037;

	public final static int DOWNLOAD_ID_TIPS_IMAGE = 10038;
	public final static int DOWNLOAD_ID_PERSON_PHOTOS = 10039;
	public final static int DOWNLOAD_ID_PERSON_INFO = 10040;
	public final static int DOWNLOAD_ID_PERSON_REPORT = 10041;
	
	public final static int DOWNLOAD_ID_MATCH_LIST = 10042;
	public final static int DOWNLOAD_ID_MATCH_IMAGE = 10043;
	public final static int UPLOAD_ID_GET_VERTICATION_CODE = 10044;
	public final static int UPLOAD_ID_UPDATE_USER_INFO = 10045;
	
	public final static int UPLOAD_ID_UPDATE_GROUP_NAME = 10046;
	public final static int UPLOAD_ID_UPDATE_GROUP_BANNER = 10047;
	public final static int DOWNLOAD_ID_DISCOVERY_LIST = 10048;
	public final static int DOWNLOAD_ID_DISCOVERY_BANNER = 10049;
	public final static int DOWNLOAD_ID_DISCOVERY_MIDDLE = 10050;

	public final static int DOWNLOAD_ID_PERSONIN_LIFESTYLE =10051;
	public final static int DOWNLOAD_ID_GAMESTATION_FILE = 10052;
	public final static int DOWNLOAD_ID_GAMESTATION_MAINPAGE = 10053;//主页面
	public final static int DOWNLOAD_ID_GAMESTATION_MAINPMGTOP = 10054;//主页面
	public final static int DOWNLOAD_ID_GAMESTATION_MAINPMGNEW = 10055;//主页面
	public final static int DOWNLOAD_ID_GAMESTATION_MAINPMGMORE = 10056;//热门分类标签更多
	public final static int DOWNLOAD_ID_GAMESTATION_INFORMATION = 10057;//资讯
	public final static int DOWNLOAD_ID_GAMESTATION_MAYLIKE = 10058;//可能喜欢的游戏
	public final static int DOWNLOAD_ID_GAMESTATION_FREE = 10059;
	public final static int DOWNLOAD_ID_TRANSATION = 10060;
	public final static int DOWNLOAD_ID_GAMESTATION_STATUS = 10061;//status
	public final static int DOWNLOAD_ID_GAMESTATION_COLLECT_ICON = 10062;
	public final static int DOWNLOAD_ID_GAMESTATION_BIG_ICON = 10063;//大图标
	public final static int DOWNLOAD_ID_GAMESTATION_LIKE = 10064;//下载喜欢的App
	public final static int DOWNLOAD_ID_GAMESTATION_PREVIEW = 10065;//preview

	public final static int DOWNLOAD_ID_GAMESTATION_SEARCH = 10066;//search
	public final static int DOWNLOAD_ID_GAMESTATION_SEARCH_ICON = 10067;//search Icon大图标
	public final static int DOWNLOAD_ID_GAMESTATION_FREE_ICON = 10068;
	public final static int DOWNLOAD_ID_GAMESTATION_FREE_SEARCH = 10069;//search
	public final static int DOWNLOAD_ID_GAMESTATION_FREE_SEARCH_ICON = 10070;//search Icon大图标

	//政务
	public final static int GOVERNMENT_GET_CATEGORY = 10071;
	public final static int GOVERNMENT_FOLLOW = 10072;
	public final static int GOVERNMENT_UNFOLLOW = 10073;
	public final static int GOVERNMENT_WALL = 10074;
	public final static int GOVERNMENT_COMMENTS = 10075;
	public final static int GOVERNMENT_POST_COMMENTS = 10076;
	public final static int GOVERNMENT_LOCATION = 10077;
	public final static int GOVERNMENT_GET_CATEGORY_END = 10078;
	public final static int GOVERNMENT_WALL_END = 10079;
	public final static int GOVERNMENT_COMMENTS_END = 10080;
	public final static int GOVERNMENT_DOWNLOAD_WALL_BIGPIC = 10081;
	public final static int GOVERNMENT_SEARCH = 10082;
	public final static int GOVERNMENT_PRESS_LIKE = 10083;
	public final static int GOVERNMENT_PROFILE_MESS = 10084;
	public final static int GOVERNMENT_PUSH = 10085;
	public final static int GOVERNMENT_DELETE = 10086;
	
	//createChannel
	public final static int DOWNLOAD_MY_CHANNEL = 10100;
	public final static int DOWNLOAD_MY_FOLLOW = 10101;
	public final static int DOWNLOAD_APPLY_CHANNEL = 10102;
	public final static int DOWNLOAD_CHANNEL_CATEGROY = 10103;
	public final static int DOWNLOAD_UPDATE_CHANNEL_NAME = 10104;
	public final static int DOWNLOAD_UPDATE_CHANNEL_DESCRIPT = 10105;
	public final static int DOWNLOAD_CHANNEL_PROFILE = 10106;
	public final static int DOWNLOAD_APPLY_CHANNEL_HISTORY = 10107;
	public final static int DOWNLOAD_CANCE_CHANNEL = 10108;
	public final static int DOWNLOAD_DELETE_CHANNEL = 10109;
	public final static int DOWNLOAD_UPDATE_CHANNEL_ICON = 10110;
	public final static int DOWNLOAD_UPDATE_CHANNEL_BANNER = 10111;
	public final static int DOWNLOAD_MODIFY_APPLY_CHANNEL = 10112;
	public final static int DOWNLOAD_FFMPEG_SO = 10113;
	public final static int INIT_FFMPEG_SO = 10114;
	public final static int DOWNLOAD_REQUEST_LOC_CELL = 10115;
	public final static int REQUEST_LOCATION_NAME = 10116;
	public final static int REQUEST_SEARCH_LAN_AND_LON_BY_NAME = 10117;
	public final static int DOWNLOAD_UPDATE_CHANNEL_WELCOME = 10118;
	public final static int DOWNLOAD_UPDATE_CHANNEL_URL = 10119;
	public final static int DOWNLOAD_REQUEST_LOC_CELL_NEW = 10120;
	
	
	/**
	 * Result codes start at 0 for success, so any non-zero value is one of the failure kinds.
	 */
	public final static int DOWNLOAD_STATE_SUCC = 0;
	public final static int DOWNLOAD_STATE_FAIL = 1;
	public final static int DOWNLOAD_STATE_NO_NETWORK = 2;
	public final static int DOWNLOAD_STATE_DATA_ERROR = 3;
	
	private boolean bShowPercent;
	public OutputStream outputStream;
	/**
	 * Byte counts used by getPercent: iTotalLen is the divisor together with startLength, and this
	 * class never sets it beyond its zero default.
	 */
	public long iTotalLen = 0;
	public long icontentLength = 0;
	/**
	 * Offset in bytes the request resumes from; the JobGet and JobPost variants set it, and
	 * getPercent adds it to iTotalLen.
	 */
	public long startLength = 0;
	
	public int iReson;
	/**
	 * Names the temporary file under HttpDeal.sTempFolder when no explicit directory and name are
	 * set.
	 */
	public int iTaskId;
	public int iType;
	public String sPassword;
	public String sUsername;
	public String sErrorMessage;
	public String sLink;
	private boolean bUpdateObject = false;
	private String sCoookiess = null;
	/**
	 * Callback records for this task; the constructor puts exactly one entry here, and because the
	 * list is public it can hold more.
	 */
	public ArrayList<HttpTaskInfo> lsTask = null;	
	public int iCodeStatus = 0;
	public boolean bHaveRename = false;
	
	
	/**
	 * One request wrapper per task; every Job call re-initializes this same object instead of
	 * creating a new one.
	 */
	private CostomHttpClient.HttpUriRequestWrapper req = new CostomHttpClient.HttpUriRequestWrapper();
	
	/**
	 * The callback record's iunqTaskId comes from the application clock's current time.
	 */
	public HttpTask(int type,DownLoadInterface inf ,Object userParam){
		iType = type;
		bUpdateObject = false;
		bShowPercent = false;
		lsTask = new ArrayList<HttpTask.HttpTaskInfo>();
		HttpTaskInfo httpTaskInfo = new HttpTaskInfo();
		httpTaskInfo.inf = inf;
		httpTaskInfo.iunqTaskId = MeChatApp.mInstance.getDateTime().getNow();
		httpTaskInfo.userParam = userParam;
		lsTask.add(httpTaskInfo);
	}
	
	public void setCoookiess(String coookiess) {
		sCoookiess = coookiess;
	}
	
	public String getCoookiess(){
		return sCoookiess;
	}
	
	public void setUpdateObject(boolean value){
		bUpdateObject = value;
	}
	
	public boolean isUpdateObject(){
		return bUpdateObject;
	}
	
	/**
	 * getPercent uses these only when both are non-null and non-empty; if either is missing, the
	 * temp-folder file named after iTaskId is measured instead.
	 */
	public String sDir = null;
	public String sName = null;
	
	public void setDownLoadPath(String sDir,String sName){
		this.sDir = sDir;
		this.sName = sName;
	}
	
	public void setShowPercent(boolean bShow){
		bShowPercent = bShow;
	}
	
	public boolean isShowPercent(){
		return bShowPercent;
	}
	
	public CostomHttpClient.HttpUriRequestWrapper GetRequest(){
		return req;
	}
	
	/**
	 * Plain GET of the whole resource: startLength is reset to 0 and no Range header is sent.
	 */
	public void JobGet(String sUrl){
		this.sLink = sUrl;
		int startPos = 0;
		
		req.InitializeGet(this.sLink);
		startLength = startPos;
		
		req.SetHeader("User-Agent", "imes");
	}
	
	/**
	 * Resumable GET: for startPos 1024 it sends "Range: bytes=1024-", asking for everything from
	 * byte 1024 on; a startPos of 0 or less sends no Range header and fetches the whole resource.
	 */
	public void JobGet(String sUrl,long startPos){
		this.sLink = sUrl;
		startLength = startPos;
		req.InitializeGet(this.sLink);
		
		req.SetHeader("User-Agent", "imes");
		
		if(startPos > 0){
			req.SetHeader("Range", "bytes=" + startPos + "-");
		}
	}
	
	/**
	 * Fixed-window GET: the HTTP byte range is inclusive, so startPos 0 and endPos 499 send
	 * "bytes=0-499" and ask for the first 500 bytes. The header is sent even when startPos is 0.
	 */
	public void JobGet(String sUrl,int startPos,int endPos){
		this.sLink = sUrl;
		
		req.InitializeGet(this.sLink);
		startLength = startPos;
		req.SetHeader("User-Agent", "imes");
		req.SetHeader("Range", "bytes=" + startPos + "-" + endPos);
	}
	
	public void JobPost(String sUrl){
		JobPost(sUrl,0);
	}
	
	public void JobPost(String sUrl,long startPos){
		if(!MeChatApp.mInstance.bUseCookiess)
		{
			JobGet(sUrl,startPos);
			return;
		}
		this.sLink = sUrl;
		// Cleared before parsing; each request-building branch below then sets its own offset.
		startLength = 0;
		String sParm ;
		String sSource;
		try{
			// split the query string off the URL and send it as the POST body
			int idx = sLink.indexOf("?");
			if(idx > -1){
				sParm = sLink.substring(idx+1);
				sSource = sLink.substring(0,idx);
			}
			else{
				sParm = "";
				sSource=sLink;
			}
			if(TextUtils.isEmpty(sParm)){
				JobGet(sSource, startPos);
			}
			else{
				byte[] cParmBuf = null;
				String sCookiess = null;
				
				if(MeChatApp.mInstance.bUseCookiess){
					// The same cookie index drives both steps: the cookie string read here and the
					// parameter rewrite on the next call. The string is released only after it has
					// been copied into the header.
					int iIndex = MeChatApp.mInstance.jni_get_cookiessIndex();
					sCookiess = MeChatApp.mInstance.jni_get_cookiess(iIndex);
					
					sParm = MeChatApp.mInstance.jni_request_cookiess(iIndex, sParm);
					// The rewritten parameters become the request body as UTF-8 bytes.
					cParmBuf = sParm.getBytes("utf8");
				}
				else{
					cParmBuf = sParm.getBytes("utf8");
				}


				startLength = startPos;
				String sConType = "application/x-www-form-urlencoded";
				req.InitializePost2(sSource, cParmBuf);
				req.SetContentType(sConType);
				req.SetHeader("User-Agent", "imes");
				if (sCookiess != null) {
					
					// The header name is sent exactly as spelled here.
					req.SetHeader("coookiess", sCookiess);
					MeChatApp.mInstance.jni_release_cookiess(sCookiess);
				}
				// A positive start offset also asks the server for a Range on the POST, in the
				// same open-ended form that JobGet uses.
				if(startPos > 0)
				{
					req.SetHeader("Range", "bytes=" + startPos + "-");
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Raw POST with a caller-supplied body and content type. No User-Agent, cookie or Range header
	 * is added, startLength is left unchanged, and the result is always true.
	 */
	public boolean jobPost(String sUrl,byte[] cContent,String sContentType){
		this.sLink = sUrl;
		req.InitializePost2(sUrl, cContent);
		req.SetContentType(sContentType);
		
		return true;
	}
	
	/**
	 * Returns 0 while iTotalLen is 0, which also avoids a division by zero, and returns 0 when the
	 * file does not exist yet. Example: iTotalLen 800, startLength 200 and a 600-byte file give
	 * 100*600/1000 = 60. The product is computed in long before dividing, so large files do not
	 * overflow int.
	 */
	public int getPercent(){
		if(iTotalLen == 0)
			return 0;
		File file ;
		if(sDir != null && sName != null && sDir.length() >= 1 && sName.length() >= 1){
			file = new File(sDir, sName);
		}
		else{
			file = new File(HttpDeal.sTempFolder,String.valueOf(iTaskId));
		}
		if(!file.exists())
			return 0;
		long iLen = file.length();
		return (int)(100*iLen/(iTotalLen + startLength));
	}
	
	/**
	 * Links one callback to the caller's own object and a time-based id, so several listeners can
	 * be attached to a single task.
	 */
	static public class HttpTaskInfo{
		  public long iunqTaskId  = 0;
		  public Object userParam = null;
		  public DownLoadInterface inf = null;
	}
	/**
	 * Progress and completion callbacks; sourceObj and userParam are passed back so a listener
	 * shared across tasks can tell which call it is handling.
	 */
	static public interface DownLoadInterface{
		  public abstract void download_finish(int iResult,Object sourceObj,Object userParam);
		  public abstract void download_percent(int iPercent,Object sourceObj,Object userParam);
		} 
}
