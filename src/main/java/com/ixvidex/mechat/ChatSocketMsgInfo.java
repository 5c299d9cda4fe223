/*
 * Record of one outgoing chat message. It holds the columns kept in storage, the values used to
 * display it and the payload queued for upload. Its static methods pass pending-send storage calls
 * straight to MeChatApp.mInstance.
 */
package com.ixvidex.mechat;

import java.util.ArrayList;

public class ChatSocketMsgInfo 
{
	//数据库信息
	public int iId = 0;			//主键
	public int iChatId = 0;		//对应服务器返回的id
	public int iType = 0;		//聊天类型
	public long iDate;			//发送时间
	public String sContent = "";//聊天内容
	public String sSender = "";		//发送者
	public String sReceiver = "";	//接收者
	
	//显示信息
	public boolean bResend;				//重发开关
	public String sGroupId;				//群组号码
	public String sID;					//用户号码
	public String sName;				//用户名字
	public String sUrl = "";			//显示聊天图片路径 
	
	//上传发送信息
	public String sUploadData;			//上传服务器发送信息
	public Object outObject;			//上传服务器类型 
	public Object inObject;				//上传服务器类型 
	
	public static int insertSend(ChatSocketMsgInfo sendInfo)
	{
		return MeChatApp.mInstance.insertSend(sendInfo);
	}
	
	public static void deleteSend(int iId)
	{
		MeChatApp.mInstance.deleteSend(iId);
	}
	
	/**
	 * Unlike the overload above, which removes by the local key iId, this removes by the
	 * server-side chat id together with the receiver.
	 */
	public static void deleteSend(int iChatId, String sRev)
	{
		MeChatApp.mInstance.deleteSend(iChatId, sRev);
	}
	
	public static ArrayList<ChatSocketMsgInfo> getSendList()
	{
		return MeChatApp.mInstance.getSendList();
	}
	
	public static boolean isExistSend(int iId)
	{
		return MeChatApp.mInstance.isExistSend(iId);
	}
}
