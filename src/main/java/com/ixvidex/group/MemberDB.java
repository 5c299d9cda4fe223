/*
 * Keeps the member list of one chat group, caches it in memory and stores it in a per-group table
 * inside the shared database file member.db. The constructor creates the group's folder on
 * external storage and makes sure the table exists. getMembers loads the rows once into lsMember
 * and lsMaster (the phone numbers of group masters), and refreshMembers reloads them into the same
 * lists. add, update and remove change these caches and write through to the table; update must
 * set master status before the row is written, because the groupMaster column is taken from
 * lsMaster. fixString and GetMemberNameString turn member numbers into display names, using the
 * loaded members, the current user and the app's friend list.
 */
package com.ixvidex.group;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.text.TextUtils;

import com.ixvidex.database.Config;
import com.ixvidex.database.SystemDB;
import com.ixvidex.friend.FriendComparator;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MemberDB
{
    /**
     * Cached members, null until getMembers, add or update first creates it. Once it exists,
     * getMembers returns it as it is, without reading the table again.
     */
    ArrayList<FriendInfo> lsMember = null;
    /**
     * Phone numbers of members whose groupMaster column is non-zero. isMaster, getAdmins and
     * getNormalMembers all rely on it, so it is only as current as the last load or the last
     * add/update.
     */
    ArrayList<String> lsMaster = null;
    
    private FriendComparator friendComparator;
    private String sGroupid = null;
    /**
     * Computed once per instance by OpenDB; it stays null if no user is logged in or the group id
     * is null.
     */
    private String sRootDir = null;
    
    /**
     * Opening happens here and its result is ignored. With no current user or a null id, neither
     * the folder nor the table is created, and later calls run against a table that may not exist.
     */
    public MemberDB(String sGroupid)
    {
        this.sGroupid = sGroupid;
        friendComparator = new FriendComparator();
        OpenDB(this.sGroupid);
        return;
    }    
       
    /**
     * Builds <external storage>/imes/Users/<user number>/<group id>, creates that folder with
     * mkdirs if it is missing, and then creates or upgrades the group's table. The table itself
     * lives in the app's files directory, not in this folder. Returns false only for a missing
     * user or group id.
     */
    private boolean OpenDB(String sGroupid)
    {
        boolean bRet = false;
        User stUser = MeChatApp.mInstance.getUser_2();
        if (stUser == null)
        {
            return bRet;
        }
        if (sGroupid == null)
        {
            return bRet;
        }
        if (sRootDir == null)
        {
            StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
            sbTmp.append(Environment.getExternalStorageDirectory().toString())
                 .append("/")
                 .append("imes")
                  .append("/")
                  .append("Users")
                 .append("/")
                 .append(stUser.sNumber)
                 .append("/")
                 .append(sGroupid);
            sRootDir = sbTmp.toString();
        }
        File file = new File(sRootDir);
        if (!file.exists())
        {
            file.mkdirs();
        }
        createDB(sGroupid);
        bRet = true;
        return bRet;
    }
    
    /**
     * Loads lazily, on the first call only. Rows come out ordered by the letter column and are
     * then re-sorted with friendComparator. lsMaster is filled in the same pass, so it always
     * matches the member list it was loaded with.
     */
    public ArrayList<FriendInfo> getMembers()
    {
        if (lsMember != null)
        {
            return lsMember;
        }
        lsMaster = new ArrayList<String>();
        lsMember = new ArrayList<FriendInfo>();
        getMembersByDB(sGroupid, lsMaster, lsMember); 
        sortMembers();
        return lsMember;
    }
    
    /**
     * Does nothing until getMembers has built both lists. It clears and refills them in place, so
     * list references handed out earlier by getMembers see the new contents.
     */
    public void refreshMembers()
    {
        if (lsMember == null || lsMaster == null)
        {
            return;
        }
        lsMaster.clear();
        lsMember.clear();        
        getMembersByDB(sGroupid, lsMaster, lsMember);   
        sortMembers();
    }
    
    public void sortMembers()
    {
        // Lists with 0 or 1 entries are already in order, so the sort is skipped.
        if (lsMember == null || lsMember.size() <= 1)
        {
            return;
        }
        Collections.sort(lsMember, friendComparator);
    }
    
    /**
     * After this call isMaster answers false for everyone, until a reload or addToMaster fills the
     * list again.
     */
    public void cleanMaster()
    {
        if (lsMaster != null)
        {
            lsMaster.clear();
        }
    }
    
    /**
     * Linear scan by string equality. A null sNumber never matches, because the call is
     * sMaster.equals(null).
     */
    public boolean isMaster(String sNumber)
    {
        if (lsMaster == null)
        {
            return false;
        }
        for (String sMaster : lsMaster)
        {
            if (sMaster.equals(sNumber))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Master status is read from lsMaster at this moment and written into the groupMaster column.
     * Callers must therefore update lsMaster before calling this.
     */
    public void replaceRecord(FriendInfo friendInfo)
    {
        if (friendInfo == null)
        {
            return;
        }
        boolean bIsMaster = isMaster(friendInfo.getPhoneNumber());
        replaceRecordByDB(sGroupid, friendInfo, bIsMaster);
    }
    
    /**
     * Joins display names with ", " in list order, using the current user's own name for their
     * entry. For example, members [me, Ann] give "MyName, Ann". A member with a null number still
     * gets a separator but no name. Returns null when no user is logged in. The builder comes from
     * MeChatApp.getBuilder.
     */
    public String GetMemberNameString()
    {
        String sRet = null;
        if (lsMember == null)
        {
            lsMember = getMembers();
        }
        if (lsMember != null)
        {
            StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
            User stUser = MeChatApp.mInstance.getUser_2();
            if (stUser == null)
            {
                return sRet;
            }
            // Despite its name, this flag becomes true after the first entry and means "a
            // separator is needed before the next name".
            boolean bFirst = false;
            for (FriendInfo friendInfo : lsMember)
            {
                if (bFirst) sBuilder.append(", ");
                bFirst = true;
                if (friendInfo.getPhoneNumber() != null)
                {
                    if (friendInfo.getPhoneNumber().equals(stUser.sNumber))
                    {
                        sBuilder.append(stUser.getName());
                    }
                    else
                    {
                        sBuilder.append(friendInfo.getName());                      
                    }
                }                
            }
            sRet = sBuilder.toString();
        }
        return sRet;
    }
    
    /**
     * Adds the number only if it is not already present, so lsMaster holds no duplicates from this
     * path. The list is created here if it has not been loaded yet.
     */
    public void addToMaster(String sNumber)
    {
        if (lsMaster == null)
        {
            lsMaster = new ArrayList<String>();
        }
        for (String sMaster : lsMaster)
        {
            if (sMaster.equals(sNumber))
            {
                return;
            }
        }
        lsMaster.add(sNumber);
    }
    
    /**
     * Removes the first matching number, then stops. Because of the break, the loop never
     * continues iterating over a list it has just changed.
     */
    public void addRemoveMaster(String sNumber)
    {
        if (lsMaster == null)
        {
            return;
        }

        for (String sMaster : lsMaster)
        {
            if (sMaster.equals(sNumber))
            {
                lsMaster.remove(sMaster);
                break;
            }
        }
    }
    
    /**
     * Matches members by phone number, not by object, so a different FriendInfo instance with the
     * same number counts as a member.
     */
    public boolean isMember(FriendInfo info)
    {
        if (lsMember == null)
        {
            return false;
        }
        for (FriendInfo member : lsMember)
        {
            if (member.getPhoneNumber().equals(info.getPhoneNumber()))
            {
                return true;
            }
        }     
        return false;
    }
    
    public boolean isMember(String sNumber)
    {
        if (lsMember == null)
        {
            return false;
        }
        for (FriendInfo member : lsMember)
        {
            if (member.getPhoneNumber().equals(sNumber))
            {
                return true;
            }
        }     
        return false;
    }
    
    /**
     * update runs first, and it guarantees that lsMember is non-null before the add below. The
     * member is written to the table even if an entry with the same number is already cached; in
     * that case the list is left as it is.
     */
    public void add(FriendInfo friendInfo, boolean isMaster)
    {
        update(friendInfo, isMaster);
        if (!isMember(friendInfo))
        {
            lsMember.add(friendInfo);
        }
    }
    
    /**
     * Order matters: lsMaster is adjusted first, so that replaceRecord writes the matching
     * groupMaster value. If lsMember is null, an empty list is created here, and getMembers will
     * then return it without loading the stored rows.
     */
    public void update(FriendInfo friendInfo, boolean isMaster)
    {
        if (lsMember == null)
        {
            lsMember = new ArrayList<FriendInfo>();
        }

        if (isMaster)
        {
            addToMaster(friendInfo.getPhoneNumber());
        }
        else
        {
            addRemoveMaster(friendInfo.getPhoneNumber());
        }
        replaceRecord(friendInfo);
    }
    
    /**
     * The list removal goes through FriendInfo's equals, while the row is deleted by phone number.
     * lsMaster is left untouched.
     */
    public void remove(FriendInfo friendInfo)
    {
        if (lsMember != null)
        {
            lsMember.remove(friendInfo);
        }
        removeByDB(sGroupid, friendInfo);
    }
    
    /**
     * A cache that was never created stays null, so a later getMembers reads the table again (now
     * empty). Caches that do exist are replaced by new empty lists, and references handed out
     * earlier keep their old contents. The table remains in place with no rows.
     */
    public void deleteAll()
    {
        if (lsMember != null)
        {
            lsMember = new ArrayList<FriendInfo>();
        }
        if (lsMaster != null)
        {
            lsMaster = new ArrayList<String> ();
        }
        deleteAllByDB(sGroupid);
    }
    
    /**
     * Replaces each {number} token with a name. The order tried is: the current user, the group
     * members, then the friend list; if none matches, the bare number is used. For example, "{123}
     * joined", where member 123 is Ann, becomes "Ann joined". Because String.replace changes every
     * copy of a token, repeated tokens are handled in one pass. An unmatched "{" or "{" with no
     * later "}" stops the loop and leaves the rest of the text unchanged.
     */
    public String fixString(String sSourceString)
    {
        if (sSourceString == null)
        {
            return sSourceString;
        }
        int iStartIndex = -1;
        int iEndIndex = -1;
        String sNewString = new String(sSourceString);
        User stUser = MeChatApp.mInstance.getUser_2();
        while (true)
        {
            // Each pass looks for the first remaining token. This only moves forward because every
            // branch below replaces the token just found.
            iStartIndex = sNewString.indexOf("{");
            if (iStartIndex < 0)
            {
                break;
            }
            iEndIndex = sNewString.indexOf("}", iStartIndex);
            if (iEndIndex < 0)
            {
                break;
            }
            // sOldNumber keeps the braces, as in "{123}", while sNumber strips them, giving "123".
            String sOldNumber = sNewString.substring(iStartIndex, iEndIndex + 1);
            String sNumber = sOldNumber.substring(1, sOldNumber.length() - 1);
            // 先看是不是自己
            if (stUser != null)
            {
                if (stUser.sNumber.equals(sOldNumber))
                {
                    sNewString = sNewString.replace(sOldNumber, stUser.getName());
                    stUser = null;
                    continue;
                }
            }
            // 看是不是自己             
            if (sNumber.equals(MeChatApp.mInstance.getUser_2().sNumber))
            {
                // The user's own number becomes the localized STR_YOU text. sNumber is not cleared
                // here, but the later replace calls find nothing left to replace.
                sNewString = sNewString.replace(sOldNumber, MeChatApp.mInstance.getString(R.string.STR_YOU));
            }
            // 看是不是在群里
            if (lsMember != null)
            {
                
                for (FriendInfo friendInfo : lsMember)
                {
                    if (friendInfo.getPhoneNumber().equalsIgnoreCase(sNumber))
                    {
                        sNewString = sNewString.replace(sOldNumber, friendInfo.getName());
                        // sNumber is cleared to null to mark the token as resolved, so the
                        // friend-list lookup and the bare-number fallback are skipped.
                        sNumber = null;
                        break;
                    }
                }
            }
            // 再看是不是在朋友列表里
            ArrayList<FriendInfo> lsFriendInfos = MeChatApp.mInstance.getFriendList();
            if (lsFriendInfos != null && sNumber != null)
            {
                for (FriendInfo friendInfo : lsFriendInfos)
                {
                    if (friendInfo.getPhoneNumber().equals(sNumber))
                    {
                        sNewString = sNewString.replace(sOldNumber, friendInfo.getName());
                        sNumber = null;
                        break;
                    }
                }
            }
            // 找不到名字时直接用号码代替
            if (sNumber != null)
            {
                sNewString = sNewString.replace(sOldNumber, sNumber);
            }
        }
        return sNewString;
    }
    
    /**
     * Returns a new list of the cached members who are in lsMaster, sorted with a new
     * FriendComparator. The cache is loaded first if needed.
     */
    public ArrayList<FriendInfo> getAdmins()
    {
        if (lsMember == null)
        {
            getMembers();
        }
        
        if (lsMember != null)
        {
            ArrayList<FriendInfo> lsBoss = new ArrayList<FriendInfo>();
            for (FriendInfo friendInfo : lsMember)
            {
                if (isMaster(friendInfo.getPhoneNumber()))
                {
                    lsBoss.add(friendInfo);
                }
            }
            if (lsBoss.size() > 1)
            {
                Collections.sort(lsBoss, new FriendComparator());
            }
            return lsBoss;
        }
        return null;
    }
    
    /**
     * The complement of getAdmins: a new sorted list of the cached members not found in lsMaster.
     */
    public ArrayList<FriendInfo> getNormalMembers()
    {
        if (lsMember == null)
        {
            getMembers();
        }
        if (lsMember != null)
        {
            ArrayList<FriendInfo> lsNormal = new ArrayList<FriendInfo>();
            for (FriendInfo friendInfo : lsMember)
            {
                if (!isMaster(friendInfo.getPhoneNumber()))
                {
                    lsNormal.add(friendInfo);
                }
            }
            if (lsNormal.size() > 1)
            {
                Collections.sort(lsNormal, friendComparator);
            }
            return lsNormal;
        }
        return null;
    }
    
    /**
     * These static fields are shared by every MemberDB instance. All groups use the same database
     * file, one table per group.
     */
    private static String DB_userList = "member.db";
    private static final int DB_VERSION = 3;
    /**
     * Opened lazily by openDB, and opened again whenever it is null or found closed.
     */
    private static Config dbConfig;
    
    /**
     * A group id "g1" maps to the table "db_g1".
     */
    private static String getDBName(String sGroupId)
    {
        return "db_" + sGroupId;
    }
    
    /**
     * New tables get every column below. Existing tables only get src_number and bDissolved added
     * when those are missing, so that later writes of bDissolved find a column. The "number"
     * argument is passed to Config.CreateTable with the field map.
     */
    private static void createDB(String sGroupId)
    {
        openDB();
        String sTableName = getDBName(sGroupId);
        if (!dbConfig.IsExistTable(sTableName))
        {
            HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
            FieldsAndTypes.put("name", "CHAR");  
            FieldsAndTypes.put("nickName", "CHAR");
            FieldsAndTypes.put("cotactId", "INTEGER");
            FieldsAndTypes.put("photoId", "INTEGER");
            FieldsAndTypes.put("letter", "CHAR");
            FieldsAndTypes.put("number", "CHAR");
            FieldsAndTypes.put("icon", "CHAR");
            FieldsAndTypes.put("banner", "CHAR");
            FieldsAndTypes.put("lyricWall", "CHAR");
            FieldsAndTypes.put("signature", "CHAR");
            FieldsAndTypes.put("photos", "CHAR");
            FieldsAndTypes.put("trans_name", "CHAR");
            FieldsAndTypes.put("trans_code", "CHAR");
            FieldsAndTypes.put("trans_audo", "INTEGER");
            FieldsAndTypes.put("is_contact", "INTEGER");
            FieldsAndTypes.put("block_state", "INTEGER");
            FieldsAndTypes.put("is_zippi", "INTEGER");
            FieldsAndTypes.put("update_time", "INTEGER");
            FieldsAndTypes.put("groupMaster", "INTEGER");
            FieldsAndTypes.put("bDissolved", "INTEGER");
            FieldsAndTypes.put("src_number", "CHAR");
            dbConfig.CreateTable(sTableName, FieldsAndTypes, "number", false);
        }
        else
        {
            if (!SystemDB.checkColumnExists(dbConfig.sql, sTableName, "src_number"))
            {
                SystemDB.AddColumn("src_number", "CHAR", sTableName, dbConfig.sql);
            }
            if (!SystemDB.checkColumnExists(dbConfig.sql, sTableName, "bDissolved"))
            {
                SystemDB.AddColumn("bDissolved", "INTEGER", sTableName, dbConfig.sql);
            }
        }
    }
    
    /**
     * Returns false only when constructing Config throws. The exception is printed and dbConfig
     * keeps its previous value.
     */
    private static boolean openDB()
    {
        boolean bRet = true;
        if (dbConfig == null || !dbConfig.isOpen())
        {
            try
            {
                String sPath = MeChatApp.mInstance.getApplicationContext().getFilesDir().toString();
                dbConfig = new Config(sPath, DB_userList, true, DB_VERSION);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                bRet = false;
            }
        }
        return bRet;
    }
    
    @SuppressWarnings("unused")
    private static void CloseDB()
    {
        if (dbConfig != null && dbConfig.isOpen())
        {
            dbConfig.close();
        }
    }
    
    /**
     * Appends to the caller's lists rather than replacing them; refreshMembers relies on this.
     * Empty tables and failed queries return early, which leaves the lists unchanged. Any
     * exception is printed and swallowed, so rows read before the failure stay in the lists. The
     * finally block closes the cursor on every path, early returns included.
     */
    private static void getMembersByDB(String sGroupId, ArrayList<String> lsMaster, ArrayList<FriendInfo> lsMembers)
    {
        if (lsMaster == null || lsMembers == null)
        {
            return;
        }
        String tName = getDBName(sGroupId);
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select * from ").append(tName).append(" order by ").append("letter");
        
        Cursor cur = null;
        ArrayList<FriendInfo> lsFriendList = MeChatApp.mInstance.getFriendList();
        try
        {           
            if (!openDB())
            {
                return;
            }
            cur = dbConfig.sql.ExecQuery(sBuilder.toString());
            if (cur == null)
            {
                return;
            }
            if (cur.getCount() < 1)
            {
                return;
            }

            cur.moveToFirst();
            // Column indexes are looked up once, before the loop, and reused for every row.
            int nNameIndex = cur.getColumnIndex("name");
            int nNickNameIndex = cur.getColumnIndex("nickName");
            int nContactIdIndex = cur.getColumnIndex("cotactId");
            int nPhotoIdIndex = cur.getColumnIndex("photoId");
            int nSortLettersIndex = cur.getColumnIndex("letter");
            int nPhoneNumberIndex = cur.getColumnIndex("number");
            int nIconIndex = cur.getColumnIndex("icon");
            int nBannerIndex = cur.getColumnIndex("banner");
            int nLyricWallIndex = cur.getColumnIndex("lyricWall");
            int nSignIndex = cur.getColumnIndex("signature");
            int nPhotosIndex = cur.getColumnIndex("photos");
            int nLangNameIndex = cur.getColumnIndex("trans_name");
            int nLangCodeIndex = cur.getColumnIndex("trans_code");
            int nTimeIndex = cur.getColumnIndex("update_time");
            int nMasterIndex = cur.getColumnIndex("groupMaster");
            
            FriendInfo friendInfo = null;
            do
            {
                boolean bNewFriend = false;
                ArrayList<FriendInfo> lsNotZippiList = MeChatApp.mInstance.getNotZippiList();
                             
                // If a friend with this number exists, its FriendInfo object is reused rather than
                // copied. As a result, the changes below (zippi flag, dissolved flag, row data)
                // also show up in the app's friend list.
                String sNumber = cur.getString(nPhoneNumberIndex);                
                // 已在朋友列表中的直接复用
                if (lsFriendList != null)
                {
                    for (FriendInfo otherFriend : lsFriendList)
                    {
                        if (otherFriend.getPhoneNumber().equals(sNumber))
                        {
                            friendInfo = otherFriend;
                            // A reused friend not yet marked as a zippi user is moved from the
                            // not-zippi list into the zippi list.
                            if (!otherFriend.isZippiUser())
                            {
                                if (lsNotZippiList != null)
                                {
                                    lsNotZippiList.remove(otherFriend);
                                }
                                MeChatApp.mInstance.addToZippiList(friendInfo);
                            }
                            break;
                        }
                    }
                }
                if (friendInfo == null)
                {
                    bNewFriend = true;
                    friendInfo = new FriendInfo();
                }
                
                int nMaster = 0;
                // The groupMaster value is read only when the index is greater than 0. Otherwise
                // nMaster stays 0 and the row is not treated as a master.
                if (nMasterIndex > 0)
                {
                    nMaster = cur.getInt(nMasterIndex);
                }
                if (nMaster != 0)
                {                   
                    lsMaster.add(sNumber);                    
                }
                
                // Row data overwrites the object only if the object is new or the row's
                // update_time is later. For example, a friend with update time 200 and a row with
                // 150 keeps the friend's fields.
                if (bNewFriend || cur.getLong(nTimeIndex) > friendInfo.getUpdateTime())
                {
                    friendInfo.setName(cur.getString(nNameIndex));
                    friendInfo.setNickName(cur.getString(nNickNameIndex));
                    friendInfo.setID(cur.getLong(nContactIdIndex));
                    friendInfo.setPhotoID(cur.getLong(nPhotoIdIndex));
                    friendInfo.setSortLetters(cur.getString(nSortLettersIndex));
                    friendInfo.setPhoneNumber(cur.getString(nPhoneNumberIndex));             
                    
                    friendInfo.setIcon(cur.getString(nIconIndex));
                    friendInfo.setBanner(cur.getString(nBannerIndex));
                    friendInfo.setLyricWall(cur.getString(nLyricWallIndex));
                    friendInfo.setSignature(cur.getString(nSignIndex));
                    friendInfo.setPhotos(cur.getString(nPhotosIndex));
                    friendInfo.setLangName(cur.getString(nLangNameIndex));
                    friendInfo.setLangCode(cur.getString(nLangCodeIndex));
                    friendInfo.setUpdateTime(cur.getLong(nTimeIndex));
                }
                friendInfo.setDisolved(false);
                
                friendInfo.setZippiUser(true);
                lsMembers.add(friendInfo);
                // Reset so that the next row starts from null. Without this, a row with no
                // matching friend would reuse and overwrite the previous row's object.
                friendInfo = null;
            }
            while (cur.moveToNext());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }
    }
    
    /**
     * Writes every stored field of the member as a single map through Config.replaceMaps. Booleans
     * are stored as 0/1 integers. src_number is not written here.
     */
    private static void replaceRecordByDB(String sGroupId, FriendInfo friendInfo, boolean bMaster)
    {
        if (friendInfo == null)
        {
            return;
        }
        if (!openDB())
        {
            return;
        }
        String sTName = getDBName(sGroupId);
        ArrayList<HashMap<String, Object>> builder = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> stInfo = new HashMap<String, Object>();
        stInfo.put("name", friendInfo.getName());
        stInfo.put("nickName", friendInfo.getNickName());
        stInfo.put("cotactId", friendInfo.getID());
        stInfo.put("photoId", friendInfo.getPhotoID());
        stInfo.put("letter", friendInfo.getSortLetters());
        stInfo.put("number", friendInfo.getPhoneNumber());
        stInfo.put("icon", friendInfo.getIcon());
        stInfo.put("banner", friendInfo.getBanner());
        stInfo.put("lyricWall", friendInfo.getLyricWall());
        stInfo.put("signature", friendInfo.getSignature());
        stInfo.put("photos", friendInfo.getPhotos());
        stInfo.put("trans_name", friendInfo.getLangName());
        stInfo.put("trans_code", friendInfo.getLangCode());
        stInfo.put("update_time", friendInfo.getUpdateTime());
        
        if (bMaster)
        {
            stInfo.put("groupMaster", 1);
        }
        else
        {
            stInfo.put("groupMaster", 0);
        }
        int nAudio = 0;
        if (friendInfo.isAuto())
        {
            nAudio = 1;
        }
        stInfo.put("trans_audo", nAudio);
        int nContact = 0;
        if (friendInfo.isContact())
        {
            nContact = 1;
        }
        stInfo.put("is_contact", nContact);
        int nBlock = 0;
        if (friendInfo.isBlocked())
        {
            nBlock = 1;
        }
        stInfo.put("block_state", nBlock);
        int nZippi = 0;
        if (friendInfo.isZippiUser())
        {
            nZippi = 1;
        }
        stInfo.put("is_zippi", nZippi);
        // The nZippi variable is reused to hold the dissolved flag for the bDissolved column.
        nZippi = 0;
        if (friendInfo.isDisolved())
        {
            nZippi = 1;
        }
        stInfo.put("bDissolved", nZippi);
        builder.add(stInfo);
        dbConfig.replaceMaps(sTName, builder);
    }
    
    /**
     * Does nothing without an open database or a non-empty number. The number is quoted with
     * DatabaseUtils.sqlEscapeString before it is placed into the delete statement.
     */
    private static void removeByDB(String sGroupId, FriendInfo friendInfo)
    {
        if (!openDB())
        {
            return;
        }
        if (friendInfo == null || TextUtils.isEmpty(friendInfo.getPhoneNumber()))
        {
            return;
        }
        String sTName = getDBName(sGroupId);
        try
        {
            StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
            sBuilder.append("delete from ").append(sTName).append(" where number = ").append(DatabaseUtils.sqlEscapeString(friendInfo.getPhoneNumber()));
            dbConfig.sql.ExecNonQuery(sBuilder.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes every row of the group's table but does not drop the table. Errors are printed and
     * ignored, and the in-memory caches are not touched here.
     */
    public static void deleteAllByDB(String sGroupId)
    {
        if (!openDB())
        {
            return;
        }
        String sTName = getDBName(sGroupId);
        try
        {
            StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
            sBuilder.append("delete from ").append(sTName);
            dbConfig.sql.ExecNonQuery(sBuilder.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
