/*
 * Data holder for one channel's fields, with code constants for user group and status. It also has
 * static helpers that keep channel files under a fixed folder on external storage and load icon
 * bitmaps from that folder. getChannelDir caches the root path; getIconDir and getBuildDir create
 * their subfolders on demand.
 */
package com.ixvidex.channel;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ChannelInfo {
	/**
	 * Values for iUserGroup.
	 */
	public final static int USER_GROUP_EXTERNAL_NORMAL = 0;
	public final static int USER_GROUP_INTERNAL_NORMAL = 1;
	public final static int USER_GROUP_ADMIN = 2;
	public final static int USER_GROUP_CREATE = 3;
	
	/**
	 * Values for iStatus.
	 */
	public final static int CHANNEL_STATUS_PENDING = 0;
	public final static int CHANNEL_STATUS_APPROVED = 1;
	public final static int CHANNEL_STATUS_REJECTED = 2;
	public final static int CHANNEL_STATUS_CANCEL = 3;
	
	public final static String CHANNEL_DIR = ".channel";
	public final static String CHANNEL_ICON = "icon";
	public final static String CHANNEL_BUILD = "build";
	
	/**
	 * Cached by getChannelDir on its first call and reused afterwards.
	 */
	private static String sChannelRoot = null;
	
	/**
	 * Result of getBitmap; a failed load returns null instead of this object with bLoadSucc false.
	 */
	public static class ChannelBitmapInfo
	{
		boolean bLoadSucc;
		Bitmap bitmap;
	}
	
	public int iId;
	public String sTitle;
	public String sDescript;
	public int iCategroy;
	public String sIcon;
	public String sBanner;
	public String sIC1;
	public String sIC2;
	
	public String sPublisher;
	public int iOwnId;
	public int iUserGroup;
	public String sCreateDate;
	public int iStatus;
	public String sReason;
	public String sGroupId;
	public String sUrl;
	public String sArca;
	public String sLocation;
	/**
	 * Sort key for ChannelComparator; "#" sorts last.
	 */
	public String sLetter;
	public int iIsJosin;
	public int iUnread = 0;
	public int iIsGroup = 0;
	public int iIsAdmin = 0;
	public String sContent;
	public String sDate;
	public String sMessage = "Welcome";
	public String broadcast_id;
    public String cover_image;
    public List<String> img_list;
    public int default_banner = 0;
    public int default_profile = 0;
    public int iChannelFrom;
    public int iPressLike = 0;
    public String sLikeNum = "0";
    public String sCommentNum = "0";
    public Author author;
    public String sUpdateContent;
	
	public String getDate() {
		// Returns "" instead of null when sDate is null or empty.
		return TextUtils.isEmpty(sDate) ? "" : sDate;
	}

	private static String getChannelDir() {
		if (sChannelRoot == null) {
			// Resolves to <external storage>/imes/.channel, built with the app's shared
			// StringBuilder.
			StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
			sbTmp.append(Environment.getExternalStorageDirectory().toString()).append("/").append("imes").append("/").append(ChannelInfo.CHANNEL_DIR);
			sChannelRoot = sbTmp.toString();
		}
		return sChannelRoot;
	}
	
	/**
	 * Returns null for an empty name, a file missing from the icon folder, or an IOException; the
	 * size limits go unchanged to Common.LoadBitmapSample.
	 */
	public static ChannelBitmapInfo getBitmap(String sName, int iMaxWidth, int iMaxHeight) {
		if (TextUtils.isEmpty(sName))
			return null;
		
		String sDir = ChannelInfo.getIconDir();
		File file = new File(sDir, sName);
		if (!file.exists())
			return null;
		
		ChannelBitmapInfo bmpChannel = new ChannelBitmapInfo();
		try {
			bmpChannel.bitmap = Common.LoadBitmapSample(file, iMaxWidth, iMaxHeight);
			bmpChannel.bLoadSucc = true;
		} catch (IOException e1) {
			e1.printStackTrace();
			bmpChannel.bitmap = null;
			bmpChannel.bLoadSucc = false;
			bmpChannel = null;
		}
		return bmpChannel;
	}
	
	public static String getIconDir() {
		String sDir = ChannelInfo.getChannelDir();
		File file = new File(sDir, CHANNEL_ICON);
		// Created on first use; the result of mkdirs is not checked, so the path is returned
		// either way.
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.toString();
	}
	
	public static String getBuildDir() {
		String sDir = ChannelInfo.getChannelDir();
		File file = new File(sDir, CHANNEL_BUILD);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.toString();
	}
	
	public static class Author {
		
		public String nickname;
		public String avator;
		public int userid;
      
 }

}
