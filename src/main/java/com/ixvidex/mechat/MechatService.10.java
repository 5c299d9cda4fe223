package com.ixvidex.mechat;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.ixvidex.BrocastList.BroadcastListAdpter;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.User;
import com.ixvidex.voicecall.SinchService;
import java.text.ParseException;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that handles server replies for registration, login, password change and message send
 * acknowledgements, and updates the stored user and chat records from them.
 */
public class MechatService extends Service {

	private Handler handler;
	
	private ArrayList<MessageInfo> lsSendingQueue;

	private MessageInfo regeditMessageInfo;
	private MessageInfo loginMessageInfo;
	private MessageInfo passwordMessageInfo;

	private Runnable errCheckRunnable;
	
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
}
