package com.ixvidex.mechat;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;
import com.ixvidex.channel.OnDownloadMyChannel;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.User;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that turns server JSON into local state and UI callbacks, queues outgoing chat messages
 * and sends SMS. Most parse methods report to the UI only when a listener is set and the current
 * page id matches.
 */
public class MechatService extends Service {

	private ChatNotify chatNotify;
	private OnDownloadMyChannel onDownloadMyChannel;
	
	public static RecentInfo newFriendrecentInfo = null;
	private HashMap<String, Object> hashRefer;
	private ArrayList<MessageInfo> lsSendingQueue;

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
							// tips are ignored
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
	
}
