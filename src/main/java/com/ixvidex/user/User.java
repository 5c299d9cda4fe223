/*
 * Holds the account fields of a user plus static state shared across the app: a session token and
 * a cached logo directory. Static helpers build file paths for logos, the upload avatar and the
 * banner under that directory. The directory is resolved lazily from the friend icon directory.
 * The upload-file helpers read the app's current user and return null when there is none.
 */
package com.ixvidex.user;

import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.io.File;

public class User
{
	public static final int USER_STATE_OUT = 0;
	public static final int USER_STATE_IN = 1;
	public static final int USER_STATE_LOCK = 2;
	public static final String BANNAER_EXT = "";
	public static final String ICON_EXT = "";
	public static final String IMAGE_EXT = ".jpg";
	public static final String sLog = ".Logo";
	public int iState;
	public boolean bLogin;
	public int iId;
	public String sNumber;
	public String sPassword;
	public String sNickname;
	public String sTmpNickname;
	public String sSign;
	public String sTmpSign;
	public String sCode;
	public boolean bRegedit;
	public boolean bUploadAvater;
	public boolean bUploadBanner;
	public long iFirendUpdateTime;
	public int iUpdateCount=0;
	private static String sToken;
	public boolean bUpdateGroundList;
	public FriendExtensionInfo friendExtensionInfo = null;
	private static String sLogoDir;
	public String sIcon;
	public String sBanner;
	public String sName;
	
	public String getName(){
        return ((sNickname!=null) && (sNickname.length()>0)) ? sNickname : MeChatApp.mInstance.getString(R.string.STR_YOU);
    }
	
	/**
	 * Never returns null, so an unset token reads as an empty string.
	 */
	public static String getToken() 
	{
		return sToken != null ? sToken : "";
	}

	public static void setToken(String sNewToken) 
	{
		sToken = sNewToken;
	}
    
    /**
     * Caches the friend icon directory on first use; a null or empty cached value makes each call
     * look it up again.
     */
    public static String getLogoDir()
	{
		if ( sLogoDir != null && sLogoDir.length() > 0 )
		{
			return sLogoDir;
		}
		sLogoDir = FriendInfo.getFriendIconDir();
		
		return sLogoDir;
	}
    
	public static String getUserLogo(String sName) 
	{
		// Only null triggers the lookup here; an empty cached directory is appended unchanged.
		if ( sLogoDir == null )
		{
			getLogoDir();
		}
		// Appends straight onto the builder the app hands out without clearing it, so the result
		// is correct only if getBuilder returns an empty builder.
		StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
		sbTmp.append(sLogoDir).append("/").append(sName);
		return sbTmp.toString();
	}
	
	public static File getUserUploadIcon()
	{
		// Returns null when the app has no current user, so callers must check before using the
		// file.
		User stUser = MeChatApp.mInstance.getUser_2();
        if ( stUser == null )
        	return null;
        
		String sDir = getLogoDir();
		// For example, user number 12345 gives the file 12345.jpg inside the logo directory.
		File file = new File(sDir, stUser.sNumber+IMAGE_EXT);
		return file;
	}
	
	public static File getBannerUploadIcon(){
		User stUser = MeChatApp.mInstance.getUser_2();
        if ( stUser == null )
        	return null;
        
		String sDir = getLogoDir();
		// The banner name inserts _banner before the extension, so number 12345 gives
		// 12345_banner.jpg.
		File file = new File(sDir, stUser.sNumber+"_banner"+IMAGE_EXT);
		return file;
	}
}
