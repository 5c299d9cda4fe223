package com.ixvidex.mechat;
import android.app.Service;
import android.os.Handler;
import android.text.TextUtils;

import com.ixvidex.BrocastList.BroadcastListAdpter;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.httpmine.FormBodyPart;
import com.ixvidex.httpmine.content.StringBody;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

public class MechatService extends Service {
	public static boolean bNetWorkOK = false;
	private ArrayList<MessageInfo> lsSendQueue;          //要发送的数据
	private ArrayList<MessageInfo> lsSendingQueue; //缓存：正在发送的数据
	private Handler handler;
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
}
