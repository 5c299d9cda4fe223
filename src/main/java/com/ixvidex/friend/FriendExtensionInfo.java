/*
 * Holds a friend's extra profile fields and a list of profile photos, plus static helpers that
 * turn stored values into display data. Birthday values go through the app's DateTime to get a
 * formatted date, or a month and day mapped to a zodiac name, string resource or icon.
 * Relationship codes become localized strings, and getPhotosDir gives a per-friend photo folder
 * under the friend icon directory, creating it if needed.
 */
package com.ixvidex.friend;

import android.content.Context;

import com.ixvidex.mechat.DateTime;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

public class FriendExtensionInfo {
    public static final int SEX_UNKNOW = 0; //未知
    public static final int SEX_FEMALE = 1;
    public static final int SEX_MALE = 2;
    
    public static final int RELATIONSHIP_UNKNOW = 0; //未知
    public static final int RELATIONSHIP_SINGLE = 1;
    public static final int RELATIONSHIP_IN_RELATIONSHIP = 2;
    public static final int RELATIONSHIP_MARRIED = 3;
    public static final int RELATIONSHIP_WIDOW = 4;
    public static final int RELATIONSHIP_COMPLICATED = 5;
    public static final int RELATIONSHIP_OTHERS = 6;
    private int iSex = SEX_UNKNOW;
    private int iAge = 0;
    /**
     * 0 means no birthday; setBirthday(String) stores 0 for empty input and on parse failure.
     */
    private long iBirthday = 0;
    private int iRelationShip = RELATIONSHIP_UNKNOW;
    private String sHobbies = "";
    private String sCountry = "";
    private String sCity = "";
    private int iHide;
    private String sAbout;
    private String sCountrycode;
    /**
     * Stays null until addToPhotoList or setPhotoList, so getPhotoList can return null.
     */
    private ArrayList<PhotoInfo> lsPhotos;
    
    /**
     * One profile photo; the upload fields track a pending add or delete while the profile is
     * being edited.
     */
    public static class PhotoInfo {
        public int iId;
        public int iPhotoId; //头像ID，默认照片为-1
        public String sUrl;
        public int iEditType = -1; //当做编辑上传用, 0：add 1:del -1:不需要编辑，默认
        public int iPercent = 0; //当做编辑上传用, 上传百分比, 0-100
        public String sUploadPath; //当做编辑上传用，上传本地路径
        public boolean bFinish = true; //当做编辑中上传, 是否已完成(默认为完成)
        
    }
    /**
     * Marks the placeholder entry built by getDefaultPhoto.
     */
    public static final int DEFAULT_PHOTO_ID = -1;
    /**
     * 星座日期数据.
     *  0 -- Jan   1月/摩羯座Capricorn
     *  1 -- Feb   2月/水瓶座Aquarius
     *  2 -- Mar   3月/双鱼座Pisces
     *  3 -- Apr   4月/白羊座Aries
     *  4 -- May   5月/金牛座Taurus
     *  5 -- Jun   6月/双子座Gemini
     *  6 -- Jul   7月/巨蟹座Cancer
     *  7 -- Aug   8月/狮子座Leo
     *  8 -- Sept  9月/处女座virgo
     *  9 -- Oct   10月/天秤座Libra
     * 10 -- Nov   11月/天蝎座Scorpio
     * 11 -- Dec   12月/射手座Sagittarius
     * */
    private static final int[] dayArr = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
    
    /**
     * Has 13 entries so that index month (1..12) is valid: a day on or after dayArr[month-1] moves
     * to the next sign, and December's last entry wraps back to Capricorn.
     */
    private static final int[] horoscopeArr = { 
                                        R.string.STR_CAPRICORN, // 摩羯座 ♑
                                        R.string.STR_AQUARIUS, // 水瓶座 ♒
                                        R.string.STR_PISCES, // 双鱼座 ♓
                                        R.string.STR_ARIES, // 白羊座 ♈
                                        R.string.STR_TAURUS, // 金牛座 ♉
                                        R.string.STR_GEMINI, // 双子座 ♊
                                        R.string.STR_CANCER, // 巨蟹座 ♋
                                        R.string.STR_LEO, // 狮子座 ♌
                                        R.string.STR_VIRGO, // 处女座♍
                                        R.string.STR_LIBRA, // 天秤座♎
                                        R.string.STR_SCORPIO, // 天蝎座♏
                                        R.string.STR_SAGITTARIUS, // 射手座♐
                                        R.string.STR_CAPRICORN};// 摩羯座
    
    public int getSex() {
        return iSex;
    }

    public void setSex(int iSex) {
        this.iSex = iSex;
    }

    public int getAge() {
        return iAge;
    }

    public void setAge(int iAge) {
        this.iAge = iAge;
    }

    public long getBirthday() {
        return iBirthday;
    }
    
    public static String getBirthdayString(long iBirthDay) {
        DateTime dateTime = MeChatApp.mInstance.getDateTime();
        return dateTime.DateSimple(iBirthDay);
    }
    
    /**
     * Takes month and day from the shared DateTime and applies the 1-based month rule of
     * getHoroscope(int, int).
     */
    public static String getHoroscope(long iBir) {
        DateTime dateTime = MeChatApp.mInstance.getDateTime();
        int iMonth = dateTime.GetMonth(iBir);
        int iDay = dateTime.GetDayOfMonth(iBir);
        return getHoroscope(iMonth, iDay);
        
    }
    
  //得到星座
    public static String getHoroscope(int month, int day) {
        // month must be 1..12; for example Jan 19 gives 19 < 20, so index 0 (Capricorn), Jan 20
        // gives index 1 (Aquarius), and Dec 25 gives 25 >= 22, so index 12 (Capricorn again).
        int icon = 0;
        if (day < dayArr[month - 1]) {
            icon = horoscopeArr[month - 1];
        } else {
            icon = horoscopeArr[month];
            
        }
        return MeChatApp.mInstance.getText(icon).toString();
    }
    
    public static int getHoroscopeRes(long iBir) {
        DateTime dateTime = MeChatApp.mInstance.getDateTime();
        int iMonth = dateTime.GetMonth(iBir);
        int iDay = dateTime.GetDayOfMonth(iBir);
        return getHoroscopeRes(iMonth, iDay);
        
    }
    
    /**
     * Same rule as getHoroscope(int, int), but returns the string resource id so callers can map
     * it further.
     */
    public static int getHoroscopeRes(int month, int day) {
        int icon = 0;
        if (day < dayArr[month - 1]) {
            icon = horoscopeArr[month - 1];
        } else {
            icon = horoscopeArr[month];
            
        }
        return icon;
    }
    
    
    /**
     * Every entry of horoscopeArr has a case, so the Aquarius default only applies to an id
     * outside that table.
     */
    public static int getHoroscopeIconRes(long iBir) {
        int iResId = getHoroscopeRes(iBir);
        int iHoroId = R.drawable.icon_aquarius;
        switch (iResId) {
            case R.string.STR_AQUARIUS:
                iHoroId = R.drawable.icon_aquarius;
                break;
            case R.string.STR_ARIES:
                iHoroId = R.drawable.icon_aries;
                break;
            case R.string.STR_CANCER:
                iHoroId = R.drawable.icon_cancer;
                break;
            case R.string.STR_CAPRICORN:
                iHoroId = R.drawable.icon_capricorn;
                break;
            case R.string.STR_GEMINI:
                iHoroId = R.drawable.icon_gemini;
                break;
            case R.string.STR_LEO:
                iHoroId = R.drawable.icon_leo;
                break;
            case R.string.STR_LIBRA:
                iHoroId = R.drawable.icon_libra;
                break;
            case R.string.STR_PISCES:
                iHoroId = R.drawable.icon_pisces;
                break;
            case R.string.STR_SAGITTARIUS:
                iHoroId = R.drawable.icon_sagittarius;
                break;
            case R.string.STR_SCORPIO:
                iHoroId = R.drawable.icon_scorpion;
                break;
            case R.string.STR_TAURUS:
                iHoroId = R.drawable.icon_taurus;
                break;
            case R.string.STR_VIRGO:
                iHoroId = R.drawable.icon_virgo;
                break;
            default:
        
        }
        return iHoroId;
    }
    
    public void setBirthday(long iBirthday) {
        this.iBirthday = iBirthday;
    }

    /**
     * Null or empty text and text DateTime can't parse all store 0, the no-birthday value.
     */
    public void setBirthday(String sBirthday) {
        try {
            if (sBirthday == null || sBirthday.length() < 1) {
                iBirthday = 0;
            }else {
                DateTime dateTime = MeChatApp.mInstance.getDateTime();
                iBirthday = dateTime.DateParseSimple(sBirthday); 
            }
            
        } catch (ParseException e) {
            e.printStackTrace();
            iBirthday = 0;
        }
        
    }
    
    public int getRelationShip() {
        return iRelationShip;
    }
    
    /**
     * Returns null for RELATIONSHIP_UNKNOW and any code outside 1..6, so callers must handle null.
     */
    public static String getRelationShipString(int iRelationship, Context context) {
        int iResId = 0;
        switch (iRelationship) {
            case RELATIONSHIP_SINGLE:
                iResId = R.string.STR_SINGLE;
                break;
            case RELATIONSHIP_IN_RELATIONSHIP:
                iResId = R.string.STR_IN_RELATIONSHIP;
                break;
            case RELATIONSHIP_MARRIED:
                iResId = R.string.STR_MARRIED;
                break;
            case RELATIONSHIP_WIDOW:
                iResId = R.string.STR_WIDOW;
                break;
            case RELATIONSHIP_COMPLICATED:
                iResId = R.string.STR_COMPLICATED;
                break;
            case RELATIONSHIP_OTHERS:
                iResId = R.string.STR_OTHERS;
                break;
            default:
                return null;
        }
        return context.getString(iResId);
    }

    public void setRelationShip(int iRelationShip) {
        this.iRelationShip = iRelationShip;
    }

    public String getHobbies() {
        return sHobbies;
    }

    public void setHobbies(String sHobbies) {
        this.sHobbies = sHobbies;
    }

    public String getCountry() {
        return sCountry;
    }

    public void setCountry(String sCountry) {
        this.sCountry = sCountry;
    }
    
    public String getCity() {
        return sCity;
    }

    public void setCity(String sCity) {
        this.sCity = sCity;
    }

    public boolean isHide() {
        // Any non-zero stored value counts as hidden.
        return iHide != 0;
    }

    public void setHide(int iHide) {
        this.iHide = iHide;
    }
    
    public String getAbout() {
        return sAbout;
    }

    public void setAbout(String sAbout) {
        this.sAbout = sAbout;
    }
    
    public String getCountryCode() {
        return sCountrycode;
    }

    public void setCountryCode(String sCountrycode) {
        this.sCountrycode = sCountrycode;
    }
    
    public void addToPhotoList(PhotoInfo photoInfo) {
        // Created on first add, so a profile with no photos keeps a null list.
        if (lsPhotos == null) {
            lsPhotos = new ArrayList<PhotoInfo>();
        }
        lsPhotos.add(photoInfo);
    }
    
    public void clearPhotoList() {
        if (lsPhotos != null) {
            lsPhotos.clear();
        }
    }
    
    public void setPhotoList(ArrayList<PhotoInfo> lsPhotoInfos) {
        // Stores the given list itself, so later changes through either reference are seen by
        // both.
        lsPhotos = lsPhotoInfos;
    }
    
    public ArrayList<PhotoInfo> getPhotoList() {
        return lsPhotos;
    }
    
    /**
     * Builds a placeholder entry with DEFAULT_PHOTO_ID and an empty URL for the given id.
     */
    public static PhotoInfo getDefaultPhoto(int iId) {
        PhotoInfo photoInfo = new PhotoInfo();
        photoInfo.iId = iId;
        photoInfo.iPhotoId = DEFAULT_PHOTO_ID;
        photoInfo.sUrl = "";
        return photoInfo;
    }
    
    /**
     * One folder per friend, named by phone number, created with parent folders if it does not
     * exist yet.
     */
    public static String getPhotosDir(FriendInfo friendInfo) {
        String sPath = FriendInfo.getFriendIconDir();
        File file = new File(sPath, friendInfo.getPhoneNumber());
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.toString();
    }
}
