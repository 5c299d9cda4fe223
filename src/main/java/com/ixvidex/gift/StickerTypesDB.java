/*
 * Holds the in-memory sticker catalogue: two fixed categories (top and new), a gathered list of
 * other categories, and the time the object was built. Static helpers build the on-disk folder and
 * file names for category icons. The folder path is computed once, stored in a static field and
 * created if absent, and later path lookups reuse it.
 */
package com.ixvidex.gift;

import android.os.Environment;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.user.ChatRecord;

import java.io.File;
import java.util.ArrayList;

/**
 * 贴纸数据库
 * */
public class StickerTypesDB
{
    /**
     * These values are both indexes into ringtonesTopOrNew and page indexes in the sticker
     * activity: 0 top, 1 new, 2 all.
     */
    public static final int RINGTONES_TYPE_TOP = 0; public static final int RINGTONES_TYPE_NEW = 1;  public static final int RINGTONES_TYPE_ALL = 2;
    /**
     * Negative ids mark the two fixed categories so they cannot be confused with server
     * categories, whose ids are handled in the default branch.
     */
    public static final int RINGTONES_CATA_TOP_ID = -1; public static final int RINGTONES_CATA_NEW_ID = -2;
    /**
     * 1000*60*60*24 = 86,400,000 ms, which fits in an int before it is widened to long.
     */
    public static final long MAX_UPDATE_TIME = 1000*60*60*24; //24h

    public long iUpdateTime;
    public StickerTypesCata StickerTypesCataSelect;//选择的点击头

    public StickerTypesCata[] ringtonesTopOrNew;
    public StickerTypesCataGather StickerTypesCataGather;

    private static final String Db_folder = "Gift",sStickerFolder = "Sticker",Gather_Dir=".Gather";
    /**
     * Null until getGatherDir first runs; after that it holds the full folder path.
     */
    static private String sGatherDir = null;

    public static class StickerTypesCata
    {
        public int iId;
        public String sName;     //分类名称ID:TOP,NEW,分类name
        public String sIconUrl;  //分类图片
        public int iHits;
        public boolean bHits;
        public boolean bCanUpdate; //是否可以刷新，默认为true
        public ArrayList<StickerTypeInfo> lsRingtones;
    }

    public static class StickerTypesCataGather
    {
        public boolean bCanUpdate; //是否可以刷新
        public ArrayList<StickerTypesCata> lsCatas;
    }

    /**
     * Builds external-storage/imes/Gift/Sticker/.Gather on the first call, creates the folders if
     * they are missing, and returns the cached string on every later call.
     */
    static public String getGatherDir()
    {
        if(sGatherDir != null) return sGatherDir;
        StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
        sbTmp.append(Environment.getExternalStorageDirectory().toString()).append("/").append("imes")
                .append("/").append(Db_folder).append("/").append(sStickerFolder).append("/").append(Gather_Dir);
        sGatherDir = sbTmp.toString();
        File file = new File(sGatherDir);
        if (file.exists() == false) file.mkdirs();
        return sGatherDir;
    }


    static public String getSaveName(StickerTypeInfo stickerTypeInfo)
    {
        // The name depends only on the type id; for example, id 12 gives "sticker_12". It is used
        // both as a file name and as a memory-cache key.
        return "sticker_"+stickerTypeInfo.iId;
    }

    static public String getGatherPicPath(String sName)
    {
        // Makes sure the folder path is set and created before it is joined with the file name.
        if(sGatherDir == null) getGatherDir();
        StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
        sbTmp.append(sGatherDir).append("/").append(sName);
        return sbTmp.toString();
    }
    
    public StickerTypesDB()
    {
    	ChatRecord.buildUserFolder();
        // Index 0 becomes the top category (id -1, "Top") and index 1 the new category (id -2,
        // "New"). Both start with no stickers and may be updated.
        ringtonesTopOrNew = new StickerTypesCata[2];
        for(int i = 0;i < ringtonesTopOrNew.length; ++ i)
        {
            ringtonesTopOrNew[i] = new StickerTypesCata();
            if(i == 0)
            {
                ringtonesTopOrNew[i].iId = RINGTONES_CATA_TOP_ID;
                ringtonesTopOrNew[i].sName = "Top";
            }
            else{
                ringtonesTopOrNew[i].iId = RINGTONES_CATA_NEW_ID;
                ringtonesTopOrNew[i].sName = "New";
            }
            ringtonesTopOrNew[i].sIconUrl = "";
            ringtonesTopOrNew[i].iHits = 0;
            ringtonesTopOrNew[i].bHits = false;
            ringtonesTopOrNew[i].lsRingtones = null;
            ringtonesTopOrNew[i].bCanUpdate = true;
        }

        StickerTypesCataGather = new StickerTypesCataGather();
        StickerTypesCataGather.bCanUpdate = true;
        // The category list stays null until server data fills it, so readers must check for null.
        StickerTypesCataGather.lsCatas = null;

        iUpdateTime = MeChatApp.mInstance.getDateTime().getNow();
        StickerTypesCataSelect = null;
    }
}
