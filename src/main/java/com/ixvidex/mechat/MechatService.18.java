package com.ixvidex.mechat;

import android.app.Service;
import android.net.Uri;
import android.text.TextUtils;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.httpmine.FormBodyPart;
import com.ixvidex.httpmine.content.StringBody;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.network.HttpTask;
import com.ixvidex.talk1.R;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android service that queues the app's HTTP requests. Every request is gated on the static
 * bNetWorkOK flag, and replies go to the current UI listener.
 */
public class MechatService extends Service{
    /**
     * Every host defaults to an empty string, never null, so a config that was never parsed still
     * reads as "".
     */
    public static class ServerConfig{
        public String sImServer = "";
        public String sApiServer = "";
        public String sWebapiServer = "";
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
	 * Static, so it is shared by every instance. Every request method here checks it first.
	 */
	public static boolean bNetWorkOK = false;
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
    private int retryIndex = 0;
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
    
    HttpDeal httpDeal;
    
	private HttpTask.DownLoadInterface infServer;
	HttpMultipartPost.CallBackMsg mCallBackMsg;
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
    
    private HttpTask.DownLoadInterface mRequestNewCallback;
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
    
}
