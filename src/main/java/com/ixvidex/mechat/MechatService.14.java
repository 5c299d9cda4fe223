package com.ixvidex.mechat;

import android.app.Service;
import android.os.Handler;
import android.os.SystemClock;
import com.ixvidex.contact.SynContact;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.friend.FriendView;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.talk1.R;
import com.ixvidex.translator.TransAdpter;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.User;
import com.ixvidex.websocket.WebSocket;
import com.ixvidex.websocket.drafts.Draft_17;
import com.ixvidex.websocket.exceptions.WebsocketNotConnectedException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MechatService extends Service {
	
	 
	/**
	 * Server addresses start empty rather than null, so callers can test length() directly. An
	 * empty sImServer stops webSocktContect from connecting.
	 */
	public static class ServerConfig{
		public String sImServer = "";
		public String sApiServer = "";
		public String sWebapiServer = "";
	
	}
	
	 
	/**
	 * Static, so it is shared by every instance. It gates connecting in webSocktContect, and it
	 * gates the offline toast in friendRequest.
	 */
	public static boolean bNetWorkOK = false;
	private ChatNotify chatNotify;
	private CustomWebSocketClient webSocketClient;

	/**
	 * Idle interval before a heartbeat goes out: 120000 ms, which is two minutes.
	 */
	private static long defaultSendHeartTime = 120000L;
	private long iSendHeartTime;

	private Handler handler;
	private boolean bConnecting;

	private ArrayList<MessageInfo> lsSendingQueue;
	private ArrayList<MessageInfo> lsSendQueue;

	

	private MessageInfo regeditMessageInfo;
	private MessageInfo loginMessageInfo;
	 
	private MessageInfo passwordMessageInfo;
 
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

}
