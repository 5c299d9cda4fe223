package com.ixvidex.mechat;
import android.app.Service;
import android.text.TextUtils;
import com.ixvidex.channel.OnDownloadMyChannel;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatNotify;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.EmojiAdpter;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.User;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*********************************************************************
 * 摘要说明     :处理服务端来的消息
 *********************************************************************/
public class MechatService extends Service
{
	//消息通知显示
	private ChatNotify chatNotify;
	//下载频道的回调
	private OnDownloadMyChannel onDownloadMyChannel;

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
}
