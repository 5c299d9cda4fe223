package com.ixvidex.mechat;

import android.app.Service;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.gift.CataBgMainAdpter;
import com.ixvidex.httpmine.FormBodyPart;
import com.ixvidex.httpmine.content.StringBody;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.network.HttpTask;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.ModifyPersonActivity;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.SendMsgInfo;
import com.ixvidex.user.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MechatService extends Service {
	HttpDeal httpDeal;

	private boolean isCloseForChangeServer = false;
	private Runnable errCheckRunnable;
	private Handler handler;
	private CustomWebSocketClient webSocketClient;
	private MessageInfo regeditMessageInfo;

	private ArrayList<ChatInfo> lsSmsQueue;
	/**
	 * 2 * 60 * 1000 = 120000 ms, used until a config message supplies a larger value.
	 */
	private static long defaultSendHeartTime = 2 * 60 * 1000;

	private ChatNotify chatNotify;
	private HttpTask.DownLoadInterface infAvatar = null; 

	public static class ServerConfig {
		public String sImServer = "";
		public String sApiServer = "";
		public String sWebapiServer = "";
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
}
