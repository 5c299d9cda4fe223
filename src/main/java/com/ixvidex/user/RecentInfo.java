/*
 * Holds one entry of a recent-conversation list as public fields, with the chat type taken from
 * the attached friend record.
 */
package com.ixvidex.user;

import com.ixvidex.friend.FriendInfo;

import java.util.List;

public class RecentInfo 
{
	public long iDate = 0;
	public String sLink;
	public String sContent = "";
	public String sNumber = "";
	public int iUnread = 0;
	public FriendInfo friendInfo = null;
	public int wallId;
	public int eventId;
	public boolean bFound = false;
	public String sNameList = null;
	public FriendInfo friendInfoChannel = null;
	public List<String> photos;
	
	public  FriendInfo.FriendType getChatType()
	{
		// Falls back to FriendType_UNKNOW when no friend record is attached.
		return friendInfo != null ? friendInfo.getChatType() : FriendInfo.FriendType.FriendType_UNKNOW;
	}
}
