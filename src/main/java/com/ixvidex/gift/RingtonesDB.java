/*
 * Holds the in-memory state of the ringtone catalog and resolves its storage folders. Static
 * helpers build paths under the external storage root plus imes, Gift and Ringtones, create the
 * folders when needed and cache the results in static fields. An instance holds the fixed Top and
 * New lists with negative ids, a collection of catalogs, the last update time and the current
 * selection. The constructor marks each list as updatable and leaves its contents null.
 */
package com.ixvidex.gift;

import android.os.Environment;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.user.ChatRecord;

import java.io.File;
import java.util.ArrayList;

public class RingtonesDB {
    // 铃声列表-更新时间间隔定制
    public static final long MAX_UPDATE_TIME = 86400000;// 1*24*3600*1000

    // 列表类型定义
    public static final int RINGTONES_TYPE_TOP = 0;
    public static final int RINGTONES_TYPE_NEW = 1;
    public static final int RINGTONES_TYPE_ALL = 2;

    // 铃声列表-列表Id
    public static final int RINGTONES_CATA_TOP_ID = -1;
    public static final int RINGTONES_CATA_NEW_ID = -2;

    
    private static final String Db_folder = "Gift";
    private static String sRingtonesFolder = "Ringtones";
    private static String sDataFolder = null;
    
    private static String Gather_Dir = ".Gather";
    private static String sGatherDir = null;
    
    public RingtonesCata[] ringtonesTopOrNew;
    public RingtonesCataGather ringtonesCataGather;
    public long iUpdateTime;// 最近更新时间
    public RingtonesCata ringtonesCataSelect;// 当前选择的列表

    /**
     * Returns the Gift folder path, but as a side effect stores the Ringtones subfolder in
     * sDataFolder. mkdir creates one level only, and its result is ignored.
     */
    public static String GetEventFolder() {
        
        StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
        sbTmp.append(Environment.getExternalStorageDirectory().toString()).append("/")
            .append("imes").append("/")
            .append(Db_folder);
        File dir = new File(sbTmp.toString());
        dir.mkdir();
        
        // The path is captured before Ringtones is appended, so the return value stops at Gift.
        String path = sbTmp.toString();
        sbTmp.append("/").append(sRingtonesFolder);
        sDataFolder = sbTmp.toString();
        File dir_2 = new File(sbTmp.toString());
        dir_2.mkdir();
        
        return path;
    }
    
    public static String getRingtonesFolder(){
        // Computed lazily on first use, or again if the cached value is empty.
        if(sDataFolder == null || sDataFolder.length()<1){
            GetEventFolder();
        }
        return sDataFolder;
    }
    
    public static String getGatherDir(){
        // Cached after the first call, so the existence check and creation run only once.
        if(sGatherDir != null){
            return sGatherDir;
        }
        
        StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
        sbTmp.append(Environment.getExternalStorageDirectory().toString()).append("/")
            .append("imes").append("/")
            .append(Db_folder).append("/")
            .append(sRingtonesFolder).append("/")
            .append(Gather_Dir);
        sGatherDir = sbTmp.toString();
        File file = new File(sGatherDir);
        if(!file.exists()){
            // mkdirs also creates any missing parent folders along the path.
            file.mkdirs();
            file = null;
        }
        return sGatherDir;
    }
    
    public static String getGatherPicPath(String sName){
        // For example, a name of a.png yields the gather folder path followed by /a.png.
        if(sGatherDir==null){
            getGatherDir();
        }
        StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
        sbTmp.append(sGatherDir).append("/").append(sName);
        return sbTmp.toString();
    }

    public RingtonesDB() {
        ChatRecord.buildUserFolder();

        // 置顶[0]  新秀[1]
        ringtonesTopOrNew = new RingtonesCata[2];
        for (int i = 0; i < ringtonesTopOrNew.length; i++) {
            ringtonesTopOrNew[i] = new RingtonesCata();
            if(i==0){
                ringtonesTopOrNew[i].iId = RingtonesDB.RINGTONES_CATA_TOP_ID;
                ringtonesTopOrNew[i].sName = "Top";
            }else{
                ringtonesTopOrNew[i].iId = RingtonesDB.RINGTONES_CATA_NEW_ID;
                ringtonesTopOrNew[i].sName = "New";
            }
            ringtonesTopOrNew[i].sIconUrl = "";
            ringtonesTopOrNew[i].iHits = 0;
            ringtonesTopOrNew[i].bHits = false;
            ringtonesTopOrNew[i].lsRingtones = null;
            ringtonesTopOrNew[i].bCanUpdate = true;
        }
        // 歌曲集锦
        ringtonesCataGather = new RingtonesCataGather();
        ringtonesCataGather.bCanUpdate = true;
        ringtonesCataGather.lsCatas = null;
        // 初始化系统时间
        iUpdateTime = MeChatApp.mInstance.getDateTime().getNow();
        ringtonesCataSelect = null;
    }

    public static class RingtonesCata {
        public int iId;
        public String sName;
        public String sIconUrl;
        public int iHits;       // 流量量
        public boolean bHits;   // 不处理流量量
        public ArrayList<RingtonesInfo> lsRingtones;
        public boolean bCanUpdate;
    }
    
    // 歌曲集锦
    public static class RingtonesCataGather {
        public ArrayList<RingtonesCata> lsCatas;
        public boolean bCanUpdate;
    }
}
