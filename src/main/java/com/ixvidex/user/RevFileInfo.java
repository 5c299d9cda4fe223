/*
 * Record of a received file: its ids, sender and receiver, URLs, date and a retry counter.
 */
package com.ixvidex.user;

public class RevFileInfo 
{
	public static final int MAX_TRY_TIME = 3; 
	public String sId;
	public int iType;
	public String sSend;
	public String sRev;
	public int    iBig;
	public String sGroup;
	public long   iDate;
	public String sSenderName;
	public String sHttpUrl;
	public String sSocketUrl;
	public int    iTryTime;
	public int iChatId;
	public boolean bShowPercent;
}
