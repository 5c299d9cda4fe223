/*
 * Holds one contact, group or system entry's profile data and builds local file paths for its icon
 * and banner. getFriendIconDir builds a per-user directory under external storage and caches it in
 * the static sIconDir. The getFriendIcon overloads then join that directory with the file name
 * taken from the icon or banner URL, and the oval variants add ICON_OVAL to the result.
 * setPhoneNumber also sets the chat type, and isGroup, isFriend and isSystem read it back. A
 * process-wide default translation language is worked out from the device locale and cached in
 * langDefaultInfo.
 */
package com.ixvidex.friend;

import android.os.Environment;

import com.ixvidex.group.MemberDB;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.translator.TransAdpter;
import com.ixvidex.user.User;

import java.io.File;
import java.util.ArrayList;

public class FriendInfo {

	/**
	 * Set to FriendType_FRIEND by the constructor and changed later only by setPhoneNumber or
	 * setChatType.
	 */
	private FriendType chatType;
	public enum FriendType {
		FriendType_UNKNOW,

		FriendType_FRIEND,

		FriendType_STAR,

		FriendType_GROUP,

		FriendType_GROUP_MEMBER,

		FriendType_SYSTEM,
	}

	public static final String SYSTEM_PHOTO_HEAD = "system_phone_";

	public int iOwnId;
	public int iChannelId;

	public MemberDB memberDB = null;
	private boolean bDissolved = false;
	private long lLastonlineTime = 0;
	private boolean bOnline = false;

	/**
	 * Holds nested FriendInfo members and is null until assigned from outside.
	 */
	public ArrayList<FriendInfo> lsBrMember = null;

	public int iCategroy = 0;

	public int iGroupChannelId = 0;

	public int iDBType = -1;

	private int iCustomerID = -1;
	private String sName = "";

	public FriendExtensionInfo friendExtensionInfo;

	private String sNickName = "";
	private String sLetters = "";
	private long iID = -1;
	private long iPhotoId = -1;
	private String sPhoneNumber = "";
	private String sSrcNumber = "";
	private String sIcon = "";
	private String sBanner = "";
	private String sLyricWall = "";
	private String sSignature = "";
	private String sPhotos = "";

	/**
	 * Builds the path "<external storage>/imes/Users/<current user number>/.icon" and creates the
	 * directories if they are missing. It returns null, and leaves sIconDir unchanged, when there
	 * is no current user. The path is stored in sIconDir so that getFriendIcon only rebuilds it
	 * while the cache is null.
	 */
	public static String getFriendIconDir() {
		User stUser = MeChatApp.mInstance.getUser_2();
		if (stUser == null)
			return null;

		StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
		sbTmp.append(Environment.getExternalStorageDirectory().toString())
				.append("/")
				.append("imes")
				.append("/")
				.append("Users")
				.append("/")
				.append(stUser.sNumber).append("/").append(ICON_DIR);
		File file = new File(sbTmp.toString());
		if (!file.exists()) {
			file.mkdirs();
		}

		// Caches the directory for later getFriendIcon calls, so a change of user needs another
		// call here to refresh it.
		sIconDir = sbTmp.toString();

		return sIconDir;
	}

	private static final String ICON_DIR = ".icon";
	private static String sIconDir;
	public static final String ICON_OVAL = ".oval";
	public static final String ICON_EXT = "";
	public static final String BANNBER_EXT = "";

	/**
	 * Returns null for a null or empty name. Otherwise it returns sIconDir + "/" + name, filling
	 * the cache first if it is still empty. For example, the name "a1.jpg" becomes
	 * "<iconDir>/a1.jpg".
	 */
	public static String getFriendIcon(String sName_) {
		String sPath = null;
		if ((sName_ != null) && (sName_.length() >= 1)) {

			if (sIconDir == null) {
				getFriendIconDir();
			}
			StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
			sbTmp.append(sIconDir).append("/").append(sName_);
			sPath = sbTmp.toString();
		}

		return sPath;
	}

	public static String getFriendIcon(FriendInfo friendInfo) {
		return getFriendIcon(friendInfo.getIconOnlyName());
	}

	/**
	 * Adds ICON_OVAL to the plain icon path, so "<iconDir>/a1.jpg" becomes
	 * "<iconDir>/a1.jpg.oval". A null or empty path is returned as it is.
	 */
	public static String getFriendIconOval(FriendInfo friendInfo) {
		String sOvalIcon = getFriendIcon(friendInfo);

		if ((sOvalIcon != null) && (sOvalIcon.length() > 0)) {
			sOvalIcon += ICON_OVAL;
		}

		return sOvalIcon;
	}

	public static String getFriendBannerOval(FriendInfo friendInfo) {
		String sOvalIcon = getFriendBanner(friendInfo);

		if ((sOvalIcon != null) && (sOvalIcon.length() > 0)) {
			sOvalIcon += ICON_OVAL;
		}

		return sOvalIcon;
	}

	/**
	 * Banners are stored in the same icon directory, under the file name taken from the banner
	 * URL.
	 */
	public static String getFriendBanner(FriendInfo friendInfo) {
		return getFriendIcon(friendInfo.getBannerOnlyName());
	}

	/**
	 * Falls back in a fixed order. First it uses the stored name. If the phone number equals the
	 * logged-in user's number, it uses the user's name. Next comes the nickname, and last the
	 * "+"-prefixed source number. For example, with an empty name and nickname and the phone
	 * number "6512345678", the result is "+6512345678".
	 */
	public String getName() {
		if ((sName == null) || (sName.length() < 1)) {
			User stUser = MeChatApp.mInstance.getUser_2();
			if ((stUser != null) && (stUser.sNumber != null)
					&& (sPhoneNumber != null)
					&& (stUser.sNumber.equals(sPhoneNumber))) {
				return stUser.getName();
			} else {
				return (sNickName != null && sNickName.length() > 0 ? sNickName
						: getSrcNumber());
			}
		} else {
			return sName;
		}
	}

	/**
	 * Unlike getName, this returns the raw stored name with no fallback, so it may be null or
	 * empty.
	 */
	public String getContactName() {
		return sName;
	}

	/**
	 * Also updates the sort letters from the app's sort-string helper. The old letters are kept
	 * when that helper returns null.
	 */
	public void setNameEx(String sName_) {
		String sLetters_ = MeChatApp.mInstance.getsortString(sName_);
		if (sLetters_ != null) {
			setSortLetters(sLetters_);
		}
		sName = sName_;
	}

	public void setName(String sName_) {
		sName = sName_;
	}

	public boolean isNameEmpty() {
		return (sName == null || sName.length() == 0);
	}

	public String getNickName() {
		return sNickName;
	}

	public void setNickName(String sName_) {
		sNickName = sName_;
	}

	public String getPhoneNumber() {
		return sPhoneNumber;
	}

	/**
	 * The checks run in order, so a number that both checks accept ends up as FriendType_SYSTEM. A
	 * number that neither check accepts keeps its current type and is never reset to
	 * FriendType_FRIEND.
	 */
	public void setPhoneNumber(String sNumber_) {

		if (MeChatApp.mInstance.isGroupNumber(sNumber_)) {
			setChatType(FriendType.FriendType_GROUP);
		}
		if (MeChatApp.mInstance.isSystemNumber(sNumber_)) {
			// 系统号码
			setChatType(FriendType.FriendType_SYSTEM);
		}
		sPhoneNumber = sNumber_;
	}

	public long getPhotoID() {
		return iPhotoId;
	}

	public void setPhotoID(long iId_) {
		iPhotoId = iId_;
	}

	public long getID() {
		return iID;
	}

	public void setID(long iId_) {
		iID = iId_;
	}

	public String getSortLetters() {
		return sLetters;
	}

	public void setSortLetters(String sortLetters) {
		sLetters = sortLetters;

	}

	private boolean bBlocked = false;

	public boolean isBlocked() {
		return bBlocked;
	}

	public void setBlocked(boolean bBlocked) {
		this.bBlocked = bBlocked;
	}

	/**
	 * Takes the file name from the icon URL through Common.getNameFromeUrl and prefixes it with
	 * ICON_EXT. A null name stays null, and getFriendIcon then returns null.
	 */
	public String getIconOnlyName() {
		String Name = Common.getNameFromeUrl(sIcon);
		if (Name != null) {
			Name = ICON_EXT + Name;
		}
		return Name;
	}

	public String getIconFullName(String sName_) {
		if (sName_ != null) {
			sName_ = ICON_EXT + sName_;
		}
		return sName_;
	}

	public String getIcon() {
		return sIcon;
	}

	public void setIcon(String sIcon_) {
		if (sPhoneNumber.startsWith("grp_")) {
			Common.LogEx(sPhoneNumber);
		}

		sIcon = sIcon_;
	}

	private boolean bContact = false;

	public boolean isContact() {
		return bContact;
	}

	public void setContact(boolean bContact_) {
		bContact = bContact_;
	}

	/** 语言类型 */
	private String sLangName = "";
	private String sLangCode = "";
	private String sUrl;
	public final static String DEFAULT_LANGUAGE_NAME = "English";
	public final static String DEFAULT_LANGUAGE_CODE = "en";
	public static TransAdpter.LangInfo langDefaultInfo;

	public String getLangName() {
		return sLangName;
	}

	public void setLangName(String sName) {
		sLangName = sName;
	}

	public String getLangCode() {
		return sLangCode;
	}

	public void setLangCode(String sLangCode) {
		this.sLangCode = sLangCode;
	}

	/** 封面 */

	public String getBannerOnlyName() {
		// Same approach as getIconOnlyName, but it uses the banner URL and the BANNBER_EXT prefix.
		String sFileName = Common.getNameFromeUrl(sBanner);
		if (sFileName != null) {
			sFileName = BANNBER_EXT + sFileName;
		}
		return sFileName;
	}

	public String getBanner() {
		return sBanner;
	}

	public void setBanner(String sBanner) {
		this.sBanner = sBanner;
	}

	public String getLyricWall() {
		return sLyricWall;
	}

	public void setLyricWall(String sLyricWall) {
		this.sLyricWall = sLyricWall;
	}

	public String getSignature() {
		return sSignature;
	}

	public void setSignature(String sSignature) {
		this.sSignature = sSignature;
	}

	/**
	 * 欢迎信息
	 * **/
	private String sWelcome;

	public void setsWelcome(String sWelcome) {
		this.sWelcome = sWelcome;
	}

	public String getsWelcome() {
		return sWelcome;
	}

	public void setsUrl(String sUrl) {
		this.sUrl = sUrl;
	}

	public String getsUrl() {
		return sUrl;
	}

	public String getPhotos() {
		return sPhotos;
	}

	public void setPhotos(String sPhotos) {
		this.sPhotos = sPhotos;
	}

	/**
	 * 自动翻译
	 * **/
	private boolean bTransAuto = false;

	public boolean isAuto() {
		return bTransAuto;
	}

	public void setAuto(boolean bAuto) {
		bTransAuto = bAuto;
	}

	/**
	 * 判断用户是否的imes用户
	 * **/
	private boolean bZippiUser = false;

	public boolean isZippiUser() {
		return bZippiUser;
	}

	public void setZippiUser(boolean bZippiUser) {
		this.bZippiUser = bZippiUser;
	}

	/**
	 * 获取用户的信息最后更新时间
	 * **/
	private long iUpdateTime = 0;

	/**
	 * Every new instance starts as an unselected FriendType_FRIEND with no pending icon update and
	 * no extension info.
	 */
	public FriendInfo() {
		setChatType(FriendType.FriendType_FRIEND);
		bSelected = false;
		bIconUpdate = false;
		lLastonlineTime = 0;
		friendExtensionInfo = null;

	}

	public long getUpdateTime() {
		return iUpdateTime;
	}

	public void setUpdateTime(long iTime) {
		iUpdateTime = iTime;
	}

	/**
	 * When no source number is stored, it is derived from the phone number by adding a leading "+"
	 * if one is missing, and then cached in sSrcNumber. For example, "6512345678" gives
	 * "+6512345678". Later calls return the cached value even if the phone number changes.
	 */
	public String getSrcNumber() {
		String sSrcNumber_ = "";
		if (sSrcNumber == null || sSrcNumber.length() < 1) {
			if (!sPhoneNumber.startsWith("+"))
				sSrcNumber_ = "+" + sPhoneNumber;
			else
				sSrcNumber_ = sPhoneNumber;
			sSrcNumber = sSrcNumber_;
			sSrcNumber_ = sSrcNumber;
		} else {
			sSrcNumber_ = sSrcNumber;
		}
		return sSrcNumber_;
	}

	public void setSrcNumber(String sSrcNumber) {
		this.sSrcNumber = sSrcNumber;
	}

	/**
	 * Only values from the server are normalised. An all-digit number with no "+" gets one added,
	 * so "6512345678" becomes "+6512345678", while text such as "grp_x" is stored as it is.
	 */
	public void setSrcNumber(String sSrcNumber, boolean bFromServer) {
		if (bFromServer) {
			if (!sSrcNumber.startsWith("+") && Common.isAllNumber(sSrcNumber)) {
				this.sSrcNumber = "+" + sSrcNumber;
			} else {
				this.sSrcNumber = sSrcNumber;
			}
		} else {
			this.sSrcNumber = sSrcNumber;
		}

	}

	/**
	 * 判断联系人是否被选中
	 * **/
	private boolean bSelected;

	public boolean isSelected() {
		return bSelected;
	}

	public void setSelected(boolean bSelected) {
		this.bSelected = bSelected;
	}

	public FriendType getChatType() {
		return chatType;
	}


	public void setChatType(FriendType type) {
		this.chatType = type;
	}

	/**
	 * 记录最后一次在线时间
	 * **/

	public long getLastOnlineTime() {
		return lLastonlineTime;
	}

	public void setLastOnlineTime(long lLastonlineTime) {
		this.lLastonlineTime = lLastonlineTime;
	}

	public boolean isOnline() {
		return bOnline;
	}

	public void setOnlineState(boolean bOnline) {
		this.bOnline = bOnline;
	}

	public boolean isGroup() {
		return chatType == FriendType.FriendType_GROUP;
	}

	/**
	 * System entries also count as friends here, but groups and group members do not.
	 */
	public boolean isFriend() {
		return chatType == FriendType.FriendType_FRIEND
				|| chatType == FriendType.FriendType_SYSTEM;
	}

	public boolean isSystem() {
		return chatType == FriendType.FriendType_SYSTEM;
	}

	/**
	 * 判断联系人的头像是否需要更新
	 * **/
	private boolean bIconUpdate;

	public boolean isIconUpdate() {
		return bIconUpdate;
	}

	public void setIconUpdate(boolean bUpdate) {
		bIconUpdate = bUpdate;
	}

	public int getCustomerID() {
		return iCustomerID;
	}

	public void setCustomerID(int iCustomerID) {
		this.iCustomerID = iCustomerID;
	}

	/**
	 * Creates the member database only once, keyed by the current phone number, so the phone
	 * number must be set before this is called.
	 */
	public void initGroupDb() {

		if (null == memberDB) {
			memberDB = new MemberDB(getPhoneNumber());
		}
	}

	public boolean isDisolved() {
		return bDissolved;
	}

	public void setDisolved(boolean bUpdate) {
		bDissolved = bUpdate;
	}

	/**
	 * 获得系统语种
	 **/
	public static TransAdpter.LangInfo synSysLang() {

		TransAdpter.LangInfo langInfo = new TransAdpter.LangInfo();
		String sSysLan = MeChatApp.mInstance.getResources().getConfiguration().locale
				.getLanguage();
		String sSysCode = MeChatApp.mInstance.getResources().getConfiguration().locale
				.getCountry();
		sSysLan = sSysLan + "_" + sSysCode;
		if (sSysLan.equalsIgnoreCase("en-rSG")) {
			langInfo.sName = FriendInfo.DEFAULT_LANGUAGE_NAME;
			langInfo.sCode = FriendInfo.DEFAULT_LANGUAGE_CODE;
		} else if (sSysLan.equalsIgnoreCase("th_TH")) {
			langInfo.sName = "Thai";
			langInfo.sCode = "th";
		} else if (sSysLan.equalsIgnoreCase("vi_VN")) {
			langInfo.sName = "Vietnamese";
			langInfo.sCode = "vi";
		} else if (sSysLan.equalsIgnoreCase("ms_MY")) {
			langInfo.sName = "Malaysia";
			langInfo.sCode = "ms";
		} else if (sSysLan.equalsIgnoreCase("tl_PH")) {
			langInfo.sName = "Filipino";
			langInfo.sCode = "tl";
		} else if (sSysLan.equalsIgnoreCase("zh_CN")) {
			langInfo.sName = "Chinese Simplified";
			langInfo.sCode = "zh-CN";
		} else if (sSysLan.equalsIgnoreCase("zh_TW")) {
			langInfo.sName = "Chinese Traditional";
			langInfo.sCode = "zh-TW";
		} else if (sSysLan.equalsIgnoreCase("in_id")) {
			langInfo.sName = "Bahasa Indonesia";
			langInfo.sCode = "id";
		} else {
			langInfo.sName = FriendInfo.DEFAULT_LANGUAGE_NAME;
			langInfo.sCode = FriendInfo.DEFAULT_LANGUAGE_CODE;
		}

		return langInfo;
	}

	/**
	 * Replaces the cached default language, for example after the device locale changes.
	 */
	public static void updateLangInfo() {
		langDefaultInfo = synSysLang();
	}

	/**
	 * Works out the default language lazily on the first call and then returns the cached value.
	 */
	public static TransAdpter.LangInfo getLangInfo() {
		if (null == langDefaultInfo) {
			langDefaultInfo = synSysLang();
		}
		return langDefaultInfo;
	}
}
