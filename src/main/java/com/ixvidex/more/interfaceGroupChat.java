/*
 * Group chat host contract: master check, member names and icons, lookup by phone number, the
 * user's own name and icon, avatar clicks, system message text, and start and stop.
 */
package com.ixvidex.more;

import android.graphics.Bitmap;

import com.ixvidex.friend.FriendInfo;

//群聊回调接口
public interface interfaceGroupChat {
	boolean isMaster(FriendInfo friendInfo);
	String getGroupMemberName(FriendInfo friendInfo, String sName);
	Bitmap getGroupMemberIcon(FriendInfo friendInfo);
	FriendInfo getFriendInfo(String sPhoneNumber);
	Bitmap getUserIcon();
	String getUserName();
	void AvatarClick(String sAccount);
	String getSystemMsg(String sVal);
	void start();
	void UserAvtartClick();
	void stop();
}
