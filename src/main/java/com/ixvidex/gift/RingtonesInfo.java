/*
 * Holds one ringtone's catalogue record and works out its local file from the download URL.
 * getRingtoneName takes the text after the last "&file=" in the URL. isExist, getPath and
 * geIconPath then resolve that name against a folder given by RingtonesDB, and they refuse any
 * name whose canonical path lies outside that folder. The public fields hold per-item list state
 * that other code changes directly.
 */
package com.ixvidex.gift;

import com.ixvidex.mechat.MeChatApp;

import java.io.File;
import java.io.IOException;

// 保存单个铃声的信息记录
public class RingtonesInfo
{
	
	// 铃声名称
	private String sName;
	// 艺术家
	private String sArtist;
	// 铃声的下载地址
	private String sUrl;
	// 铃声编号
	private long iId;
	// 分类编号
	private long iCataId;
	// 预览时长
	private long iSec;
	// 访问次数
	private long iHits;
	// 下载次数
	private long iDownloadTimes;
	
	public boolean bHits = false;
	
	public static String sIconDir = null;
	// 是否为新铃声
	private boolean bNew;
	
	// 判断文件是否位于指定目录之内
	private static boolean isInFolder(String sDir, String sFile)
	{
		// The base is canonicalized on its own and given a trailing separator, so a sibling such
		// as "/a/tones2/x" does not pass as inside "/a/tones"; a name like "../x" canonicalizes
		// outside and gives false.
		try
		{
			String sBase = new File(sDir).getCanonicalPath();
			String sPath = new File(sDir, sFile).getCanonicalPath();
			String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
			return sPath.startsWith(sPrefix);
		}
		catch (IOException e)
		{
			// Any canonicalization failure counts as outside the folder, so callers treat the name
			// as unusable.
			return false;
		}
	}
	
	public boolean isExist()
    {
        String sName = getRingtoneName();
		boolean beixst = false;
        // A null name, a name shorter than three characters or a name escaping the folder all give
        // false without touching the file system.
        if((sName != null)&&(sName.length()>=3)&&isInFolder(RingtonesDB.getRingtonesFolder(), sName))
        {
            // 判断铃声文件是否存在
        	File file = new File(RingtonesDB.getRingtonesFolder(), sName);
            if(file.exists())
            {
                beixst = true;
            }
        }
        
        return beixst;
    }
    
	public String getPath()
    {
		
		String sName = getRingtoneName();
        
        if((sName != null)&&(sName.length()>=3)&&isInFolder(RingtonesDB.getRingtonesFolder(), sName))
        {
            // Same guards as isExist, but the file need not exist yet; the parts are joined with
            // "/" rather than File.separator.
            return RingtonesDB.getRingtonesFolder() + "/" + sName;
        }
		return null;
    }
	
	public static String geIconPath(String sName)
    {
        if((sName != null)&&(sName.length()>=1))
        {
            // The folder is cached in the static field on first use, and a value set earlier by
            // other code takes precedence; unlike getPath, a name of one character is enough here.
            if(sIconDir == null)
                sIconDir = RingtonesDB.getRingtonesFolder();
            if(!isInFolder(sIconDir, sName))
                return null;
            
            StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
            sbTmp.append(sIconDir).append("/").append(sName);
            return sbTmp.toString();
        }

        return null;
    }
	
	public static String geIconPath(RingtonesInfo eventInfo)
    {
        // A null eventInfo throws NullPointerException at the getRingtoneName call.
        return geIconPath(eventInfo.getRingtoneName());
    }
	
	/////////////////////////是否为新铃声
	public boolean isNew()
	{
		return bNew;
	}

	public void setNew(boolean bNew)
	{
		this.bNew = bNew;
	}
	
	public long getDownloadTimes()
	{
		return iDownloadTimes;
	}

	public void setDownloadTimes(long iDownloadTimes)
	{
		this.iDownloadTimes = iDownloadTimes;
	}
    
    public String getName()
	{
		return sName;
	}

	public void setName(String sName)
	{
		this.sName = sName;
	}
	
    public String getArtist()
	{
		return sArtist;
	}

	public void setArtist(String sArtist)
	{
		this.sArtist = sArtist;
	}
	
	// 取地址中 "&file=" 之后的部分作为文件名
	public String getRingtoneName()
	{
		String tmp = getUrl();
		String findstr = "&file=";
		if(tmp != null)
		{
			int index = tmp.lastIndexOf(findstr);
			if(index > 0)
				tmp = tmp.substring(index + findstr.length());			
		}
		return tmp;
	}
	
	public String getUrl()
	{
		return sUrl;
	}

	public void setUrl(String sUrl)
	{
		this.sUrl = sUrl;
	}

	public long getId()
	{
		return iId;
	}

	public void setId(long iId)
	{
		this.iId = iId;
	}
	
	
	public long getCataId()
	{
		return iCataId;
	}

	public void setCataId(long iId)
	{
		this.iCataId = iId;
	}
	
	public long getHits()
	{
		return iHits;
	}

	public void setHits(long iHits)
	{
		this.iHits = iHits;
	}
	
	/**
	 * The getLength/setlength pair reads and writes the preview duration field iSec.
	 */
	public long getLength()
	{
		return iSec;
	}

	public void setlength(long iLength)
	{
		this.iSec = iLength;
	}

	/**
	 * RingtonesListDetailed sets isDownloading once a download request is accepted, and repeat
	 * clicks on the item are ignored while it stays true.
	 */
	public int iPercent;
	public boolean isDownloading;
}
