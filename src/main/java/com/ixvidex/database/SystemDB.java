/*
 * Keeps the app's local SQLite data in two databases, each wrapped in a Config. userConfig is
 * opened by the constructor and holds the account, settings, update info, stickers, server
 * addresses and channel categories. dataConfig is opened by OpenConfig in a folder named after the
 * user's number and holds friends, recent chats, pending sends, received files, request logs,
 * channels and broadcasts. Each open path creates missing tables and, when Config reports a
 * version change, adds the columns older schemas lack. Many dataConfig methods check isOpen() and
 * do nothing or return null until OpenConfig runs. Friend, extension and photo methods take a
 * FRIEND_TYPE_* code that chooses both the table and the database.
 */
package com.ixvidex.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.ixvidex.BrocastList.BroadcastListAdpter;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.channel.CreateChannelActivity;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.ChatSocketMsgInfo;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.mechat.MechatService;
import com.ixvidex.mechat.MyRequestLogAdpter;
import com.ixvidex.network.CheckApk;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.stickers.StickerTypeInfo;
import com.ixvidex.talk1.R;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.RevFileInfo;
import com.ixvidex.user.User;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SystemDB {

	/**
	 * Name of the older account table. On open, OpenUserDB copies its active row into USER_TABLE
	 * and then drops it, so it exists only on databases that have not yet been opened by this
	 * class.
	 */
	public static final String USER_TABLE_123 = "user";
	
	/**
	 * File name of the per-user data database. OpenConfig places it inside a folder named after
	 * the signed-in number, so each account gets its own file under the app files directory.
	 */
	public static final String DBNAME="ZipChat.db";
	
	/**
	 * File name of the account database, kept directly in the app files directory and opened by
	 * the constructor through OpenUserDB.
	 */
	public static final String DBUSER = "DBUser.db";
	
	/**
	 * Current account table. SetUser keeps at most one row per number, and GetUser reads the first
	 * row whose state column is 1.
	 */
	public static final String USER_TABLE = "userN";
	
	public static final String USER_FILED_ID = "id";
	
	public static final String USER_FILED_NAME = "name";
	
	public static final String USER_FILED_NUMBER = "number";
	
	public static final String USER_FILED_PASSWORD = "password";
	
	public static final String USER_FILED_STATE = "state";
	
	public static final String USER_FILED_ICON = "icon";
	
	public static final String USER_FILED_CODE = "code";
	
	public static final String USER_FILED_SIGN = "sign";
	
	public static final String USER_FILED_BANNER = "banner";
	
	public static final String USER_FILED_TIME = "update_time";
	
	public static final String USER_FILED_TOKEN = "token";
	
	public static final String CONFIG_TABLE = "config";
	
	public static final String SERVER_TABLE = "server";
	
	public static final String APK_TABLE = "Apk";
	
	public static final String STICKER_TABLE = "sticker";
	
	public static final String CHANNEL_CATEGROY_TABLE = "categroy";
	
	public static final String MY_CHANNEL_TABLE = "mychannel";
	
	public static final String MY_FOLLOW_TABLE = "myFollow";
	
	/**
	 * Channel kind codes accepted by createChannelTable and getChannelTable. CHANNEL_MY_NONE maps
	 * to no table, so channel methods given it return early.
	 */
	public static final int CHANNEL_MY_NONE = 0;
	
	public static final int CHANNEL_MY_CHANNNEL = 1;
	
	public static final int CHANNEL_MY_FOLLOW = 2;
	
	/**
	 * Schema version passed to Config for the account database. When Config reports
	 * isNeedUpdate(), OpenUserDB and createFriendExTable add any columns the stored tables lack.
	 */
	public static final int DATA_USER_VERSION = 4;
	
	/**
	 * Schema version passed to Config for the per-user database. OpenConfig also compares
	 * getPreVersion() with 7 to decide whether the recent chat table needs its NameList column.
	 */
	public static final int DATA_CONFIG_VERSION = 10; 
	
	/**
	 * Table of received-file records, one row per RevFileInfo. updateRevTryTime and
	 * DeleteRevRecordBy find rows by the text id column.
	 */
	public static final String CHAT_RECORD_REV_TABLE = "ChatRecordRev";
	
	/**
	 * Log of friend requests. Rows get their id from the database, and insertRequestLog copies
	 * that id back into the log object.
	 */
	private static final String REQUEST_LOG_TABLE = "RequestLog";
	
	/**
	 * Broadcast list rows. Member rows in BROADCAST_MEMBER_TABLE point back to a list through
	 * br_id, and deleting a list here does not remove its members.
	 */
	private static final String BROADCAST_LIST_TABLE = "broadcast";
	
	private static final String BROADCAST_MEMBER_TABLE = "br_member";
	
	/**
	 * Table created by OpenConfig with its id column passed as the key argument. No other method
	 * in this class reads or writes it.
	 */
	public static final String GAMESTATION_TABLE = "Gamestation";
	
	public static final String GAMESATTION_ID = "id";
	
	public static final String GAMESTATION_PRODUCT_ID = "product_id";
	
	public static final String GAMESTATION_TITLE = "title";
	
	public static final String GAMESTATION_CONTENT = "content";
	
	public static final String GAMESTATION_DATE = "date";
	
	public static final String GAMESTATION_PROGRESS = "progress";
	
	public static final String GAMESTATION_PRICE = "price";
	
	public static final String GAMESTATION_SALE_PRICE = "saleprice";
	
	public static final String GAMESTATION_IMGNAME = "imgname";
	
	public static final String GAMESTATION_IMGPATH = "imgpath";
	
	public static final String GAMESTATION_IMGURL = "imgurl";
	
	public static final String GAMESTATION_PUBLISHER = "publisher";
	
	public static final String GAMESTATION_PRESSLIKE = "presslike";
	
	public static final String GAMESTATION_ISINBUYCAR = "isinbuycar";
	
	public static final String GAMESTATION_FILE = "file";
	
	public static final String GAMESTATION_FILENAME = "filename";
	
	public static final String GAMESTATION_ISREADED = "isread";
	
	public static final String GAMESTATION_PERIODICAL = "periodical";
	
	
	/**
	 * Columns of the broadcast list table. id is read back through last_insert_rowid() after
	 * insertBroadcast, and sId is the text key that getBroadcastBySId looks up.
	 */
	public static final String BROADCAST_ID = "id";
	
	public static final String BROADCAST_SID = "sId";
	
	public static final String BROADCAST_TITLE = "title";
	
	public static final String BROADCAST_DESCRIPTION = "description";
	
	public static final String BROADCAST_ICON = "icon";
	
	public static final String BROADCAST_LETTER = "letter";
	
	public static final String BROADCAST_BANNER = "banner";
	
	public static final String BROADCAST_CREATE_DATE = "create_date";
	
	/**
	 * Member columns. br_id links to the broadcast row, fr_id holds the friend's customer id, and
	 * fr_number holds the phone number used for matching when that id is -1.
	 */
	public static final String BROADCAST_MEMBER_BR_ID = "br_id";
	
	public static final String BROADCAST_MEMBER_FR_ID = "fr_id";
	
	public static final String BROADCAST_MEMBER_FR_NUMBER = "fr_number";
	
	/**
	 * Request log columns. The Date column orders getRequestLog newest first; cid holds the
	 * customer id.
	 */
	public static final String REQUEST_LOG_FILED_ID = "id";
	
	public static final String REQUEST_LOG_FILED_TYPE= "type";
	
	public static final String REQUEST_LOG_FILED_CONTENT= "content";
	
	public static final String REQUEST_LOG_FILED_DATE= "Date";
	
	public static final String REQUEST_LOG_FILED_NUMBER= "number";
	
	public static final String REQUEST_LOG_FILED_NAME= "name";
	
	public static final String REQUEST_LOG_FILED_CID= "cid";
	
	/**
	 * Columns shared by the my-channel and my-follow tables. replaceChannel, insertAllChannel and
	 * getChannelList read and write the same set in both.
	 */
	public static final String CHANNEL_ID = "id";
	
	public static final String CHANNEL_TITLE = "title";
	
	public static final String CHANNEL_DESCRIPTION = "description";
	
	public static final String CHANNEL_ICON = "icon";
	
	public static final String CHANNEL_BANNER = "banner";
	
	public static final String CHANNEL_GROUPID = "groupId";
	
	public static final String CHANNEL_LETTER = "letter";
	
	public static final String CHANNEL_STATUS = "status";
	
	public static final String CHANNEL_REASON = "reason";
	
	public static final String CHANNEL_CATEGROY = "categroy";

	public static final String CHANNEL_CREATEDATE = "createdate";
	
	/**
	 * Owner column. createChannelTable adds it to an existing channel table when the version
	 * changes and checkColumnExists does not find it.
	 */
	public static final String CHANNEL_OWERN = "owern";
	
	
	/**
	 * Columns of the single-row update table written by replaceApkInfo and read by getApkInfo. The
	 * force column holds 1 or 0.
	 */
	private final String APK_FILED_VERSION = "ver";
	
	private final String APK_FILED_URL = "url";
	
	private final String APK_FILED_FORCE = "force";
	
	private final String APK_FILED_CONTENT = "content";
	
	private final String APK_FILED_TIME = "time";
	
	/**
	 * Sticker table columns. SetSticker rewrites all rows and GetStickers builds one
	 * StickerTypeInfo per row.
	 */
	public static final String STICKER_FILED_NAME = "name";
	
	public static final String STICKET_FILED_FOLDER = "folder";
	
	
	/**
	 * Server address columns. replaceServer keeps them as a single row.
	 */
	public static final String SERVER_FILED_IM = "im";
	
	public static final String SERVER_FILED_API = "api";
	
	public static final String SERVER_FILED_WEBAPI = "webapi";
	
	/**
	 * Columns of the channel category table, which replaceChannelCategroy rewrites as a whole.
	 */
	private final String CATEGROY_ID = "id";
	
	private final String CATEGROY_TITLE = "title";
	
	private final String CATEGROY_ICON = "icon";
	
	private final String CATEGROY_HITS = "hits";
	
	/**
	 * Photo table columns. id is the owning person's id, so one person has many rows told apart by
	 * photoId.
	 */
	public static final String PHOTOS_FILED_ID = "id";
	
	public static final String PHOTOS_FILED_PHOTO_ID = "photoId";
	
	public static final String PHOTOS_FILED_PHOTO_URL = "url";
		
	/**
	 * Profile detail columns stored in the friend, accepted and invited tables next to the basic
	 * friend fields.
	 */
	public static final String FRIEND_DETAILED_FIED_ICON = "icon";
	
	public static final String FRIEND_DETAILED_FIED_BANNER = "banner";
	
	public static final String FRIEND_DETAILED_LYRUCWALL = "lyricWall";
	
	public static final String FRIEND_DETAILED_SIGN = "signature";
	
	public static final String FRIEND_DETAILED_PHOTOS = "photos";
	
	/**
	 * Contact id column, written from FriendInfo.getID() and read back with getLong.
	 */
	public static final String FRIEND_FILED_CONTACTID = "cotactId";

	public static final String FRIEND_FILED_PHOTOID = "photoId";

	public static final String FRIEND_FILED_LETTER = "letter";
	
	public static final String FRIEND_FILED_NUMBER = "number";
	
	public static final String FRIEND_FILED_SRC_NUMBER = "src_number";
	
	public static final String FRIEND_FILED_NAME = "name";
	
	public static final String FRIEND_FILED_NICKNAME = "nickName";
	
	public static final String FRIEND_FILED_IS_CONTACT = "is_contact";
	
	public static final String FRIEND_FILED_UPDATE_TIME = "update_time";
	
	/**
	 * Dissolved flag, stored as 1 or 0. It is read back by getFriends and getZippiList.
	 * createFriendExTable adds it to older friend tables.
	 */
	public static final String FRIEND_FILED_IS_DISSOLVED = "bDissolved";
	
	/**
	 * Translation settings per friend. replaceTranslate rewrites these three columns for a number
	 * without touching the rest of the row.
	 */
	public static final String FRIEND_TRANS_FILED_NAME = "trans_name";
	
	public static final String FRIEND_TRANS_FILED_CODE = "trans_code";
	//0 off, 1 on
	public static final String FRIEND_TRANS_FILED_AUTO = "trans_audo";
	
	public static final String FRIEND_FILED_IS_ZIPPI = "is_zippi";
	
	/**
	 * 1 when blocked, 0 otherwise. Rows with 1 are kept by deleteAllFriend and
	 * deleteFriendByIdList, and setAllUnblock clears it on every row.
	 */
	public static final String FRIEND_BLOCK_FILED_STATE = "block_state";
		
	/**
	 * Customer id column used for id lookups and deletes. getFriendsByType treats a value below 0
	 * as no id and compares phone numbers instead.
	 */
	public static final String FRIEND_FILED_ID = "Customerid";
	
	/**
	 * Group channel id, copied between FriendInfo.iGroupChannelId and the row. createFriendExTable
	 * adds it to older friend tables.
	 */
	public static final String FRIEND_FILED_GROUP_CHANNEL_ID = "ChannelId";
	
	public static final String FRIEND_FILED_GROUP_MASTER = "groupMaster";
	
	/**
	 * Main friend table in the data database, selected by FRIEND_TYPE_FRIEND. It is created with
	 * the number column as its key argument.
	 */
	public static final String FRIEND_TABLE = "Friend";
	
	public static final String FRIEND_PHOTOS_TABLE = "Photos";
	
	public static final String FRIEND_EXTERN_TABLE = "FriendExtern";
	
	/**
	 * Key column of every extension table. createFriendExTable passes it as the key argument, and
	 * lookups and deletes match on it.
	 */
	public static final String FRIEND_EXTERN_FILED_ID = "ID";
	
	public static final String FRIEND_EXTERN_FILED_SEX = "Sex";

	public static final String FRIEND_EXTERN_FILED_AGE = "Age";
	
	public static final String FRIEND_EXTERN_FILED_BIRTHDAY = "Birthday";
	
	public static final String FRIEND_EXTERN_FILED_RELATIONSHIP = "RelationShip";
	
	public static final String FRIEND_EXTERN_FILED_HOBBIES = "Hobbies";
	
	public static final String FRIEND_EXTERN_FILED_ABOUT_ME = "AboutMe";
	
	public static final String FRIEND_EXTERN_FILED_COUNTRY = "Country";

	public static final String FRIEND_EXTERN_FILED_COUNTRY_CODE = "CountryCode";

	public static final String FRIEND_EXTERN_FILED_CITY = "City";
	
	/**
	 * Hide flag, written as 1 or 0 from isHide() and passed back to setHide as the raw integer.
	 */
	public static final String FRIEND_EXTERN_FILED_HIDE = "Hide";
	
	/**
	 * Recent chat table, one row per conversation number. It is created with the Number column as
	 * its key argument and read newest first by getRecentRecord.
	 */
	private static final String CHAT_RECENT_TABLE = "ChatRecent";
	
	/**
	 * Outgoing messages waiting to be sent. The id column is left to the database on insert, and
	 * insertSend returns it.
	 */
	private static final String SEND_TABLE = "send";
	
	public static final String SEND_FILED_ID = "id";
	
	public static final String SEND_FILED_CHAT_ID = "chat_id";
	
	public static final String SEND_FILED_GROUND_ID = "ground_id";
	
	public static final String SEND_FILED_SID = "sID";
	
	public static final String SEND_FILED_TYPE = "type";
	
	public static final String SEND_FILED_CONTENT = "content";
	
	public static final String SEND_FILED_SENDER = "sender";
	
	public static final String SEND_FILED_NAME = "name";
	
	public static final String SEND_FILED_RECEIVER = "receiver";
	
	public static final String SEND_FILED_DATE = "date";
	
	/**
	 * Resend flag, written as 1 or 0 from bResend. Any non-zero value reads back as true.
	 */
	public static final String SEND_FILED_IS_RESEND = "resend";
	
	public static final String SEND_FILED_URL = "url";
	
	/**
	 * The accepted and invited tables mirror the friend, extension and photo tables in the same
	 * data database. They are chosen by FRIEND_TYPE_ACCPET and FRIEND_TYPE_INVITE.
	 */
	private static final String ACCPET_FRIEND_PHOTOS_TABLE = "AccpetFriendPhotos";
	
	private static final String ACCPET_FRIEND_EXTERN_TABLE = "AccpetFriendEx";
	
	private static final String ACCPET_FRIEND_TABLE = "AccpetFriend";
	
	private static final String INVITE_FRIEND_PHOTOS_TABLE = "InviteFriendPhotos";
	
	private static final String INVITE_FRIEND_EXTERN_TABLE = "InviteFriendEx";
	
	private static final String INVITE_FRIEND_TABLE = "InviteFriend";

	
	/**
	 * Type codes for the friend-related methods. FRIEND, ACCPET and INVITE select tables in the
	 * data database. USER selects the extension and photo tables in the account database. NONE or
	 * any other value makes those methods return early.
	 */
	public static final int FRIEND_TYPE_NONE = -1;
	
	public static final int FRIEND_TYPE_FRIEND = 0;
	
	public static final int FRIEND_TYPE_USER = 1;
	
	public static final int FRIEND_TYPE_ACCPET = 2;
	
	public static final int FRIEND_TYPE_INVITE = 3;
	
	/**
	 * Recent chat columns. Number identifies the conversation, date orders the list, and NameList
	 * was added for databases upgraded from below version 7.
	 */
	private final String RECENT_CONTENT = "content";
	
	private final String RECENT_DATE = "date";
	
	private final String RECENT_NUMBER = "Number";
	
	private final String RECENT_UNREAD = "unread";
	
	private final String RECENT_NAME_LIST = "NameList";
		
	/**
	 * Columns of the received-file table. The id column is text and is matched by updateRevTryTime
	 * and DeleteRevRecordBy.
	 */
	private final String REV_FILED_ID = "id";
	
	private final String REV_FILED_SEND = "send";
	
	private final String REV_FILED_REV = "rev";
	
	private final String REV_FILED_HTTP_URL = "http_url";
	
	private final String REV_FILED_SOCKET_URL = "socket_url";
	
	private final String REV_FILED_TYPE = "type";
	
	private final String REV_FILED_DATE = "date";
	
	private final String REV_FILED_ISBIG = "big";
	
	/**
	 * Retry count for a received file. updateRevTryTime rewrites this column on its own.
	 */
	private final String REV_FILED_TRY_TIMES = "times";
	
	/**
	 * Progress display flag, stored as 1 or 0. getRevRecord reads it as true only when the value
	 * is exactly 1.
	 */
	private final String REV_FILED_SHOW_PERCENT = "show";
	
	/**
	 * Account database. The constructor opens it, and no method here closes it.
	 */
	private Config userConfig;
	
	/**
	 * Per-user data database. It is null until OpenConfig runs and again after CloseConfig;
	 * isOpen() tests exactly that.
	 */
	private Config dataConfig;
	
	/**
	 * Only the account database opens here. The data database waits for OpenConfig because its
	 * folder depends on the user's number.
	 */
	public SystemDB(Context context) {
		OpenUserDB( context);
	}
	
	/**
	 * Opens the account database when it is not already open, then creates or upgrades its tables.
	 * When userConfig is already open, the whole method is skipped.
	 */
	private void OpenUserDB(Context context) {
		if (userConfig==null || userConfig.isOpen()==false) {
			userConfig=new Config(context.getFilesDir().toString(), DBUSER, true, DATA_USER_VERSION);
			// On first run the account table is built with every column, including id and token.
			// An existing table only gains the id column, and only when the version changes.
			if (!userConfig.IsExistTable(USER_TABLE)) {
				HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
				FieldsAndTypes.put(USER_FILED_ID, "INTEGER");
				FieldsAndTypes.put(USER_FILED_NAME, "CHAR");
				FieldsAndTypes.put(USER_FILED_NUMBER, "CHAR");
				FieldsAndTypes.put(USER_FILED_PASSWORD, "CHAR");
				FieldsAndTypes.put(USER_FILED_STATE, "INTEGER");
				FieldsAndTypes.put(USER_FILED_ICON, "CHAR");
				FieldsAndTypes.put(USER_FILED_CODE, "CHAR");
				FieldsAndTypes.put(USER_FILED_SIGN, "CHAR");
				FieldsAndTypes.put(USER_FILED_BANNER, "CHAR");
				FieldsAndTypes.put(USER_FILED_TIME, "INTEGER");
				FieldsAndTypes.put(USER_FILED_TOKEN, "CHAR");
				userConfig.CreateTable(USER_TABLE, FieldsAndTypes, null, false);
			} else {
				if (userConfig.isNeedUpdate()) {
					if (!this.checkColumnExists(userConfig.sql, USER_TABLE, USER_FILED_ID)) {
						this.AddColumn(USER_FILED_ID, "INTEGER", USER_TABLE, userConfig.sql);
					}
				}
			}
			// Creates the account-side extension and photo tables. FRIEND_TYPE_USER yields no
			// friend table. This call reads userConfig, so it must follow the assignment above.
			createFriendExTable(FRIEND_TYPE_USER);
			// One-time migration. The legacy table's active row is written into USER_TABLE, which
			// must already exist for SetUser to use it, and the legacy table is then dropped so
			// this never repeats. When no active row exists, the null passed to SetUser ends in
			// its catch block.
			if (userConfig.IsExistTable(USER_TABLE_123)) {
				User tmpUser = this.GetUserV123();
				this.SetUser(tmpUser);
				userConfig.DropTable(USER_TABLE_123);
			}
		
			// Name and value pairs for settings. SetConfig keeps one row per name.
			if (!userConfig.IsExistTable(CONFIG_TABLE)) {
				HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
				FieldsAndTypes.put("name",  "CHAR");
				FieldsAndTypes.put("value",  "CHAR");
				userConfig.CreateTable(CONFIG_TABLE, FieldsAndTypes, null, false);
			}
			
			// Single-row table for update information, rewritten whole by replaceApkInfo.
			if (!userConfig.IsExistTable(APK_TABLE)) {
				HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
				FieldsAndTypes.put(APK_FILED_VERSION, "INTEGER");
				FieldsAndTypes.put(APK_FILED_URL, "CHAR");
				FieldsAndTypes.put(APK_FILED_FORCE, "INTEGER");
				FieldsAndTypes.put(APK_FILED_CONTENT, "CHAR");
				FieldsAndTypes.put(APK_FILED_TIME, "INTEGER");
				userConfig.CreateTable(APK_TABLE, FieldsAndTypes, null, false);
			}
			
			// Sticker folders, rewritten whole by SetSticker.
			if (!userConfig.IsExistTable(STICKER_TABLE)) {
				HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
				FieldsAndTypes.put(STICKER_FILED_NAME,  "CHAR");
				FieldsAndTypes.put(STICKET_FILED_FOLDER,  "CHAR");
				userConfig.CreateTable(STICKER_TABLE, FieldsAndTypes, null, false);
			}
			
			// Server addresses, kept as one row by replaceServer.
			if (!userConfig.IsExistTable(SERVER_TABLE)) {
				HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
				FieldsAndTypes.put(SERVER_FILED_IM,  "CHAR");
				FieldsAndTypes.put(SERVER_FILED_API,  "CHAR");
				FieldsAndTypes.put(SERVER_FILED_WEBAPI, "CHAR");
				userConfig.CreateTable(SERVER_TABLE, FieldsAndTypes, null, false);
			}
			
			// Channel categories, rewritten whole by replaceChannelCategroy and read by
			// getChannelCategroy.
			if (!userConfig.IsExistTable(CHANNEL_CATEGROY_TABLE)) {
				HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
				
				FieldsAndTypes.put(CATEGROY_ID,  "INTEGER");
				FieldsAndTypes.put( CATEGROY_TITLE,  "CHAR");
				FieldsAndTypes.put(CATEGROY_ICON,  "CHAR");
				FieldsAndTypes.put(CATEGROY_HITS, "INTEGER");
				userConfig.CreateTable(CHANNEL_CATEGROY_TABLE, FieldsAndTypes, null, false);
			}
		
		}
	}
	
	/**
	 * Replaces the whole category table with lsCate.
	 */
	public void replaceChannelCategroy(ArrayList<CreateChannelActivity.ChannelCategoryInfo> lsCate) {
		// A null or empty list returns before the delete, so the stored categories are kept rather
		// than cleared.
		if (lsCate==null || lsCate.size()<1) {
			return;
		}
		
		if (userConfig==null) {
			return;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		// The delete runs outside the try and before any row is built. If the insert then fails,
		// the table is left empty instead of holding the old categories.
		sBuilder.append("delete from ").append(CHANNEL_CATEGROY_TABLE);
		userConfig.sql.ExecNonQuery(sBuilder.toString());
		try {
			ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String, Object>>();
			for (CreateChannelActivity.ChannelCategoryInfo cateInfo : lsCate) {
				HashMap<String, Object>  hashMap = new HashMap<String, Object>();
				hashMap.put(CATEGROY_ID, cateInfo.iID);
				hashMap.put(CATEGROY_TITLE, cateInfo.sTitle);
				hashMap.put(CATEGROY_HITS, cateInfo.iHits);
				hashMap.put(CATEGROY_ICON, cateInfo.sIcon);
				lsTmp.add(hashMap);
			}
			
			// All categories go to InsertMaps as one list, one map per row.
			userConfig.InsertMaps(CHANNEL_CATEGROY_TABLE, lsTmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads every stored category in table order. It returns null, not an empty list, when the
	 * account database is missing, the table is empty or reading fails.
	 */
	public ArrayList<CreateChannelActivity.ChannelCategoryInfo> getChannelCategroy() {
		if (userConfig==null) {
			return null;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("select * From ").append(CHANNEL_CATEGROY_TABLE);
		Cursor cur = null;
		try {
			cur = userConfig.ExecuteMemoryTable(sBuilder.toString(), null);
			// Returning null here still passes through the finally block, which closes the cursor.
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			
			ArrayList<CreateChannelActivity.ChannelCategoryInfo> lsCateInfos = new ArrayList<CreateChannelActivity.ChannelCategoryInfo>();
			
			// Column indexes are looked up once by name after moving to the first row and reused
			// for every row of the do-while loop. The loop body runs at least once, which the
			// count check above makes valid.
			cur.moveToFirst();
			int iIDIndex = cur.getColumnIndex(CATEGROY_ID);
			int iTitleIndex = cur.getColumnIndex(CATEGROY_TITLE);
			int iIconIndex = cur.getColumnIndex(CATEGROY_ICON);
			int iHitsIndex = cur.getColumnIndex(CATEGROY_HITS);
			do {
				CreateChannelActivity.ChannelCategoryInfo cateInfo = new CreateChannelActivity.ChannelCategoryInfo();
				cateInfo.iID = cur.getInt(iIDIndex);
				cateInfo.sTitle = cur.getString(iTitleIndex);
				cateInfo.iHits = cur.getInt(iHitsIndex);
				cateInfo.sIcon = cur.getString(iIconIndex);
				lsCateInfos.add(cateInfo);
			} while (cur.moveToNext());
		
			return lsCateInfos;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return null;
	}
	
	
	
	/**
	 * Keeps at most one server row. All rows are deleted first, then the three addresses from
	 * config are inserted as a single row.
	 */
	public void replaceServer(MechatService.ServerConfig config) {
		if (config==null || userConfig==null) {
			return;
		}
		
		// A null config or missing account database returns before the delete, so the previous
		// addresses stay.
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("delete from ").append(SERVER_TABLE);
		userConfig.sql.ExecNonQuery(sBuilder.toString());
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object>  hashMap = new HashMap<String, Object>();
		
		hashMap.put(SERVER_FILED_IM, config.sImServer);
		hashMap.put(SERVER_FILED_API, config.sApiServer);
		hashMap.put(SERVER_FILED_WEBAPI, config.sWebapiServer);
		lsTmp.add(hashMap);
		userConfig.InsertMaps(SERVER_TABLE, lsTmp);
	}
	
	/**
	 * Returns the first server row, or null when none is stored or the read fails. Only the first
	 * row is read, matching the single row replaceServer keeps.
	 */
	public MechatService.ServerConfig getServerInfo() {
		MechatService.ServerConfig serverConfig = null;
		Cursor cur = null;
		try {

			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("select * From ").append(SERVER_TABLE);
			cur = userConfig.ExecuteMemoryTable(sBuilder.toString(), null);
			// A null result here lets callers tell that no server addresses have been saved yet.
			if (cur==null || cur.getCount()<1) {
				return serverConfig;
			}
			
			cur.moveToFirst();
			
			int iImIndex = cur.getColumnIndex(SERVER_FILED_IM);
			int iApiIndex = cur.getColumnIndex(SERVER_FILED_API);
			int iWebApiIndex= cur.getColumnIndex(SERVER_FILED_WEBAPI);
			
			serverConfig = new MechatService.ServerConfig();
			serverConfig.sImServer = cur.getString(iImIndex);
			serverConfig.sApiServer = cur.getString(iApiIndex);
			serverConfig.sWebapiServer = cur.getString(iWebApiIndex);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return serverConfig;
	}
	
	/**
	 * Same single-row pattern as replaceServer. Every stored row is deleted before the new one is
	 * written, and a null apkInfo changes nothing.
	 */
	public void replaceApkInfo(CheckApk.ApkInfo apkInfo) {
		if (apkInfo==null ) {
			return;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("delete from ").append(APK_TABLE);
		userConfig.sql.ExecNonQuery(sBuilder.toString());
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object>  hashMap = new HashMap<String, Object>();
		
		hashMap.put(APK_FILED_VERSION, apkInfo.iVer);
		hashMap.put(APK_FILED_URL, apkInfo.sUrl);
		hashMap.put(APK_FILED_TIME, apkInfo.iTime);
		// The boolean is stored as an integer. For example, bForce true gives force=1, and
		// getApkInfo turns any non-zero value back into true.
		if (apkInfo.bForce) {
			hashMap.put(APK_FILED_FORCE, 1);
		} else {
			hashMap.put(APK_FILED_FORCE, 0);
		}
		hashMap.put(APK_FILED_CONTENT, apkInfo.sContent);
		lsTmp.add(hashMap);
		userConfig.InsertMaps(APK_TABLE, lsTmp);
	}
	
	
	/**
	 * Rebuilds the single stored ApkInfo, or returns null when none is stored or reading fails.
	 * The time column is read as a long.
	 */
	public CheckApk.ApkInfo getApkInfo() {
		CheckApk.ApkInfo apkInfo = null;
		Cursor cur = null;
		try {

			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("select * From ").append(APK_TABLE);
			cur = userConfig.ExecuteMemoryTable(sBuilder.toString(), null);
			if (cur==null || cur.getCount()<1) {
				return apkInfo;
			}
			cur.moveToFirst();
			
			int iVerIndex = cur.getColumnIndex(APK_FILED_VERSION);
			int iUrlIndex = cur.getColumnIndex(APK_FILED_URL);
			int iContentIndex = cur.getColumnIndex(APK_FILED_CONTENT);
			int iForceIndex = cur.getColumnIndex(APK_FILED_FORCE);
			int iTimeIndex = cur.getColumnIndex(APK_FILED_TIME);
			
			apkInfo = new CheckApk.ApkInfo();
			apkInfo.iVer = cur.getInt(iVerIndex);
			apkInfo.sUrl = cur.getString(iUrlIndex);
			apkInfo.sContent = cur.getString(iContentIndex);
			// Any non-zero value, not only 1, reads back as forced.
			int iValue = cur.getInt(iForceIndex);
			if (iValue == 0) {
				apkInfo.bForce = false;
			} else {
				apkInfo.bForce = true;
			}
			apkInfo.iTime = cur.getLong(iTimeIndex);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return apkInfo;
	}
	
	/**
	 * Writes stUser as the account row for its number. The token stored comes from User's static
	 * getToken(), not from stUser.
	 */
	public void SetUser(User stUser){
		try {
			// A missing database handle or an empty number returns without writing. A null stUser
			// fails on this line and is caught below.
			if (userConfig.sql==null || stUser.sNumber==null || stUser.sNumber.length()<1) {
				return;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			// Deleting the existing row with this number first keeps the table at one row per
			// number. sqlLiteral quotes the number.
			sBuilder.append("delete from ").append(USER_TABLE).append(" where ").append(USER_FILED_NUMBER).append("=").append(sqlLiteral(stUser.sNumber));
			userConfig.sql.ExecNonQuery(sBuilder.toString());
			
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put(USER_FILED_ID, stUser.iId);
			hashMap.put(USER_FILED_NAME, stUser.sNickname);
			hashMap.put(USER_FILED_NUMBER, stUser.sNumber);
			// The token is read from User's static state, so it must be set before SetUser is
			// called if it should be saved.
			hashMap.put(USER_FILED_TOKEN, User.getToken());
			// A null password or icon becomes an empty string, and a null code becomes a fixed
			// default. These assignments change the caller's User object as well as the stored
			// row.
			if (stUser.sPassword==null) {
				stUser.sPassword = "";
			}
			hashMap.put(USER_FILED_PASSWORD, stUser.sPassword);
			hashMap.put(USER_FILED_STATE, stUser.iState);
			
			if (stUser.sIcon==null) {
				stUser.sIcon = "";
			}
			
			hashMap.put(USER_FILED_ICON, stUser.sIcon);
			
			if (stUser.sCode==null) {
				stUser.sCode = "62";
			}
			
			hashMap.put(USER_FILED_CODE, stUser.sCode);
			hashMap.put(USER_FILED_SIGN, stUser.sSign);
			hashMap.put(USER_FILED_TIME, stUser.iFirendUpdateTime);
			hashMap.put(USER_FILED_BANNER, stUser.sBanner);
			
			ArrayList<HashMap<String, Object>> listConfig = new ArrayList<HashMap<String, Object>>();
			listConfig.add(hashMap);
			
			// The single map is written through replaceMaps after the delete above, so the row for
			// this number is fully replaced.
			userConfig.replaceMaps(USER_TABLE, listConfig);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the active account, the row with state 1, from the legacy table. That table has no id
	 * or token column, so those fields keep their User defaults. Returns null when no active row
	 * exists.
	 */
	public User GetUserV123() {
		Cursor cur=null;
		User stUser=null;
		try {
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			// Only a row with state 1 counts as the signed-in account; rows with other states are
			// ignored.
			sBuilder.append("select * From ").append(USER_TABLE_123).append(" where ")
				.append(USER_FILED_STATE).append("=").append(1);
            
			cur=userConfig.ExecuteMemoryTable(sBuilder.toString(), null);
            
            if (cur==null || cur.getCount()<1) {
            	return stUser;  
            }
            cur.moveToFirst();
            
            int iNameIndex=cur.getColumnIndex(USER_FILED_NAME);
            int iNumberIndex=cur.getColumnIndex(USER_FILED_NUMBER);
            int iPasswordIndex=cur.getColumnIndex(USER_FILED_PASSWORD);
            int iStateIndex=cur.getColumnIndex(USER_FILED_STATE);
            int iIconIndex=cur.getColumnIndex(USER_FILED_ICON);
            int iCodeIndex=cur.getColumnIndex(USER_FILED_CODE);
            int iSignIndex=cur.getColumnIndex(USER_FILED_SIGN);
            int iTimeIndex=cur.getColumnIndex(USER_FILED_TIME);
            int iBannerIndex=cur.getColumnIndex(USER_FILED_BANNER);
            
            stUser=new User();
            stUser.sNickname=cur.getString(iNameIndex);
            stUser.sNumber=cur.getString(iNumberIndex);            
            stUser.sPassword=cur.getString(iPasswordIndex);
            stUser.sIcon=cur.getString(iIconIndex);
            stUser.iState=cur.getInt(iStateIndex);
            stUser.sCode=cur.getString(iCodeIndex);
            stUser.sSign=cur.getString(iSignIndex);
            stUser.iFirendUpdateTime=cur.getLong(iTimeIndex);
            stUser.sBanner = cur.getString(iBannerIndex);
            
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return stUser;
	}
	
	/**
	 * Loads the first account row whose state is 1, or null when there is none or reading fails.
	 */
	public User GetUser(){
		Cursor cur=null;
		User stUser=null;
		
		try {
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("select * From ").append(USER_TABLE).append(" where ")
				.append(USER_FILED_STATE).append("=").append(1);
            
			// ExecuteMemoryTable is called with no bind arguments because the state value is
			// written directly into the statement.
			cur=userConfig.ExecuteMemoryTable(sBuilder.toString(), null);
            
            if (cur==null || cur.getCount()<1) {
            	return stUser;  
            }
            cur.moveToFirst();
            
            int iIdIndex=cur.getColumnIndex(USER_FILED_ID);
            int iNameIndex=cur.getColumnIndex(USER_FILED_NAME);
            int iNumberIndex=cur.getColumnIndex(USER_FILED_NUMBER);
            int iPasswordIndex=cur.getColumnIndex(USER_FILED_PASSWORD);
            int iStateIndex=cur.getColumnIndex(USER_FILED_STATE);
            int iIconIndex=cur.getColumnIndex(USER_FILED_ICON);
            int iCodeIndex=cur.getColumnIndex(USER_FILED_CODE);
            int iSignIndex=cur.getColumnIndex(USER_FILED_SIGN);
            int iTimeIndex=cur.getColumnIndex(USER_FILED_TIME);
            int iBannerIndex=cur.getColumnIndex(USER_FILED_BANNER);
            int iTokenIndex = cur.getColumnIndex(USER_FILED_TOKEN);
            
            stUser=new User();
            stUser.iId=cur.getInt(iIdIndex);
            stUser.sNickname=cur.getString(iNameIndex);
            stUser.sNumber=cur.getString(iNumberIndex);            
            stUser.sPassword=cur.getString(iPasswordIndex);
            stUser.sIcon=cur.getString(iIconIndex);
            stUser.iState=cur.getInt(iStateIndex);
            stUser.sCode=cur.getString(iCodeIndex);
            stUser.sSign=cur.getString(iSignIndex);
            stUser.iFirendUpdateTime=cur.getLong(iTimeIndex);
            stUser.sBanner = cur.getString(iBannerIndex);
            // Besides returning the User, this pushes the stored token into User's static token,
            // so calling GetUser changes global state even if the caller ignores the result.
            User.setToken(cur.getString(iTokenIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return stUser;
		
	}
	
	/**
	 * Deletes every account row, whatever its number or state. A failure, including a missing
	 * database handle, is caught and printed.
	 */
	public void DeleteUser(){
		try {
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("delete from ").append(USER_TABLE);
			this.userConfig.sql.ExecNonQuery(sBuilder.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only the friend-list update time for the row with stUser's number. A null user or
	 * empty number returns without writing.
	 */
	public void UpdateFriendlistTime(User stUser){
		if (stUser==null || stUser.sNumber==null || stUser.sNumber.length()<1){
			return;
		}
	    try{
	        
	    	StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
	    	// The time is written inside single quotes, so 12345 becomes '12345'. SQLite's INTEGER
	    	// column affinity stores such numeric text as an integer.
	    	sBuilder.append("update ").append(USER_TABLE).append(" set ").append(USER_FILED_TIME).append("='")
	    				.append(stUser.iFirendUpdateTime).append("' where ").append(USER_FILED_NUMBER).append("=").append(sqlLiteral(stUser.sNumber));
	    	
	    	userConfig.sql.ExecNonQuery(sBuilder.toString());
	    }catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Despite taking a whole User, this updates only the password column of the row with that
	 * number.
	 */
	public void UpdateUser(User stUser){
		if (stUser==null || stUser.sNumber==null || stUser.sNumber.length()<1){
			return;
		}
	    try{
	        
	    	StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
	    	// sqlLiteral turns a null password into the quoted text 'null', so the column then
	    	// holds that four-letter string.
	    	sBuilder.append("update ").append(USER_TABLE).append(" set ").append(USER_FILED_PASSWORD).append("=")
	    				.append(sqlLiteral(stUser.sPassword)).append(" where ").append(USER_FILED_NUMBER).append("=").append(sqlLiteral(stUser.sNumber));
	    	
	    	userConfig.sql.ExecNonQuery(sBuilder.toString());
	    }catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Stores one extension row for id in the table and database that iType selects. It does
	 * nothing for an unknown type, an id of -1, a closed database or null info.
	 */
	public void replaceFriendExtensionInfo(int id, FriendExtensionInfo friendExtensionInfo, int iType) {
		String sExTable = null;
		Config config = null;
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sExTable = FRIEND_EXTERN_TABLE;
			config = this.dataConfig;
			break;
		case FRIEND_TYPE_USER:
			sExTable = FRIEND_EXTERN_TABLE;
			config = this.userConfig;
			break;
		case FRIEND_TYPE_ACCPET:
			config = this.dataConfig;
			sExTable = ACCPET_FRIEND_EXTERN_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			config = this.dataConfig;
			sExTable = INVITE_FRIEND_EXTERN_TABLE;
			break;
			default:
				return;
		}
		
		// The type check runs first because config is only known after the switch. USER writes to
		// the account database, the other types to the data database.
		if (id == -1 || config==null || !config.isOpen() || friendExtensionInfo==null) {
			return;
		}
		
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object>  FieldsAndTypes = new HashMap<String, Object>();
		
		FieldsAndTypes.put(FRIEND_EXTERN_FILED_ID, id);
		FieldsAndTypes.put(FRIEND_EXTERN_FILED_SEX, friendExtensionInfo.getSex());
		FieldsAndTypes.put(FRIEND_EXTERN_FILED_AGE, friendExtensionInfo.getAge());
		FieldsAndTypes.put(FRIEND_EXTERN_FILED_BIRTHDAY, friendExtensionInfo.getBirthday());
 		FieldsAndTypes.put(FRIEND_EXTERN_FILED_RELATIONSHIP, friendExtensionInfo.getRelationShip());
 		FieldsAndTypes.put(FRIEND_EXTERN_FILED_ABOUT_ME, friendExtensionInfo.getAbout());
	 	FieldsAndTypes.put(FRIEND_EXTERN_FILED_HOBBIES, friendExtensionInfo.getHobbies());
	 	FieldsAndTypes.put(FRIEND_EXTERN_FILED_COUNTRY, friendExtensionInfo.getCountry());	 	
	 	FieldsAndTypes.put(FRIEND_EXTERN_FILED_CITY, friendExtensionInfo.getCity());
	 	// The boolean is stored as 1 or 0 in an INTEGER column. getFriendExtensionInfo passes the
	 	// integer back to setHide.
	 	FieldsAndTypes.put(FRIEND_EXTERN_FILED_HIDE, friendExtensionInfo.isHide() ? 1 : 0);
	 	FieldsAndTypes.put(FRIEND_EXTERN_FILED_COUNTRY_CODE, friendExtensionInfo.getCountryCode());
	 	lsTmp.add(FieldsAndTypes);
		config.replaceMaps(sExTable, lsTmp);
	}
	
	
	/**
	 * Returns the first extension row whose ID equals id, or null for an unknown type, a closed
	 * database, no match or a read error.
	 */
	public FriendExtensionInfo getFriendExtensionInfo(int id, int iType) {
		String sExTable = null;
		Config config = null;
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sExTable = FRIEND_EXTERN_TABLE;
			config = this.dataConfig;
			break;
		case FRIEND_TYPE_USER:
			sExTable = FRIEND_EXTERN_TABLE;
			config = this.userConfig;
			break;
		case FRIEND_TYPE_ACCPET:
			config = this.dataConfig;
			sExTable = ACCPET_FRIEND_EXTERN_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			config = this.dataConfig;
			sExTable = INVITE_FRIEND_EXTERN_TABLE;
			break;
			default:
				return null;
		}
		
		if (config == null || !config.isOpen()) {
			return null;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("select * from ")
			.append(sExTable).append(" where ")
			.append(FRIEND_EXTERN_FILED_ID).append("=")
			.append(id);
		
		Cursor cur = null;

		try {
			
			// The id is an int appended straight into the statement, so no quoting is needed.
			cur = config.sql.ExecQuery(sBuilder.toString());
			if (cur == null ||  cur.getCount()<1) {
				return null;
			}
			
			cur.moveToFirst();
			
			int iSexIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_SEX);
			int iAgeIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_AGE);
			int iBirthdayIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_BIRTHDAY);
			int iRelationShipIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_RELATIONSHIP);
			int iAboutMeIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_ABOUT_ME);
			int iHobbiesIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_HOBBIES);
			int iCountryIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_COUNTRY);
			int iCityIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_CITY);
			int iHideIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_HIDE);
			int iCountryCodeIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_COUNTRY_CODE);

			
			FriendExtensionInfo infoExtensionInfo = new FriendExtensionInfo();
			infoExtensionInfo.setSex(cur.getInt(iSexIndex));
			infoExtensionInfo.setAge(cur.getInt(iAgeIndex));
			infoExtensionInfo.setBirthday(cur.getLong(iBirthdayIndex));
			infoExtensionInfo.setRelationShip(cur.getInt(iRelationShipIndex));
			infoExtensionInfo.setAbout(cur.getString(iAboutMeIndex));
			infoExtensionInfo.setHobbies(cur.getString(iHobbiesIndex));
			infoExtensionInfo.setCountry(cur.getString(iCountryIndex));
			infoExtensionInfo.setCity(cur.getString(iCityIndex));
			infoExtensionInfo.setCountryCode(cur.getString(iCountryCodeIndex));
			// Hide is handed back as the stored integer, 1 or 0, rather than converted to a
			// boolean here.
			infoExtensionInfo.setHide(cur.getInt(iHideIndex));
			
			return infoExtensionInfo;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		
		
		return null;
	}
	
	
	/**
	 * Removes the extension row for id from the table and database that iType selects. An unknown
	 * type or closed database makes it do nothing.
	 */
	public void deleteFriendExtensionInfo(int id, int iType) {
		String sExTable = null;
		Config config = null;
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sExTable = FRIEND_EXTERN_TABLE;
			config = this.dataConfig;
			break;
		case FRIEND_TYPE_USER:
			sExTable = FRIEND_EXTERN_TABLE;
			config = this.userConfig;
			break;
		case FRIEND_TYPE_ACCPET:
			config = this.dataConfig;
			sExTable = ACCPET_FRIEND_EXTERN_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			config = this.dataConfig;
			sExTable = INVITE_FRIEND_EXTERN_TABLE;
			break;
			default:
				return;
		}
		
		try {
			if (config==null || !config.isOpen()) {
				return;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder().
					append("delete from ").append(sExTable).
					append(" where ").append(FRIEND_EXTERN_FILED_ID).
					append("=").append(id);
			config.sql.ExecNonQuery(sBuilder.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Replaces one person's photo set. Rows whose id equals the first photo's iId are deleted,
	 * then every photo in the list is written. The list is taken to belong to one person: three
	 * photos with iId 42 delete all id=42 rows and write three new ones.
	 */
	public void insertPhotoList(ArrayList<FriendExtensionInfo.PhotoInfo>lsPhotoInfos, int iType) {
		String sPhotosTable = null;
		Config config = null;
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.dataConfig;
			break;
		case FRIEND_TYPE_USER:
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.userConfig;
			break;
		case FRIEND_TYPE_ACCPET:
			config = this.dataConfig;
			sPhotosTable = ACCPET_FRIEND_PHOTOS_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			config = this.dataConfig;
			sPhotosTable = INVITE_FRIEND_PHOTOS_TABLE;
			break;
			default:
				return;
		}
		
		// An empty or null list returns before the delete, so a person's stored photos cannot be
		// cleared through this method; deletePhotosById does that.
		if (config==null || !config.isOpen() ||lsPhotoInfos==null || lsPhotoInfos.size()<1) {
			return;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		// Only the first element decides which rows are removed, so a photo with a different iId
		// later in the list is added without clearing its owner's old rows.
		sBuilder.append("delete from ").append(sPhotosTable).append(" where ")
				.append(PHOTOS_FILED_ID).append("=").append(lsPhotoInfos.get(0).iId);
		config.sql.ExecNonQuery(sBuilder.toString());
		
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object>  FieldsAndTypes=null;
		FriendExtensionInfo.PhotoInfo photoInfo;
		int iSize = lsPhotoInfos.size();
		for (int i = 0; i < iSize; i++) {
			FieldsAndTypes = new HashMap<String, Object>();
			photoInfo = lsPhotoInfos.get(i);
			FieldsAndTypes.put(PHOTOS_FILED_ID, photoInfo.iId);
			FieldsAndTypes.put(PHOTOS_FILED_PHOTO_ID, photoInfo.iPhotoId);
			FieldsAndTypes.put(PHOTOS_FILED_PHOTO_URL, photoInfo.sUrl);
			lsTmp.add(FieldsAndTypes);
		}
		config.replaceMaps(sPhotosTable, lsTmp);
	}
	
	
	/**
	 * Replaces a single photo. Only the row matching both iId and iPhotoId is deleted before the
	 * new row is written, so the person's other photos stay.
	 */
	public void insertPhoto(FriendExtensionInfo.PhotoInfo photoInfo, int iType) {
		String sPhotosTable = null;
		Config config = null;
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.dataConfig;
			break;
		case FRIEND_TYPE_USER:
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.userConfig;
			break;
		case FRIEND_TYPE_ACCPET:
			config = this.dataConfig;
			sPhotosTable = ACCPET_FRIEND_PHOTOS_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			config = this.dataConfig;
			sPhotosTable = INVITE_FRIEND_PHOTOS_TABLE;
			break;
			default:
				return;
		}
		
		if (photoInfo==null || config==null || !config.isOpen() ) {
			return ;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		// Both ids are ints, so they are appended without quoting.
		sBuilder.append("delete from ").append(sPhotosTable).append(" where ")
				.append(PHOTOS_FILED_ID).append("=").append(photoInfo.iId)
						.append(" and ").append(PHOTOS_FILED_PHOTO_ID).append("=").append(photoInfo.iPhotoId);
		config.sql.ExecNonQuery(sBuilder.toString());
		
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object>  FieldsAndTypes=null;
		FieldsAndTypes = new HashMap<String, Object>();
		FieldsAndTypes.put(PHOTOS_FILED_ID, photoInfo.iId);
		FieldsAndTypes.put(PHOTOS_FILED_PHOTO_ID, photoInfo.iPhotoId);
		FieldsAndTypes.put(PHOTOS_FILED_PHOTO_URL, photoInfo.sUrl);
		lsTmp.add(FieldsAndTypes);
			
		config.replaceMaps(sPhotosTable, lsTmp);
	}

	/**
	 * Returns all photos stored for id. It returns null when there are none, the type is unknown,
	 * the database is closed or reading fails.
	 */
	public ArrayList<FriendExtensionInfo.PhotoInfo> getPhotoList(int id, int iType) {
		String sPhotosTable = null;
		Config config = null;
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.dataConfig;
			break;
		case FRIEND_TYPE_USER:
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.userConfig;
			break;
		case FRIEND_TYPE_ACCPET:
			config = this.dataConfig;
			sPhotosTable = ACCPET_FRIEND_PHOTOS_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			config = this.dataConfig;
			sPhotosTable = INVITE_FRIEND_PHOTOS_TABLE;
			break;
			default:
				return null;
		}
		
		if (config==null || !config.isOpen()) {
			return null;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("select * from ").append(sPhotosTable).append(" where ")
				.append(PHOTOS_FILED_ID).append("=").append(id);
		
		Cursor cur = null;
		
		try {
			cur = config.sql.ExecQuery(sBuilder.toString());
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			cur.moveToFirst();
			
			int iIDIndex = cur.getColumnIndex(PHOTOS_FILED_ID);
			int iPhotoIdIndex = cur.getColumnIndex(PHOTOS_FILED_PHOTO_ID);
			int iUrlIndex = cur.getColumnIndex(PHOTOS_FILED_PHOTO_URL);
			
			ArrayList<FriendExtensionInfo.PhotoInfo> lsPhotoInfos = new ArrayList<FriendExtensionInfo.PhotoInfo>();
			FriendExtensionInfo.PhotoInfo photoInfo;
			do {
				photoInfo = new FriendExtensionInfo.PhotoInfo();
				photoInfo.iId = cur.getInt(iIDIndex);
				photoInfo.iPhotoId = cur.getInt(iPhotoIdIndex);
				photoInfo.sUrl = cur.getString(iUrlIndex);
				// Photos loaded from storage are marked finished, since they already have a stored
				// URL.
				photoInfo.bFinish = true;
				lsPhotoInfos.add(photoInfo);
			} while (cur.moveToNext());
			return lsPhotoInfos;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return null;
	}
	
	/**
	 * Removes every photo row of one person from the table and database iType selects.
	 */
	public void deletePhotosById(int id, int iType) {
		String sPhotosTable = null;
		Config config = null;
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.dataConfig;
			break;
		case FRIEND_TYPE_USER:
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.userConfig;
			break;
		case FRIEND_TYPE_ACCPET:
			config = this.dataConfig;
			sPhotosTable = ACCPET_FRIEND_PHOTOS_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			config = this.dataConfig;
			sPhotosTable = INVITE_FRIEND_PHOTOS_TABLE;
			break;
			default:
				return;
		}
		
		// Negative ids are ignored, so a person without an id cannot clear other rows here.
		if (id < 0 || config==null || !config.isOpen()) {
			return;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("delete from ").append(sPhotosTable).append(" where ")
				.append(PHOTOS_FILED_ID).append("=").append(id);
		config.sql.ExecNonQuery(sBuilder.toString());			
	}
		
	/**
	 * Removes one photo, the row matching both the owner id and the photo id, leaving that
	 * person's other photos stored.
	 */
	public void deletePhotoByPhotoId(FriendExtensionInfo.PhotoInfo photoInfo, int iType) {
		String sPhotosTable = null;
		Config config = null;
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.dataConfig;
			break;
		case FRIEND_TYPE_USER:
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.userConfig;
			break;
		case FRIEND_TYPE_ACCPET:
			config = this.dataConfig;
			sPhotosTable = ACCPET_FRIEND_PHOTOS_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			config = this.dataConfig;
			sPhotosTable = INVITE_FRIEND_PHOTOS_TABLE;
			break;
			default:
				return;
		}

		if (photoInfo==null || config==null || !config.isOpen() ) {
			return ;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("delete from ").append(sPhotosTable).append(" where ")
				.append(PHOTOS_FILED_ID).append("=").append(photoInfo.iId)
					.append(" and ")
					.append(PHOTOS_FILED_PHOTO_ID).append("=").append(photoInfo.iPhotoId);
		config.sql.ExecNonQuery(sBuilder.toString());
	
	}

	
	/**
	 * Creates the tables for one friend type in its database: the friend table, the extension
	 * table keyed by ID and the photo table. It reads the chosen Config field at call time, so it
	 * must run after that field is assigned.
	 */
	private void createFriendExTable(int iType) {
		String sExTable = null;
		Config config = null;
		String sFriendTable = null;
		String sPhotosTable = null;
		
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sExTable = FRIEND_EXTERN_TABLE;
			sFriendTable = FRIEND_TABLE;
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.dataConfig;
			break;
		case FRIEND_TYPE_USER:
			sExTable = FRIEND_EXTERN_TABLE;
			sPhotosTable = FRIEND_PHOTOS_TABLE;
			config = this.userConfig;
			break;
		case FRIEND_TYPE_ACCPET:
			config = this.dataConfig;
			sExTable = ACCPET_FRIEND_EXTERN_TABLE;
			sPhotosTable = ACCPET_FRIEND_PHOTOS_TABLE;
			sFriendTable = ACCPET_FRIEND_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			config = this.dataConfig;
			sExTable = INVITE_FRIEND_EXTERN_TABLE;
			sPhotosTable = INVITE_FRIEND_PHOTOS_TABLE;
			sFriendTable = INVITE_FRIEND_TABLE;
			break;
			default:
				return;
		}
		
		if (config==null || !config.isOpen()) {
			return;
		}
		// FRIEND_TYPE_USER leaves sFriendTable null because the account's own data lives in
		// USER_TABLE. Only the other three types get a friend table.
		if (sFriendTable!=null) {
			
			if (!config.IsExistTable(sFriendTable)) {
				HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
				FieldsAndTypes.put(FRIEND_FILED_ID,  "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_NAME,  "CHAR");
				FieldsAndTypes.put(FRIEND_FILED_NICKNAME,  "CHAR");
				FieldsAndTypes.put(FRIEND_FILED_CONTACTID,  "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_PHOTOID,  "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_LETTER,  "CHAR");
				FieldsAndTypes.put(FRIEND_FILED_NUMBER,  "CHAR");
				FieldsAndTypes.put(FRIEND_FILED_SRC_NUMBER,  "CHAR");
				FieldsAndTypes.put(FRIEND_DETAILED_FIED_ICON,  "CHAR");
				FieldsAndTypes.put(FRIEND_DETAILED_FIED_BANNER,  "CHAR");
				FieldsAndTypes.put(FRIEND_DETAILED_LYRUCWALL, "CHAR");
				FieldsAndTypes.put(FRIEND_DETAILED_SIGN, "CHAR");
				FieldsAndTypes.put(FRIEND_DETAILED_PHOTOS, "CHAR");
				FieldsAndTypes.put(FRIEND_TRANS_FILED_NAME, "CHAR");
				FieldsAndTypes.put(FRIEND_TRANS_FILED_CODE, "CHAR");
				FieldsAndTypes.put(FRIEND_TRANS_FILED_AUTO, "INTEGER");
				
				FieldsAndTypes.put(FRIEND_FILED_IS_CONTACT, "INTEGER");
				FieldsAndTypes.put(FRIEND_BLOCK_FILED_STATE, "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_IS_ZIPPI, "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_UPDATE_TIME, "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_IS_DISSOLVED, "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_GROUP_CHANNEL_ID, "INTEGER");
				// The number column is passed as the key argument and the final flag is false,
				// unlike the send and request log tables, which pass their id with true.
				config.CreateTable(sFriendTable, FieldsAndTypes, FRIEND_FILED_NUMBER, false);
			} else {
				// An existing friend table is upgraded only when Config reports a version change.
				// Each later column is added at most once, guarded by checkColumnExists.
				if (config.isNeedUpdate()) {
					if (!this.checkColumnExists(config.sql, sFriendTable, FRIEND_FILED_SRC_NUMBER)) {
						this.AddColumn(FRIEND_FILED_SRC_NUMBER, "CHAR", sFriendTable, config.sql);
					}
					
					if (!this.checkColumnExists(config.sql, sFriendTable, FRIEND_FILED_ID)) {
						this.AddColumn(FRIEND_FILED_ID, "INTEGER", sFriendTable, config.sql);
					}
					
					if(!checkColumnExists(config.sql, sFriendTable, FRIEND_FILED_IS_DISSOLVED)) {
						this.AddColumn(FRIEND_FILED_IS_DISSOLVED, "INTEGER", sFriendTable, config.sql);
					}
					
					if(!checkColumnExists(config.sql, sFriendTable, FRIEND_FILED_GROUP_CHANNEL_ID)) {
						this.AddColumn(FRIEND_FILED_GROUP_CHANNEL_ID, "INTEGER", sFriendTable, config.sql);
					}
				}
			}
		}
	
		// The extension table is created whether or not the type has a friend table, so the
		// account database gets one too.
		if (!config.IsExistTable(sExTable)) {
			HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
			FieldsAndTypes.put(FRIEND_EXTERN_FILED_ID, "INTEGER");
			FieldsAndTypes.put(FRIEND_EXTERN_FILED_SEX, "CHAR");
			FieldsAndTypes.put(FRIEND_EXTERN_FILED_AGE, "INTEGER");
			FieldsAndTypes.put(FRIEND_EXTERN_FILED_BIRTHDAY, "INTEGER");
			FieldsAndTypes.put(FRIEND_EXTERN_FILED_RELATIONSHIP, "INTEGER");
			FieldsAndTypes.put(FRIEND_EXTERN_FILED_ABOUT_ME, "CHAR");
			FieldsAndTypes.put(FRIEND_EXTERN_FILED_HOBBIES, "CHAR");
			FieldsAndTypes.put(FRIEND_EXTERN_FILED_COUNTRY, "CHAR");
		 	FieldsAndTypes.put(FRIEND_EXTERN_FILED_CITY, "CHAR");
		 	FieldsAndTypes.put(FRIEND_EXTERN_FILED_HIDE, "INTEGER");
		 	FieldsAndTypes.put(FRIEND_EXTERN_FILED_COUNTRY_CODE, "CHAR");
		 	config.CreateTable(sExTable, FieldsAndTypes, FRIEND_EXTERN_FILED_ID, false);
		}
		
		// The photo table has no key column argument, so many rows may share one owner id.
		if (!config.IsExistTable(sPhotosTable)) {
			HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
			FieldsAndTypes.put(PHOTOS_FILED_ID, "INTEGER");
			FieldsAndTypes.put(PHOTOS_FILED_PHOTO_ID, "CHAR");
			FieldsAndTypes.put(PHOTOS_FILED_PHOTO_URL, "INTEGER");
			config.CreateTable(sPhotosTable, FieldsAndTypes, null, false);
		}

	}
	
	/**
	 * Creates or upgrades the my-channel or my-follow table in the data database. CHANNEL_MY_NONE
	 * or any other code returns at once.
	 */
	private void createChannelTable(int iType) {
		String sExTable = null;
		
		switch (iType) {
		case CHANNEL_MY_CHANNNEL:
			sExTable = MY_CHANNEL_TABLE;
			break;
		case CHANNEL_MY_FOLLOW:
			sExTable = MY_FOLLOW_TABLE;
			break;
		default:
			return;
		}
		
		// There is no null check on dataConfig here, so callers must run this only after
		// OpenConfig has opened it.
		if (!dataConfig.IsExistTable(sExTable)) {
			HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
			FieldsAndTypes.put(CHANNEL_ID, "INTEGER");
			FieldsAndTypes.put(CHANNEL_TITLE, "CHAR");
			FieldsAndTypes.put(CHANNEL_DESCRIPTION, "CHAR");
			FieldsAndTypes.put(CHANNEL_ICON, "CHAR");
			FieldsAndTypes.put(CHANNEL_BANNER, "CHAR");
			FieldsAndTypes.put(CHANNEL_GROUPID, "CHAR");
			FieldsAndTypes.put(CHANNEL_LETTER, "CHAR");
			FieldsAndTypes.put(CHANNEL_STATUS, "INTEGER");
			FieldsAndTypes.put(CHANNEL_REASON, "CHAR");
			FieldsAndTypes.put(CHANNEL_CATEGROY, "INTEGER");
			FieldsAndTypes.put(CHANNEL_CREATEDATE, "CHAR");
			FieldsAndTypes.put(CHANNEL_OWERN, "INTEGER");
			dataConfig.CreateTable(sExTable, FieldsAndTypes, CHANNEL_ID, false);
		} else {
			// Older channel tables gain the owner column only during a version change.
			if (dataConfig.isNeedUpdate()) {
				if (!this.checkColumnExists(dataConfig.sql, sExTable, CHANNEL_OWERN)) {
					this.AddColumn(CHANNEL_OWERN, "INTEGER", sExTable, dataConfig.sql);
				}
			}
		}
	}
	
	
	/**
	 * Opens the data database for stUser in a folder named after stUser.sNumber under the app
	 * files directory, then creates or upgrades every data table. A null user does nothing.
	 */
	public void OpenConfig(Context context, User stUser) {
		if (stUser == null) {
			return;
		}
		
		// While a data database is still open, nothing happens even for a different user, so
		// switching accounts needs CloseConfig first.
		if (dataConfig==null || dataConfig.isOpen()==false) {
				// The folder path depends on sNumber; two users with different numbers get
				// separate database files.
				File file=new File(context.getFilesDir().toString(),stUser.sNumber);
				// mkdirs must run before Config opens the file. It returns false without error
				// when the folder already exists.
				file.mkdirs();
				dataConfig=new Config(file.toString(), DBNAME, true, DATA_CONFIG_VERSION);
				// Received-file records use a text id and no key column argument.
				if (!dataConfig.IsExistTable(CHAT_RECORD_REV_TABLE)) {
					HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
					FieldsAndTypes.put(REV_FILED_ID,  "CHAR");
					FieldsAndTypes.put(REV_FILED_SEND,  "CHAR");
					FieldsAndTypes.put(REV_FILED_REV,  "CHAR");
					FieldsAndTypes.put(REV_FILED_HTTP_URL,  "CHAR");
					FieldsAndTypes.put(REV_FILED_SOCKET_URL,  "CHAR");
					FieldsAndTypes.put(REV_FILED_TYPE,  "INTEGER");
					FieldsAndTypes.put(REV_FILED_DATE,  "INTEGER");
					FieldsAndTypes.put(REV_FILED_ISBIG,  "INTEGER");
					FieldsAndTypes.put(REV_FILED_TRY_TIMES,  "INTEGER");
					FieldsAndTypes.put(REV_FILED_SHOW_PERCENT,  "INTEGER");
					dataConfig.CreateTable(CHAT_RECORD_REV_TABLE, FieldsAndTypes, null, false);
				}
				
				// A new recent chat table gets every column including NameList. An existing one
				// goes through the version check below.
				if (!dataConfig.IsExistTable(CHAT_RECENT_TABLE)) {
					HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
					FieldsAndTypes.put(RECENT_CONTENT,  "CHAR");
					FieldsAndTypes.put(RECENT_DATE,  "INTEGER");
					FieldsAndTypes.put(RECENT_NUMBER,  "CHAR");
					FieldsAndTypes.put(RECENT_UNREAD,  "INTEGER");
					FieldsAndTypes.put(RECENT_NAME_LIST,  "CHAR");
					dataConfig.CreateTable(CHAT_RECENT_TABLE, FieldsAndTypes, RECENT_NUMBER, false);					
				} else if (dataConfig.isNeedUpdate() && dataConfig.getPreVersion() < 7) {
					if (!this.checkColumnExists(dataConfig.sql, CHAT_RECENT_TABLE, RECENT_NAME_LIST)) {
						this.AddColumn(RECENT_NAME_LIST, "CHAR", CHAT_RECENT_TABLE, dataConfig.sql);
					}
				} 
				
				// These three calls read this.dataConfig, so they must follow the assignment
				// above. Each one creates or upgrades the friend, extension and photo tables for
				// its type.
				this.createFriendExTable(FRIEND_TYPE_FRIEND);
				this.createFriendExTable(FRIEND_TYPE_ACCPET);
				this.createFriendExTable(FRIEND_TYPE_INVITE);
				
				// The send table passes its id column with the flag true; insertSend leaves id out
				// of the row and reads it back afterwards.
				if (!dataConfig.IsExistTable(SEND_TABLE)) {
					HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
					FieldsAndTypes.put(SEND_FILED_ID,  "INTEGER");
					FieldsAndTypes.put(SEND_FILED_CHAT_ID,  "INTEGER");
					FieldsAndTypes.put(SEND_FILED_GROUND_ID,  "CHAR");
					FieldsAndTypes.put(SEND_FILED_SID,  "CHAR");
					FieldsAndTypes.put(SEND_FILED_TYPE,  "INTEGER");
					FieldsAndTypes.put(SEND_FILED_CONTENT,  "CHAR");
					FieldsAndTypes.put(SEND_FILED_SENDER,  "CHAR");
					FieldsAndTypes.put(SEND_FILED_NAME,  "CHAR");
					FieldsAndTypes.put(SEND_FILED_RECEIVER,  "CHAR");
					FieldsAndTypes.put(SEND_FILED_DATE,  "INTEGER");
					FieldsAndTypes.put(SEND_FILED_IS_RESEND,  "INTEGER");
					FieldsAndTypes.put(SEND_FILED_URL,  "CHAR");
					dataConfig.CreateTable(SEND_TABLE, FieldsAndTypes, SEND_FILED_ID, true);					
				} else {
					// Older send tables gain the group id, server id and URL columns, each only
					// when checkColumnExists does not find it.
					if (dataConfig.isNeedUpdate()) {
						if (!this.checkColumnExists(dataConfig.sql, SEND_TABLE, SEND_FILED_GROUND_ID)) {
							this.AddColumn(SEND_FILED_GROUND_ID, "CHAR", SEND_TABLE, dataConfig.sql);
						}
						
						if (!this.checkColumnExists(dataConfig.sql, SEND_TABLE, SEND_FILED_SID)) {
							this.AddColumn(SEND_FILED_SID, "CHAR", SEND_TABLE, dataConfig.sql);
						}
						
						if (!this.checkColumnExists(dataConfig.sql, SEND_TABLE, SEND_FILED_URL)) {
							this.AddColumn(SEND_FILED_URL, "CHAR", SEND_TABLE, dataConfig.sql);
						}
					}
				}
				
				// Request logs follow the same id pattern as the send table, and insertRequestLog
				// reads the new id back.
				if (!dataConfig.IsExistTable(REQUEST_LOG_TABLE)) {
					HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
					FieldsAndTypes.put(REQUEST_LOG_FILED_ID,  "INTEGER");
					FieldsAndTypes.put(REQUEST_LOG_FILED_TYPE,  "INTEGER");
					FieldsAndTypes.put(REQUEST_LOG_FILED_CONTENT,  "CHAR");
					FieldsAndTypes.put(REQUEST_LOG_FILED_DATE,  "INTEGER");
					FieldsAndTypes.put(REQUEST_LOG_FILED_NUMBER,  "CHAR");
					FieldsAndTypes.put(REQUEST_LOG_FILED_NAME,  "CHAR");
					FieldsAndTypes.put(REQUEST_LOG_FILED_CID,  "INTEGER");
					dataConfig.CreateTable(REQUEST_LOG_TABLE, FieldsAndTypes, REQUEST_LOG_FILED_ID, true);					
				} else {
					if (dataConfig.isNeedUpdate()) {
						if (!checkColumnExists(dataConfig.sql, REQUEST_LOG_TABLE, REQUEST_LOG_FILED_NUMBER)) {
							this.AddColumn(REQUEST_LOG_FILED_NUMBER, "CHAR", REQUEST_LOG_TABLE, dataConfig.sql);
						}
			
						if (!checkColumnExists(dataConfig.sql, REQUEST_LOG_TABLE, REQUEST_LOG_FILED_NAME)) {
							this.AddColumn(REQUEST_LOG_FILED_NAME, "CHAR", REQUEST_LOG_TABLE, dataConfig.sql);
						}
						
						if (!checkColumnExists(dataConfig.sql, REQUEST_LOG_TABLE, REQUEST_LOG_FILED_CID)) {
							this.AddColumn(REQUEST_LOG_FILED_CID, "INTEGER", REQUEST_LOG_TABLE, dataConfig.sql);
						}
					}
				}
				
				// Created with id as the key argument and the flag true; no upgrade columns exist
				// for it yet.
				if (!dataConfig.IsExistTable(GAMESTATION_TABLE)) {
					HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
					FieldsAndTypes.put(GAMESATTION_ID,  "INTEGER");
					FieldsAndTypes.put(GAMESTATION_PRODUCT_ID,  "INTEGER");
					FieldsAndTypes.put(GAMESTATION_TITLE,  "CHAR");
					FieldsAndTypes.put(GAMESTATION_CONTENT,  "CHAR");
					FieldsAndTypes.put(GAMESTATION_DATE,  "CHAR");
					FieldsAndTypes.put(GAMESTATION_PROGRESS,  "INTEGER");
					FieldsAndTypes.put(GAMESTATION_PRICE, "CHAR");
					FieldsAndTypes.put(GAMESTATION_SALE_PRICE, "CHAR");
					FieldsAndTypes.put(GAMESTATION_IMGNAME, "CHAR");
					FieldsAndTypes.put(GAMESTATION_IMGPATH, "CHAR");
					FieldsAndTypes.put(GAMESTATION_IMGURL, "CHAR");
					FieldsAndTypes.put(GAMESTATION_PUBLISHER, "CHAR");
					FieldsAndTypes.put(GAMESTATION_PRESSLIKE, "INTEGER");
					FieldsAndTypes.put(GAMESTATION_ISINBUYCAR, "INTEGER");
					FieldsAndTypes.put(GAMESTATION_FILE, "CHAR");
					FieldsAndTypes.put(GAMESTATION_FILENAME, "CHAR");
					FieldsAndTypes.put(GAMESTATION_ISREADED, "INTEGER");
					FieldsAndTypes.put(GAMESTATION_PERIODICAL, "CHAR");
					dataConfig.CreateTable(GAMESTATION_TABLE, FieldsAndTypes, GAMESATTION_ID, true);					
				} else {
					if (dataConfig.isNeedUpdate()) {
						
					}
				}
				// Channel tables come after dataConfig is set because createChannelTable uses it
				// without a null check.
				this.createChannelTable(CHANNEL_MY_CHANNNEL);
				this.createChannelTable(CHANNEL_MY_FOLLOW);
				
				// The broadcast list table passes id with the flag true, and insertBroadcast reads
				// the new id back.
				if (!dataConfig.IsExistTable(BROADCAST_LIST_TABLE)) {
					HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
					FieldsAndTypes.put(BROADCAST_ID,  "INTEGER");
					FieldsAndTypes.put(BROADCAST_SID,  "CHAR");
					FieldsAndTypes.put(BROADCAST_TITLE,  "CHAR");
					FieldsAndTypes.put(BROADCAST_DESCRIPTION,  "CHAR");
					FieldsAndTypes.put(BROADCAST_ICON,  "CHAR");
					FieldsAndTypes.put(BROADCAST_BANNER,  "INTEGER");
					FieldsAndTypes.put(BROADCAST_LETTER,  "CHAR");
					FieldsAndTypes.put(BROADCAST_CREATE_DATE,  "INTEGER");
					dataConfig.CreateTable(BROADCAST_LIST_TABLE, FieldsAndTypes, BROADCAST_ID, true);					
				} else {
					if (dataConfig.isNeedUpdate()) {
						
					}
				}
				
				// Member rows have no key column, so duplicates are possible.
				// insertBroadcastMemberById appends without checking.
				if (!dataConfig.IsExistTable(BROADCAST_MEMBER_TABLE)) {
					HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
					FieldsAndTypes.put(BROADCAST_MEMBER_BR_ID, "INTEGER");
					FieldsAndTypes.put(BROADCAST_MEMBER_FR_ID, "INTEGER");
					FieldsAndTypes.put(BROADCAST_MEMBER_FR_NUMBER, "CHAR");
					dataConfig.CreateTable(BROADCAST_MEMBER_TABLE, FieldsAndTypes, null, false);
				} else {
					if (dataConfig.isNeedUpdate()) {
						if (!checkColumnExists(dataConfig.sql, BROADCAST_MEMBER_TABLE, BROADCAST_MEMBER_FR_NUMBER)) {
							this.AddColumn(BROADCAST_MEMBER_FR_NUMBER, "CHAR", BROADCAST_MEMBER_TABLE, dataConfig.sql);
						}
					}
				}
			}
		}
	
	/**
	 * Closes the data database and clears the field. isOpen() then returns false, and the next
	 * OpenConfig opens a fresh database, possibly for another number.
	 */
	public void CloseConfig(Context context) {
		if (dataConfig!=null) {
			dataConfig.close();
			dataConfig = null;
		}
	}
	
	
	/**
	 * Looks for the column in the CREATE statement text that sqlite_master stores for the table.
	 * The test is LIKE with % on both sides, so it is true whenever the name appears anywhere in
	 * that text. Because SQLite's LIKE ignores ASCII case, url would also match URL. Returns false
	 * if the query fails.
	 */
	public static boolean checkColumnExists(SQL sql, String tableName, String columnName) {
        boolean result = false ;  
        Cursor cursor = null ;  
        try{  
             // The table name and pattern are bound as arguments, so the name must match the
             // stored name exactly while the column test is a substring match.
             cursor = sql.ExecQuery2("select * from sqlite_master where name = ? and sql like ?"  ,new String[]{tableName ,  "%" + columnName + "%" });  
            if (null != cursor && cursor.moveToFirst() ) {  
                result = true ;  
            }      
        }   catch (Exception e) {  
           e.printStackTrace();
        }   finally  {  
            // The cursor is closed only if still open, on success and on failure alike.
            if  (null  != cursor && !cursor.isClosed()) {  
               cursor.close() ;   
           }  
        }    
        
        return   result ;   
  
    }
	
	/**
	 * Runs ALTER TABLE ... ADD COLUMN. For example, ("url", "CHAR", "send") gives ALTER TABLE send
	 * ADD COLUMN url CHAR. Existing rows get NULL in the new column, and errors such as an already
	 * present column are printed.
	 */
	public static void  AddColumn(String sName, String sType, String sTable, SQL sql){
		try {
			if (sql==null) {
				return;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("ALTER TABLE ").
						append(sTable).
						append(" ADD COLUMN ").
						append(sName).
						append(" ").
						append(sType);
			sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Result of getFriendsByType: the full sorted list, the searched friend as passed in, and the
	 * index where it was found, or -1 when it was not found.
	 */
	public static class SearchFriendInfo {
		public FriendInfo searchfriendInfo;
		public ArrayList<FriendInfo> lsFriendInfos;
		public int searchIndex;
		public int iFriendType;
	}
		
	/**
	 * Inserts one broadcast list and returns its new row id. The id is also stored in
	 * broadcastInfo.iId. It returns -1 when closed or when the id lookup fails.
	 */
	public int insertBroadcast(BroadcastListAdpter.BroadcastInfo broadcastInfo) {
		// On a closed database, a non-null broadcastInfo still gets iId -1 so callers can tell it
		// was not stored.
		if (broadcastInfo==null || !this.isOpen()) {
			if (broadcastInfo!=null) {
				broadcastInfo.iId = -1;
			}
			return -1;
		}
		
		int iId = -1;
		Cursor cur = null;
		try {
			ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
			// The id column is left out of the map so the database assigns it.
			HashMap<String, Object>  FieldsAndTypes = new HashMap<String, Object>();
			FieldsAndTypes.put(BROADCAST_SID, broadcastInfo.sId);
			FieldsAndTypes.put(BROADCAST_TITLE, broadcastInfo.sTitle);
			FieldsAndTypes.put(BROADCAST_DESCRIPTION, broadcastInfo.sDescript);
			FieldsAndTypes.put(BROADCAST_ICON, broadcastInfo.sIcon);
			FieldsAndTypes.put(BROADCAST_BANNER, broadcastInfo.sBanner);
			FieldsAndTypes.put(BROADCAST_LETTER, broadcastInfo.sLetter);
			FieldsAndTypes.put(BROADCAST_CREATE_DATE, broadcastInfo.iCreateDate);
			
			lsTmp.add(FieldsAndTypes);
			
			dataConfig.InsertMaps(BROADCAST_LIST_TABLE, lsTmp);
			// SQLite's last_insert_rowid() gives the rowid of the latest insert on this
			// connection. Selecting it from the table returns one identical row per stored row, so
			// reading the first is enough.
			cur = dataConfig.sql.ExecQuery2("select last_insert_rowid() from "+BROADCAST_LIST_TABLE, null);

			// If no row comes back, iId stays -1 and that value is written into broadcastInfo
			// below.
			if (cur.moveToFirst()) {
				iId = cur.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		// This runs after the try, so broadcastInfo.iId always ends equal to the returned value.
		broadcastInfo.iId = iId;
		return iId;
	}
	
	/**
	 * Removes only the broadcast list row. Its members stay until deleteBroadcastAllMemberById is
	 * called with the same id.
	 */
	public void deleteBroadcastById(int iId) {
		try {
			if (!this.isOpen()) {
				return;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("delete from ").append(BROADCAST_LIST_TABLE)
					.append(" where ").append(BROADCAST_ID).append("=").append(iId);
			dataConfig.sql.ExecNonQuery(sBuilder.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every broadcast list in table order, or null when closed or empty.
	 */
	public ArrayList<BroadcastListAdpter.BroadcastInfo> getBroadcatList() {
		if(!this.isOpen()) {
			return null;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("select * from ").append(BROADCAST_LIST_TABLE);
		Cursor cur = null;
		// rows read before an error are still returned
		ArrayList<BroadcastListAdpter.BroadcastInfo> lsBroadcast = null;
		try {
			cur = dataConfig.sql.ExecQuery(sBuilder.toString());
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			lsBroadcast = new ArrayList<BroadcastListAdpter.BroadcastInfo>();
			cur.moveToFirst();
			int iIdIndex = cur.getColumnIndex(BROADCAST_ID);
			int iSIdIndex = cur.getColumnIndex(BROADCAST_SID);
			int iTitleIndex = cur.getColumnIndex(BROADCAST_TITLE);
			int iDescriptIndex = cur.getColumnIndex(BROADCAST_DESCRIPTION);
			int iIconIndex = cur.getColumnIndex(BROADCAST_ICON);
			int iBannerIndex = cur.getColumnIndex(BROADCAST_BANNER);
			int iLetterIndex = cur.getColumnIndex(BROADCAST_LETTER);
			int iDateIndex = cur.getColumnIndex(BROADCAST_CREATE_DATE);
			
			do {
				BroadcastListAdpter.BroadcastInfo broadcastInfo = new BroadcastListAdpter.BroadcastInfo();
				broadcastInfo.iId = cur.getInt(iIdIndex);
				broadcastInfo.sId = cur.getString(iSIdIndex);
				broadcastInfo.sTitle = cur.getString(iTitleIndex);
				broadcastInfo.sDescript = cur.getString(iDescriptIndex);
				broadcastInfo.sIcon = cur.getString(iIconIndex);
				broadcastInfo.sBanner = cur.getString(iBannerIndex);
				broadcastInfo.sLetter = cur.getString(iLetterIndex);
				broadcastInfo.iCreateDate = cur.getLong(iDateIndex);
				lsBroadcast.add(broadcastInfo);
			} while (cur.moveToNext());
			
			return lsBroadcast;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return lsBroadcast;
	}
	
	/**
	 * Appends one member row per friend with the list id, customer id and phone number. Existing
	 * members are not removed, so adding the same friend twice stores two rows. A list id of -1 or
	 * an empty list does nothing.
	 */
	public void insertBroadcastMemberById(int iBrId, ArrayList<FriendInfo> lsFriend) {
		if (iBrId == -1 || lsFriend==null || lsFriend.size()<1) {
			return;
		}
		
		try {
			ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
			HashMap<String, Object>  FieldsAndTypes=null;
			// Each member keeps both id and number so getBroadcastMemberById can match by number
			// when the id is -1.
			for (FriendInfo friendInfo : lsFriend) {
				FieldsAndTypes = new HashMap<String, Object>();
				FieldsAndTypes.put(BROADCAST_MEMBER_BR_ID, iBrId);
				FieldsAndTypes.put(BROADCAST_MEMBER_FR_ID, friendInfo.getCustomerID());
				FieldsAndTypes.put(BROADCAST_MEMBER_FR_NUMBER, friendInfo.getPhoneNumber());
			
				lsTmp.add(FieldsAndTypes);
			}
			
			dataConfig.InsertMaps(BROADCAST_MEMBER_TABLE, lsTmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the given friends from one broadcast list. A closed database, null list or empty
	 * list does nothing.
	 */
	public void deleteBroadcastMemberById(int iBrId, ArrayList<FriendInfo> lsFriend) {
		try {
			if (!this.isOpen()) {
				return;
			}
			
			if (lsFriend==null || lsFriend.size()<1) {
				return;
			}
			
			// All deletes run inside one transaction and are committed together once
			// TransactionSuccessful marks it.
			dataConfig.sql.BeginTransaction();
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			for (FriendInfo friendInfo : lsFriend) {
				// One builder is reused for every statement, so its length is reset before each
				// friend's statement is built.
				sBuilder.setLength(0);
				// A friend with a customer id is matched by id. A friend with id -1 is matched by
				// its quoted phone number instead, mirroring how members were stored.
				if (friendInfo.getCustomerID()!=-1) {
					sBuilder.append("delete from ").append(BROADCAST_MEMBER_TABLE)
							.append(" where ").append(BROADCAST_MEMBER_FR_ID).append("=")
							.append(friendInfo.getCustomerID())
							.append(" and ")
							.append(BROADCAST_MEMBER_BR_ID)
							.append("=").append(iBrId);
				} else {
					sBuilder.append("delete from ").append(BROADCAST_MEMBER_TABLE)
					.append(" where ").append(BROADCAST_MEMBER_FR_NUMBER).append("=")
					.append(sqlLiteral(friendInfo.getPhoneNumber()))
					.append(" and ")
					.append(BROADCAST_MEMBER_BR_ID)
					.append("=").append(iBrId);
				}
				dataConfig.sql.ExecNonQuery(sBuilder.toString());
			}
			dataConfig.sql.TransactionSuccessful();
			dataConfig.sql.EndTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes every member row of one broadcast list, leaving the list row itself.
	 */
	public void deleteBroadcastAllMemberById(int iBrId) {
		try {
			if (!this.isOpen()) {
				return;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("delete from ").append(BROADCAST_MEMBER_TABLE)
					.append(" where ").append(BROADCAST_MEMBER_BR_ID).append("=")
				.append(iBrId);
			dataConfig.sql.ExecNonQuery(sBuilder.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first broadcast whose sId equals SId, or null when closed, not found or on
	 * error.
	 */
	public BroadcastListAdpter.BroadcastInfo getBroadcastBySId(String SId) {
		if(!this.isOpen()) {
			return null;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("select * from ").append(BROADCAST_LIST_TABLE)
					.append(" where ").append(BROADCAST_SID).append("=?");
		
		Cursor cur = null;
		try {
			// The value is bound rather than concatenated. String.valueOf turns a null SId into
			// the text "null", which matches only a row storing that text.
			cur = dataConfig.sql.ExecQuery2(sBuilder.toString(), new String[]{String.valueOf(SId)});
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			cur.moveToFirst();
			int iIdIndex = cur.getColumnIndex(BROADCAST_ID);
			int iSIdIndex = cur.getColumnIndex(BROADCAST_SID);
			int iTitleIndex = cur.getColumnIndex(BROADCAST_TITLE);
			int iDescriptIndex = cur.getColumnIndex(BROADCAST_DESCRIPTION);
			int iIconIndex = cur.getColumnIndex(BROADCAST_ICON);
			int iBannerIndex = cur.getColumnIndex(BROADCAST_BANNER);
			int iLetterIndex = cur.getColumnIndex(BROADCAST_LETTER);
			int iDateIndex = cur.getColumnIndex(BROADCAST_CREATE_DATE);
				
			BroadcastListAdpter.BroadcastInfo broadcastInfo = new BroadcastListAdpter.BroadcastInfo();
			broadcastInfo.iId = cur.getInt(iIdIndex);
			broadcastInfo.sId = cur.getString(iSIdIndex);
			broadcastInfo.sTitle = cur.getString(iTitleIndex);
			broadcastInfo.sDescript = cur.getString(iDescriptIndex);
			broadcastInfo.sIcon = cur.getString(iIconIndex);
			broadcastInfo.sBanner = cur.getString(iBannerIndex);
			broadcastInfo.sLetter = cur.getString(iLetterIndex);
			broadcastInfo.iCreateDate = cur.getLong(iDateIndex);
			return broadcastInfo;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return null;
	}
	
	/**
	 * Resolves member rows of one list to FriendInfo objects from the application's in-memory
	 * friend list, not from the friend table. A member with no match there is left out of the
	 * result.
	 */
	public ArrayList<FriendInfo> getBroadcastMemberById(int iId) {
		if(!this.isOpen()) {
			return null;
		}
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("select * from ").append(BROADCAST_MEMBER_TABLE)
					.append(" where ").append(BROADCAST_MEMBER_BR_ID)
					.append("=").append(iId);
		Cursor cur = null;
		// members matched before an error are still returned
		ArrayList<FriendInfo> lsFriend = null;
		try {
			cur = dataConfig.sql.ExecQuery(sBuilder.toString());
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			lsFriend = new ArrayList<FriendInfo>();
			cur.moveToFirst();
			int iFRIdIndex = cur.getColumnIndex(BROADCAST_MEMBER_FR_ID);
			int iFrNumberIndex = cur.getColumnIndex(BROADCAST_MEMBER_FR_NUMBER);
			
			// The in-memory list is fetched once and scanned for each member row, so the cost
			// grows with members times friends.
			ArrayList<FriendInfo> lsAll = MeChatApp.mInstance.getFriendList();
					
			do {
				int iFrId = cur.getInt(iFRIdIndex);
				String sNumber = cur.getString(iFrNumberIndex);
				int iTmpId;
				for (FriendInfo friendInfo : lsAll) {
					iTmpId = friendInfo.getCustomerID();
					// When both ids are set they must be equal. When either is -1, phone numbers
					// are compared instead, so a member stored with fr_id -1 and number 555
					// matches the first listed friend whose number is 555.
					if (iTmpId!=-1 && iFrId!=-1) {
						if (iTmpId==iFrId) {
							lsFriend.add(friendInfo);
							break;
						}
					} else {
						if (sNumber.equals(friendInfo.getPhoneNumber())) {
							lsFriend.add(friendInfo);
							break;
						}
					}
				}
			} while (cur.moveToNext());
			return lsFriend;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return lsFriend;
	}
	
	
	
	/**
	 * Writes friendInfo as one row of the friend, accepted or invited table. FRIEND_TYPE_USER and
	 * other codes return without writing, as do a null friend and a closed database.
	 */
	public void replaceFriendByType(FriendInfo friendInfo, int iType, boolean bUpdateSort) {
		
		if (friendInfo==null || !this.isOpen()) {
			return;
		}
		
		String sFriendTable = null;
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sFriendTable = FRIEND_TABLE;
			break;
		case FRIEND_TYPE_ACCPET:
			sFriendTable = ACCPET_FRIEND_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			sFriendTable = INVITE_FRIEND_TABLE;
			break;			
		default:
			return;
		}
	
		// Sort letters are recomputed from the name when bUpdateSort is set or none exist. The
		// value is stored back into friendInfo as well as into the row.
		String sSort = friendInfo.getSortLetters();
        if (bUpdateSort || sSort==null || sSort.length()<1) {
        	String sortString = HanziToPinyin.getFirstPinYin(friendInfo.getName());
        	friendInfo.setSortLetters(sortString);
        }
		
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put(FRIEND_FILED_ID, friendInfo.getCustomerID());
		hashMap.put(FRIEND_FILED_NAME, friendInfo.getName());
		hashMap.put(FRIEND_FILED_NICKNAME, friendInfo.getNickName());
		hashMap.put(FRIEND_FILED_CONTACTID, friendInfo.getID());
		hashMap.put(FRIEND_FILED_PHOTOID, friendInfo.getPhotoID());
		hashMap.put(FRIEND_FILED_LETTER, friendInfo.getSortLetters());
		hashMap.put(FRIEND_FILED_NUMBER, friendInfo.getPhoneNumber());
		hashMap.put(FRIEND_FILED_SRC_NUMBER, friendInfo.getSrcNumber());
		
		hashMap.put(FRIEND_DETAILED_FIED_ICON, friendInfo.getIcon());
		hashMap.put(FRIEND_DETAILED_FIED_BANNER, friendInfo.getBanner());
		hashMap.put(FRIEND_DETAILED_LYRUCWALL, friendInfo.getLyricWall());
		hashMap.put(FRIEND_DETAILED_SIGN, friendInfo.getSignature());
		hashMap.put(FRIEND_DETAILED_PHOTOS, friendInfo.getPhotos());

		hashMap.put(FRIEND_TRANS_FILED_NAME, friendInfo.getLangName());
		hashMap.put(FRIEND_TRANS_FILED_CODE, friendInfo.getLangCode());
		hashMap.put(FRIEND_FILED_UPDATE_TIME, friendInfo.getUpdateTime());
		hashMap.put(FRIEND_FILED_GROUP_CHANNEL_ID, friendInfo.iGroupChannelId);
		// Each boolean flag is stored as 1 or 0 through the same variable; the readers below treat
		// any non-zero value as true.
		int iValue;
		if (friendInfo.isAuto()) {
			iValue = 1;
		} else {
			iValue = 0;
		}
		hashMap.put(FRIEND_TRANS_FILED_AUTO, iValue);
		
		if (friendInfo.isContact()) {
			iValue = 1;
		} else {
			iValue = 0;
		}
		hashMap.put(FRIEND_FILED_IS_CONTACT, iValue);
		
		if (friendInfo.isBlocked()) {
			iValue = 1;
		}else {
			iValue = 0;
		}
		hashMap.put(FRIEND_BLOCK_FILED_STATE, iValue);
		
		if (friendInfo.isZippiUser()) {
			iValue = 1;
		} else {
			iValue = 0;
		}
		hashMap.put(FRIEND_FILED_IS_ZIPPI, iValue);
		
		if (friendInfo.isDisolved()) {
			iValue = 1;
		} else {
			iValue = 0;
		}
		hashMap.put(FRIEND_FILED_IS_DISSOLVED, iValue);
		
		lsTmp.add(hashMap);
		// The row goes through replaceMaps into a table created with the number column as its key
		// argument.
		dataConfig.replaceMaps(sFriendTable, lsTmp);
	
	}
	
	
	/**
	 * Shortcut for the main friend table that keeps any sort letters already set.
	 */
	public void replaceFriendRecord(FriendInfo friendInfo) {
		replaceFriendByType(friendInfo, FRIEND_TYPE_FRIEND, false);
	}
	
	
	/**
	 * Copies a person from one type's tables to another's: the friend row with sort letters
	 * recomputed, its extension row and its photos. The returned FriendInfo carries the copied
	 * extension info with the photo list attached, or null when the source row is not found.
	 */
	public FriendInfo transferFriend(int iSrcType, int iDesType, int iID, boolean bDelSrc) {
		FriendInfo friendInfo = this.getFriendsById(iSrcType, iID);
		if (friendInfo!=null) {
			// Passing true recomputes the sort letters, so the moved row is sorted by its current
			// name in the target table.
			this.replaceFriendByType(friendInfo, iDesType, true);
			FriendExtensionInfo friendExtensionInfo = getFriendExtensionInfo(iID, iSrcType);
			if (friendExtensionInfo!=null) {
				replaceFriendExtensionInfo(iID, friendExtensionInfo, iDesType);
			}
			// insertPhotoList clears the target rows for the first photo's owner id before
			// writing, so earlier target photos for iID are replaced.
			ArrayList<FriendExtensionInfo.PhotoInfo> lsPhotoInfos = getPhotoList(iID, iSrcType);
			if (lsPhotoInfos!=null) {
				insertPhotoList(lsPhotoInfos, iDesType);
			}
			
			// Attaching the photo list only when extension info exists means a friend without an
			// extension row comes back without photos attached.
			friendInfo.friendExtensionInfo = friendExtensionInfo;
			if (friendInfo!=null && friendExtensionInfo!=null) {
				friendInfo.friendExtensionInfo.setPhotoList(lsPhotoInfos);
			}
		}  
		// Removal goes through the application object's delete methods rather than this class's,
		// and it runs whether or not a source friend was found.
		if (bDelSrc) {
			MeChatApp.mInstance.deleteFriendByID(iSrcType, friendInfo);
			
			MeChatApp.mInstance.deleteFriendExtensionInfo(iID, iSrcType);
			
			MeChatApp.mInstance.deletePhotosById(iID, iSrcType);
		}
		return friendInfo;
	}
	
	/**
	 * Loads the first row of the type's table whose customer id equals iID, or null for an unknown
	 * type, a closed database, no match or an error.
	 */
	public FriendInfo getFriendsById(int iType, int iID) {
		String sFriendTable = null;
		
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sFriendTable = FRIEND_TABLE;
			break;
		case FRIEND_TYPE_ACCPET:
			sFriendTable = ACCPET_FRIEND_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			sFriendTable = INVITE_FRIEND_TABLE;
			break;
			default:
				return null;
		}
		
		
		if(!this.isOpen()) {
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("select * from ").append(sFriendTable).append(" where ")
					.append(FRIEND_FILED_ID).append("=").append(iID);
		
		Cursor cur = null;
		try {
			cur = dataConfig.sql.ExecQuery(builder.toString());
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			
			cur.moveToFirst();
			int iIdIndex = cur.getColumnIndex(FRIEND_FILED_ID);
			
			int iNameIndex = cur.getColumnIndex(FRIEND_FILED_NAME);
			int iNickIndex = cur.getColumnIndex(FRIEND_FILED_NICKNAME);
			int iContactIdIndex = cur.getColumnIndex(FRIEND_FILED_CONTACTID);
			int iPhotoIdIndex = cur.getColumnIndex(FRIEND_FILED_PHOTOID);
			int iLetterIndex = cur.getColumnIndex(FRIEND_FILED_LETTER);
			int iNumberIndex = cur.getColumnIndex(FRIEND_FILED_NUMBER);
			int iSrcNumberIndex = cur.getColumnIndex(FRIEND_FILED_SRC_NUMBER);
			int iIconIndex = cur.getColumnIndex(FRIEND_DETAILED_FIED_ICON);
			int iBannerIndex = cur.getColumnIndex(FRIEND_DETAILED_FIED_BANNER);
			int iLyricWallIndex = cur.getColumnIndex(FRIEND_DETAILED_LYRUCWALL);
			int iSignIndex = cur.getColumnIndex(FRIEND_DETAILED_SIGN);
			int iPhotosIndex = cur.getColumnIndex(FRIEND_DETAILED_PHOTOS);
			int iLangNameIndex  = cur.getColumnIndex(FRIEND_TRANS_FILED_NAME);
			int iLangCodeIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_CODE);
			int iTranAutoIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_AUTO);
			int iIsContactIndex = cur.getColumnIndex(FRIEND_FILED_IS_CONTACT);
			int iIsBlockedIndex = cur.getColumnIndex(FRIEND_BLOCK_FILED_STATE);
			int iIsZipperIndex = cur.getColumnIndex(FRIEND_FILED_IS_ZIPPI);
			int iTimeIndex = cur.getColumnIndex(FRIEND_FILED_UPDATE_TIME);
			int iGroupChannelId = cur.getColumnIndex(FRIEND_FILED_GROUP_CHANNEL_ID);
						
			FriendInfo searchFriendInfo = new FriendInfo();
			searchFriendInfo.setCustomerID(cur.getInt(iIdIndex));
			searchFriendInfo.setName(cur.getString(iNameIndex));
			searchFriendInfo.setNickName(cur.getString(iNickIndex));
			searchFriendInfo.setID(cur.getLong(iContactIdIndex));
			searchFriendInfo.setPhotoID(cur.getLong(iPhotoIdIndex));
			searchFriendInfo.setSortLetters(cur.getString(iLetterIndex));
			searchFriendInfo.setPhoneNumber(cur.getString(iNumberIndex));
			searchFriendInfo.setSrcNumber(cur.getString(iSrcNumberIndex));
			
			searchFriendInfo.setIcon(cur.getString(iIconIndex));
			searchFriendInfo.setBanner(cur.getString(iBannerIndex));
			searchFriendInfo.setLyricWall(cur.getString(iLyricWallIndex));
			searchFriendInfo.setSignature(cur.getString(iSignIndex));
			searchFriendInfo.setPhotos(cur.getString(iPhotosIndex));
			
			searchFriendInfo.setLangName(cur.getString(iLangNameIndex));
			searchFriendInfo.setLangCode(cur.getString(iLangCodeIndex));
			
			searchFriendInfo.setUpdateTime(cur.getLong(iTimeIndex));
			searchFriendInfo.iGroupChannelId = cur.getInt(iGroupChannelId);
			int iValue = cur.getInt(iTranAutoIndex);
			if (iValue == 0) {
				searchFriendInfo.setAuto(false);
			} else {
				searchFriendInfo.setAuto(true);
			}
			
			// When is_contact is 0 the stored name is discarded and set to null. getFriendsByType,
			// getFriends and getZippiList apply the same rule.
			iValue = cur.getInt(iIsContactIndex);
			if (iValue == 0) {
				searchFriendInfo.setContact(false);
				searchFriendInfo.setName(null);
			} else {
				searchFriendInfo.setContact(true);
			}
			
			iValue = cur.getInt(iIsBlockedIndex);
			if (iValue == 0) {
				searchFriendInfo.setBlocked(false);
			} else {
				searchFriendInfo.setBlocked(true);
			}
			
			
			iValue = cur.getInt(iIsZipperIndex);
			if (iValue == 0) {
				searchFriendInfo.setZippiUser(false);
			} else {
				searchFriendInfo.setZippiUser(true);
			}
			return searchFriendInfo;			
		} catch (Exception e) {
			e.printStackTrace();
		}	finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return null;
	}
	
	/**
	 * Loads the whole table of a type ordered by sort letter and, when searInfo is given, records
	 * the index of the first row matching it. It returns null for an unknown type, a closed
	 * database or an empty table.
	 */
	public SearchFriendInfo getFriendsByType(int iType, FriendInfo searInfo) {
		String sFriendTable = null;
		
		switch (iType) {
		case FRIEND_TYPE_FRIEND:
			sFriendTable = FRIEND_TABLE;
			break;
		case FRIEND_TYPE_ACCPET:
			sFriendTable = ACCPET_FRIEND_TABLE;
			break;
		case FRIEND_TYPE_INVITE:
			sFriendTable = INVITE_FRIEND_TABLE;
			break;			
		default:
			return null;
		}
		
		if(!this.isOpen()) {
			return null;
		}
	
		ArrayList<FriendInfo> lsFriendInfos=null;
		StringBuilder builder = new StringBuilder();
		// Ordering by the letter column gives the list order that searchIndex refers to.
		builder.append("select * from ").append(sFriendTable).append(" order by ")
					.append(FRIEND_FILED_LETTER);
		
		Cursor cur = null;
		int iSerchIndex = -1;
		try {
			cur = dataConfig.sql.ExecQuery(builder.toString());
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			
			cur.moveToFirst();
			int iIdIndex = cur.getColumnIndex(FRIEND_FILED_ID);
			int iNameIndex = cur.getColumnIndex(FRIEND_FILED_NAME);
			int iNickIndex = cur.getColumnIndex(FRIEND_FILED_NICKNAME);
			int iContactIdIndex = cur.getColumnIndex(FRIEND_FILED_CONTACTID);
			int iPhotoIdIndex = cur.getColumnIndex(FRIEND_FILED_PHOTOID);
			int iLetterIndex = cur.getColumnIndex(FRIEND_FILED_LETTER);
			int iNumberIndex = cur.getColumnIndex(FRIEND_FILED_NUMBER);
			int iSrcNumberIndex = cur.getColumnIndex(FRIEND_FILED_SRC_NUMBER);
			int iIconIndex = cur.getColumnIndex(FRIEND_DETAILED_FIED_ICON);
			int iBannerIndex = cur.getColumnIndex(FRIEND_DETAILED_FIED_BANNER);
			int iLyricWallIndex = cur.getColumnIndex(FRIEND_DETAILED_LYRUCWALL);
			int iSignIndex = cur.getColumnIndex(FRIEND_DETAILED_SIGN);
			int iPhotosIndex = cur.getColumnIndex(FRIEND_DETAILED_PHOTOS);
			
			int iLangNameIndex  = cur.getColumnIndex(FRIEND_TRANS_FILED_NAME);
			int iLangCodeIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_CODE);
			int iTranAutoIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_AUTO);
			
			int iIsContactIndex = cur.getColumnIndex(FRIEND_FILED_IS_CONTACT);
			int iIsBlockedIndex = cur.getColumnIndex(FRIEND_BLOCK_FILED_STATE);
			int iIsZipperIndex = cur.getColumnIndex(FRIEND_FILED_IS_ZIPPI);
			int iTimeIndex = cur.getColumnIndex(FRIEND_FILED_UPDATE_TIME);
			int iGroupChannelId = cur.getColumnIndex(FRIEND_FILED_GROUP_CHANNEL_ID);
						
			lsFriendInfos = new ArrayList<FriendInfo>();
			
			FriendInfo friendInfo;
			int iIndex = 0;
			int iValue;
			String sSort;
			String sCurrPhone;
			String sSerchPhone;
			int iCusId;
			do {
				iValue = 0;
				friendInfo = new FriendInfo();
				friendInfo.setCustomerID(cur.getInt(iIdIndex));
				friendInfo.setName(cur.getString(iNameIndex));
				friendInfo.setNickName(cur.getString(iNickIndex));
				friendInfo.setID(cur.getLong(iContactIdIndex));
				friendInfo.setPhotoID(cur.getLong(iPhotoIdIndex));
				friendInfo.setSortLetters(cur.getString(iLetterIndex));
				sSort = friendInfo.getSortLetters();
		        // Missing sort letters are filled from the nickname for the returned object only;
		        // the row itself is not updated.
		        if (sSort==null || sSort.length()<1) {
		        	String sortString = HanziToPinyin.getFirstPinYin(friendInfo.getNickName());
		        	friendInfo.setSortLetters(sortString);
		        }
				friendInfo.setPhoneNumber(cur.getString(iNumberIndex));
				friendInfo.setSrcNumber(cur.getString(iSrcNumberIndex));
				
				friendInfo.setIcon(cur.getString(iIconIndex));
				friendInfo.setBanner(cur.getString(iBannerIndex));
				friendInfo.setLyricWall(cur.getString(iLyricWallIndex));
				friendInfo.setSignature(cur.getString(iSignIndex));
				friendInfo.setPhotos(cur.getString(iPhotosIndex));
				
				friendInfo.setLangName(cur.getString(iLangNameIndex));
				friendInfo.setLangCode(cur.getString(iLangCodeIndex));
				
				friendInfo.setUpdateTime(cur.getLong(iTimeIndex));
				friendInfo.iGroupChannelId = cur.getInt(iGroupChannelId);
				
				iValue = cur.getInt(iTranAutoIndex);
				if (iValue == 0) {
					friendInfo.setAuto(false);
				} else {
					friendInfo.setAuto(true);
				}
				
				iValue = cur.getInt(iIsContactIndex);
				if (iValue == 0) {
					friendInfo.setContact(false);
					friendInfo.setName(null);
				} else {
					friendInfo.setContact(true);
				}
				
				iValue = cur.getInt(iIsBlockedIndex);
				if (iValue == 0) {
					friendInfo.setBlocked(false);
				} else {
					friendInfo.setBlocked(true);
				}
				
				iValue = cur.getInt(iIsZipperIndex);
				if (iValue == 0) {
					friendInfo.setZippiUser(false);
				} else {
					friendInfo.setZippiUser(true);
				}
				
				// Only the first match is kept. A row with a customer id below 0 matches by phone
				// number, any other row by id. With rows A (id 5) and B (id -1, number 123), a
				// search for number 123 gives index 1.
				if (searInfo!=null && iSerchIndex==-1) {
					iCusId = friendInfo.getCustomerID();
					if (iCusId<0) {
						sCurrPhone = friendInfo.getPhoneNumber();
						sSerchPhone = searInfo.getPhoneNumber();
						if (!TextUtils.isEmpty(sCurrPhone) &&
								!TextUtils.isEmpty(sSerchPhone) &&
										sCurrPhone.equals(sSerchPhone)) {
							iSerchIndex = iIndex;
						}
					} else if (iCusId==searInfo.getCustomerID()) {
						iSerchIndex = iIndex;
					}
				}
				
				lsFriendInfos.add(friendInfo);
				iIndex ++;
			} while (cur.moveToNext());
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}		
		
		// The holder is built even after a read error, carrying whatever rows were read and the
		// search index found so far.
		SearchFriendInfo searchFriendInfo = new SearchFriendInfo();
		searchFriendInfo.lsFriendInfos = lsFriendInfos;
		searchFriendInfo.searchfriendInfo = searInfo;
		searchFriendInfo.searchIndex = iSerchIndex;
		
		return searchFriendInfo;
		
	}
	

	/**
	 * Loads the main friend table ordered by sort letter and, along the way, rebuilds the
	 * application's blocked, recent, contact, Zippi, non-Zippi and group lists. It returns the
	 * deduplicated list, or null when closed or the table is empty.
	 */
	public ArrayList<FriendInfo> getFriends() {
		if(!this.isOpen()) {
			return null;
		}
	
		ArrayList<FriendInfo> lsFriendInfos=null;
		StringBuilder builder = new StringBuilder();
		builder.append("select * from ").append(FRIEND_TABLE).append(" order by ")
					.append(FRIEND_FILED_LETTER);
		
		Cursor cur = null;
		try {
			cur = dataConfig.sql.ExecQuery(builder.toString());
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			
			// The recent list is loaded and handed to setRecentList before the friend rows are
			// read, so each recent entry can be linked to its friend during the loop; it is handed
			// over again at the end with those links filled.
			ArrayList<RecentInfo> lsRecentInfos = getRecentRecord();
			MeChatApp.mInstance.setRecentList(lsRecentInfos);
			
			cur.moveToFirst();
			int iIdIndex = cur.getColumnIndex(FRIEND_FILED_ID);
			int iNameIndex = cur.getColumnIndex(FRIEND_FILED_NAME);
			int iNickIndex = cur.getColumnIndex(FRIEND_FILED_NICKNAME);
			int iContactIdIndex = cur.getColumnIndex(FRIEND_FILED_CONTACTID);
			int iPhotoIdIndex = cur.getColumnIndex(FRIEND_FILED_PHOTOID);
			int iLetterIndex = cur.getColumnIndex(FRIEND_FILED_LETTER);
			int iNumberIndex = cur.getColumnIndex(FRIEND_FILED_NUMBER);
			int iSrcNumberIndex = cur.getColumnIndex(FRIEND_FILED_SRC_NUMBER);
			int iIconIndex = cur.getColumnIndex(FRIEND_DETAILED_FIED_ICON);
			int iBannerIndex = cur.getColumnIndex(FRIEND_DETAILED_FIED_BANNER);
			int iLyricWallIndex = cur.getColumnIndex(FRIEND_DETAILED_LYRUCWALL);
			int iSignIndex = cur.getColumnIndex(FRIEND_DETAILED_SIGN);
			int iPhotosIndex = cur.getColumnIndex(FRIEND_DETAILED_PHOTOS);
			int iLangNameIndex  = cur.getColumnIndex(FRIEND_TRANS_FILED_NAME);
			int iLangCodeIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_CODE);
			int iTranAutoIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_AUTO);
			
			int iIsContactIndex = cur.getColumnIndex(FRIEND_FILED_IS_CONTACT);
			int iIsBlockedIndex = cur.getColumnIndex(FRIEND_BLOCK_FILED_STATE);
			int iIsZipperIndex = cur.getColumnIndex(FRIEND_FILED_IS_ZIPPI);
			int iTimeIndex = cur.getColumnIndex(FRIEND_FILED_UPDATE_TIME);
			int iIsDissolved = cur.getColumnIndex(FRIEND_FILED_IS_DISSOLVED);
			int iGroupChannelId = cur.getColumnIndex(FRIEND_FILED_GROUP_CHANNEL_ID);
					
			lsFriendInfos = new ArrayList<FriendInfo>();
			// These lists are filled during the single pass over the cursor and passed to the
			// application object only after the pass succeeds.
			ArrayList<FriendInfo> lsBlocked = new ArrayList<FriendInfo>();
			ArrayList<FriendInfo> lsContact = new ArrayList<FriendInfo>();
			ArrayList<FriendInfo> lsZippi = new ArrayList<FriendInfo>();
			ArrayList<FriendInfo> lsNotZippi = new ArrayList<FriendInfo>();
			ArrayList<FriendInfo> lsGroup = new ArrayList<FriendInfo>();
			
			RecentInfo receFriendInfo;
			int iCount = lsRecentInfos.size();
			
			FriendInfo oldFriendInfo;
			FriendInfo friendInfo;
			int iValue;
			HashMap<String, FriendInfo> hashMap = new HashMap<String, FriendInfo>();
			do {
				iValue = 0;
				
				friendInfo = new FriendInfo();
				friendInfo.setCustomerID(cur.getInt(iIdIndex));
				friendInfo.setName(cur.getString(iNameIndex));
				friendInfo.setNickName(cur.getString(iNickIndex));
				friendInfo.setID(cur.getLong(iContactIdIndex));
				friendInfo.setPhotoID(cur.getLong(iPhotoIdIndex));
				friendInfo.setSortLetters(cur.getString(iLetterIndex));
				friendInfo.setPhoneNumber(cur.getString(iNumberIndex));
				friendInfo.setSrcNumber(cur.getString(iSrcNumberIndex));
				
				friendInfo.setIcon(cur.getString(iIconIndex));
				friendInfo.setBanner(cur.getString(iBannerIndex));
				friendInfo.setLyricWall(cur.getString(iLyricWallIndex));
				friendInfo.setSignature(cur.getString(iSignIndex));
				friendInfo.setPhotos(cur.getString(iPhotosIndex));
				
				friendInfo.setLangName(cur.getString(iLangNameIndex));
				friendInfo.setLangCode(cur.getString(iLangCodeIndex));
				
				friendInfo.setUpdateTime(cur.getLong(iTimeIndex));
				friendInfo.iGroupChannelId = cur.getInt(iGroupChannelId);
				
				iValue = cur.getInt(iTranAutoIndex);
				if (iValue == 0) {
					friendInfo.setAuto(false);
				} else {
					friendInfo.setAuto(true);
				}
				
				iValue = cur.getInt(iIsContactIndex);
				if (iValue == 0) {
					friendInfo.setContact(false);
					friendInfo.setName(null);
				} else {
					friendInfo.setContact(true);
				}
				
				iValue = cur.getInt(iIsBlockedIndex);
				if (iValue == 0) {
					friendInfo.setBlocked(false);
				} else {
					friendInfo.setBlocked(true);
				}
				
				iValue = cur.getInt(iIsZipperIndex);
				if (iValue == 0) {
					friendInfo.setZippiUser(false);
				} else {
					friendInfo.setZippiUser(true);
				}
				
				iValue = cur.getInt(iIsDissolved);
				if (iValue == 0) {
					friendInfo.setDisolved(false);
				} else {
					friendInfo.setDisolved(true);
				}
				
				
				// Rows are deduplicated by phone number, and in letter order the first row wins.
				// Because continue in a do-while jumps to the moveToNext() test, a skipped
				// duplicate never reaches the lists or the recent matching.
				oldFriendInfo = hashMap.get(friendInfo.getPhoneNumber());
				if (oldFriendInfo != null) {
					Common.LogEx("The friend :"+oldFriendInfo.getPhoneNumber()+"name :"+oldFriendInfo.getName());
					Common.LogEx("Some friend :"+friendInfo.getPhoneNumber()+"name :"+friendInfo.getName());
					continue;
				}
				hashMap.put(friendInfo.getPhoneNumber(), friendInfo);
								
				lsFriendInfos.add(friendInfo);
				// A blocked row goes to the blocked list regardless of its kind. Among rows
				// isFriend() accepts, only contacts are listed and split by the Zippi flag; rows
				// isGroup() accepts go to the group list.
				if (friendInfo.isBlocked()) {
					lsBlocked.add(friendInfo);
				} 
				
				if (friendInfo.isFriend()) {
					if (friendInfo.isContact()) {
						lsContact.add(friendInfo);
						if (friendInfo.isZippiUser()) {
							lsZippi.add(friendInfo);
						} else {
							lsNotZippi.add(friendInfo);
						}
					}
				} else if(friendInfo.isGroup()) {
					lsGroup.add(friendInfo);
				}
				
				// Each friend links to at most one recent entry, the first unlinked entry with the
				// same number. bFound keeps an entry from being linked twice.
				for (int i = 0; i < iCount; i++) {
					receFriendInfo = lsRecentInfos.get(i);
					if (!receFriendInfo.bFound) {
						if (receFriendInfo.sNumber.equals(friendInfo.getPhoneNumber())) {
							receFriendInfo.friendInfo = friendInfo;
							receFriendInfo.bFound = true;
							break;
						}
					}
				}
			} while (cur.moveToNext());
			hashMap.clear();
			
			// Recent entries left unlinked get a placeholder FriendInfo holding just the number.
			// The event and tips numbers get their display names, while any other number is saved
			// as a new friend row and added to the returned list.
			iCount = lsRecentInfos.size();
			for (int i = 0; i < iCount; i++) {
				receFriendInfo = lsRecentInfos.get(i);
				if (!receFriendInfo.bFound) {
					friendInfo = new FriendInfo();
					friendInfo.setPhoneNumber(receFriendInfo.sNumber);
					friendInfo.setSrcNumber(receFriendInfo.sNumber, true);
					// Event and tips placeholders are not stored or added to the friend list; they
					// exist only on their recent entries.
					if(MeChatApp.mInstance.isEventNumber(receFriendInfo.sNumber)) {
						friendInfo.setName(MeChatApp.mInstance.getEventName());
					} else if (MeChatApp.mInstance.isTipsNumber(receFriendInfo.sNumber)) {
						friendInfo.setName(MeChatApp.mInstance.getTipsName());
					} else {
						MeChatApp.mInstance.replaceFriendRecord(friendInfo);
						lsFriendInfos.add(friendInfo);
					}
					receFriendInfo.friendInfo = friendInfo;
				}
			}
			
			// The lists are handed to the application object only when the whole pass succeeds;
			// after an error the previous lists stay in place.
			MeChatApp.mInstance.setBlockedList(lsBlocked);
			MeChatApp.mInstance.setRecentList(lsRecentInfos);
			MeChatApp.mInstance.setContactList(lsContact);
			MeChatApp.mInstance.setZippiList(lsZippi);
			MeChatApp.mInstance.setNotZippiList(lsNotZippi);
			
			MeChatApp.mInstance.setGroupList(lsGroup);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}		
		
		return lsFriendInfos;	
	}
	
	/**
	 * Deletes only contact rows that are not blocked, so non-contact rows and blocked numbers stay
	 * stored.
	 */
	public void deleteAllFriend() {
		try {
			if (!isOpen()) {
				
				return;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("delete from ").
						append(FRIEND_TABLE).
						append(" where ").append(FRIEND_FILED_IS_CONTACT).append("=1 and ").
						append(FRIEND_BLOCK_FILED_STATE).
						append("=0");
			dataConfig.sql.ExecNonQuery(sBuilder.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the row of the chosen type's table whose customer id equals friendInfo's. A null
	 * friend, unknown type or closed database does nothing.
	 */
	public void deleteFriendByID(int iType, FriendInfo friendInfo) {
		if (friendInfo==null) {
			return;
		}
		
		try {
			String sFriendTable = null;
			switch (iType) {
			case FRIEND_TYPE_FRIEND:
				sFriendTable = FRIEND_TABLE;
				break;
			case FRIEND_TYPE_ACCPET:
				sFriendTable = ACCPET_FRIEND_TABLE;
				break;
			case FRIEND_TYPE_INVITE:
				sFriendTable = INVITE_FRIEND_TABLE;
				break;
			default:
				return;
			}

			if (!isOpen()) {
				return;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("delete from ").
						append(sFriendTable).
						append(" where ").append(FRIEND_FILED_ID).append("=")
						.append(friendInfo.getCustomerID());
			dataConfig.sql.ExecNonQuery(sBuilder.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tests only the data database; the account database has no open check of its own here.
	 */
	public boolean isOpen() {
		return dataConfig != null && dataConfig.isOpen();
	}
	
	/**
	 * Quotes a value as an SQL string literal through Android's DatabaseUtils.sqlEscapeString,
	 * which wraps it in single quotes and doubles any inner quote, so O'Neil becomes 'O''Neil'. A
	 * null becomes the text 'null' through String.valueOf.
	 */
	private static String sqlLiteral(String sValue) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(sValue));
	}
	
	/**
	 * Returns friends flagged as Zippi users, limited to contacts when Contanct is true,
	 * deduplicated by phone number as in getFriends and kept only when isFriend() accepts them. It
	 * returns null when closed or no row matches, and an empty list when every match is filtered
	 * out.
	 */
	public ArrayList<FriendInfo> getZippiList(boolean Contanct) {
		if(!this.isOpen()) {
			return null;
		}
	
		ArrayList<FriendInfo> lsZippi=new ArrayList<FriendInfo>();
		StringBuilder builder = new StringBuilder();
		builder.append("select * from ").append(FRIEND_TABLE).append(" where ")
					.append(FRIEND_FILED_IS_ZIPPI).append(" =1");
		// The contact filter is added to the SQL itself, so non-contact rows never reach the loop.
		if (Contanct) {
			builder.append(" And ").append(FRIEND_FILED_IS_CONTACT).append(" =1");
		}
		
		
		Cursor cur = null;
		try {
			cur = dataConfig.sql.ExecQuery(builder.toString());
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			
			cur.moveToFirst();
			int iIdIndex = cur.getColumnIndex(FRIEND_FILED_ID);
			int iNameIndex = cur.getColumnIndex(FRIEND_FILED_NAME);
			int iNickIndex = cur.getColumnIndex(FRIEND_FILED_NICKNAME);
			int iContactIdIndex = cur.getColumnIndex(FRIEND_FILED_CONTACTID);
			int iPhotoIdIndex = cur.getColumnIndex(FRIEND_FILED_PHOTOID);
			int iLetterIndex = cur.getColumnIndex(FRIEND_FILED_LETTER);
			int iNumberIndex = cur.getColumnIndex(FRIEND_FILED_NUMBER);
			int iSrcNumberIndex = cur.getColumnIndex(FRIEND_FILED_SRC_NUMBER);
			int iIconIndex = cur.getColumnIndex(FRIEND_DETAILED_FIED_ICON);
			int iBannerIndex = cur.getColumnIndex(FRIEND_DETAILED_FIED_BANNER);
			int iLyricWallIndex = cur.getColumnIndex(FRIEND_DETAILED_LYRUCWALL);
			int iSignIndex = cur.getColumnIndex(FRIEND_DETAILED_SIGN);
			int iPhotosIndex = cur.getColumnIndex(FRIEND_DETAILED_PHOTOS);
			int iLangNameIndex  = cur.getColumnIndex(FRIEND_TRANS_FILED_NAME);
			int iLangCodeIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_CODE);
			int iTranAutoIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_AUTO);
			
			int iIsContactIndex = cur.getColumnIndex(FRIEND_FILED_IS_CONTACT);
			int iIsBlockedIndex = cur.getColumnIndex(FRIEND_BLOCK_FILED_STATE);
			int iIsZipperIndex = cur.getColumnIndex(FRIEND_FILED_IS_ZIPPI);
			int iTimeIndex = cur.getColumnIndex(FRIEND_FILED_UPDATE_TIME);
			int iIsDissolved = cur.getColumnIndex(FRIEND_FILED_IS_DISSOLVED);
			int iGroupChannelId = cur.getColumnIndex(FRIEND_FILED_GROUP_CHANNEL_ID);
			
			FriendInfo oldFriendInfo;
			FriendInfo friendInfo;
			int iValue;
			HashMap<String, FriendInfo> hashMap = new HashMap<String, FriendInfo>();
			do {
				iValue = 0;
				
				friendInfo = new FriendInfo();
				friendInfo.setCustomerID(cur.getInt(iIdIndex));
				friendInfo.setName(cur.getString(iNameIndex));
				friendInfo.setNickName(cur.getString(iNickIndex));
				friendInfo.setID(cur.getLong(iContactIdIndex));
				friendInfo.setPhotoID(cur.getLong(iPhotoIdIndex));
				friendInfo.setSortLetters(cur.getString(iLetterIndex));
				friendInfo.setPhoneNumber(cur.getString(iNumberIndex));
				friendInfo.setSrcNumber(cur.getString(iSrcNumberIndex));
				
				friendInfo.setIcon(cur.getString(iIconIndex));
				friendInfo.setBanner(cur.getString(iBannerIndex));
				friendInfo.setLyricWall(cur.getString(iLyricWallIndex));
				friendInfo.setSignature(cur.getString(iSignIndex));
				friendInfo.setPhotos(cur.getString(iPhotosIndex));
				
				friendInfo.setLangName(cur.getString(iLangNameIndex));
				friendInfo.setLangCode(cur.getString(iLangCodeIndex));
				
				friendInfo.setUpdateTime(cur.getLong(iTimeIndex));
				friendInfo.iGroupChannelId = cur.getInt(iGroupChannelId);
				
				iValue = cur.getInt(iTranAutoIndex);
				if (iValue == 0) {
					friendInfo.setAuto(false);
				} else {
					friendInfo.setAuto(true);
				}
				
				iValue = cur.getInt(iIsContactIndex);
				if (iValue == 0) {
					friendInfo.setContact(false);
					friendInfo.setName(null);
				} else {
					friendInfo.setContact(true);
				}
				
				iValue = cur.getInt(iIsBlockedIndex);
				if (iValue == 0) {
					friendInfo.setBlocked(false);
				} else {
					friendInfo.setBlocked(true);
				}
				
				iValue = cur.getInt(iIsZipperIndex);
				if (iValue == 0) {
					friendInfo.setZippiUser(false);
				} else {
					friendInfo.setZippiUser(true);
				}
				
				iValue = cur.getInt(iIsDissolved);
				if (iValue == 0) {
					friendInfo.setDisolved(false);
				} else {
					friendInfo.setDisolved(true);
				}
				
				
				oldFriendInfo = hashMap.get(friendInfo.getPhoneNumber());
				if (oldFriendInfo != null) {
					Common.LogEx("The friend :"+oldFriendInfo.getPhoneNumber()+"name :"+oldFriendInfo.getName());
					Common.LogEx("Some friend :"+friendInfo.getPhoneNumber()+"name :"+friendInfo.getName());
					continue;
				}
				hashMap.put(friendInfo.getPhoneNumber(), friendInfo);
								
				// Unlike getFriends, this keeps no groups, blocked list or recent links; blocked
				// Zippi friends are still included.
				if (friendInfo.isFriend()) {
					if (friendInfo.isZippiUser()) {
						lsZippi.add(friendInfo);
					} 
				} 
				
			} while (cur.moveToNext());
			hashMap.clear();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}		
		
		return lsZippi;	
	}
	

	/**
	 * Deletes friend rows by phone number, not by customer id, sparing blocked rows. A null list,
	 * empty list or closed database does nothing.
	 */
	public void deleteFriendByIdList(ArrayList<FriendInfo> lsDel) {
		try {
			if (lsDel==null || lsDel.size()<1) {
				return;
			}
			
			if (!isOpen()) {
				return;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("delete from ").
						append(FRIEND_TABLE).
						append(" where (");
			// Numbers are joined with or inside parentheses. For two friends numbered 111 and 222
			// this builds delete from Friend where (number='111' or number='222') and
			// block_state=0.
			boolean bFirst = true;
			for (FriendInfo friendInfo : lsDel) {
				if (!bFirst) {
					sBuilder = sBuilder.append(" or ");
				}
				bFirst = false;
				sBuilder = sBuilder.append(FRIEND_FILED_NUMBER).append("=").
						append(sqlLiteral(friendInfo.getPhoneNumber()));
			}
			// The block condition sits outside the parentheses, so it applies to every listed
			// number.
			sBuilder.append(") and ").append(FRIEND_BLOCK_FILED_STATE)
						.append("=0");
			
			dataConfig.sql.ExecNonQuery(sBuilder.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the recent row for revFileInfo.sNumber through replaceMaps; the table was created
	 * with Number as its key argument. A null entry or closed database does nothing.
	 */
	public void replaceRecentRecord(RecentInfo revFileInfo) {
		if (revFileInfo==null || !this.isOpen()) {
			return;
		}
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put(RECENT_CONTENT, revFileInfo.sContent);
		hashMap.put(RECENT_DATE, revFileInfo.iDate);
		hashMap.put(RECENT_NUMBER, revFileInfo.sNumber);
		hashMap.put(RECENT_UNREAD, revFileInfo.iUnread);
		hashMap.put(RECENT_NAME_LIST, revFileInfo.sNameList);			
		lsTmp.add(hashMap);
		dataConfig.replaceMaps(CHAT_RECENT_TABLE, lsTmp);
	}
	
	/**
	 * Builds, without touching the database, the recent entry for the event number with the
	 * welcome text and the application's first-run time. getRecentRecord leaves that number out of
	 * stored results.
	 */
	public RecentInfo getZipEvent() {
		RecentInfo recentInfo = new RecentInfo();
		FriendInfo friendInfo = new FriendInfo();
		friendInfo.setName(MeChatApp.mInstance.getEventName());
		friendInfo.setBlocked(false);
		
		recentInfo.sContent = MeChatApp.mInstance.getResources().getString(R.string.STR_WELCOME_TO_IMES);
		recentInfo.sNumber = MeChatApp.mInstance.getEventNumer();
		recentInfo.friendInfo = friendInfo;
		recentInfo.iDate = MeChatApp.mInstance.getFirstTime();
		
		return recentInfo;
	}
	
	/**
	 * Builds the tips entry the same way as getZipEvent, with the tips name and number.
	 */
	public RecentInfo getZipTips() {
		RecentInfo recentInfo = new RecentInfo();
		FriendInfo friendInfo = new FriendInfo();
		friendInfo.setName(MeChatApp.mInstance.getTipsName());
		friendInfo.setBlocked(false);
		
		recentInfo.sContent = MeChatApp.mInstance.getResources().getString(R.string.STR_WELCOME_TO_IMES);
		recentInfo.sNumber = MeChatApp.mInstance.getTipsNumer();
		recentInfo.friendInfo = friendInfo;
		recentInfo.iDate = MeChatApp.mInstance.getFirstTime();
		
		return recentInfo;
	}
	
	/**
	 * Returns the stored recent row for one number with friendInfo left null, or null when closed,
	 * not found or on error.
	 */
	public RecentInfo getRecentRecordbyNumber(String sNumber) {
		RecentInfo revFileInfo = null;
		
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder().append("select * from ")
				.append(CHAT_RECENT_TABLE).append(" where ").
				append(RECENT_NUMBER).append("=?");
		
		
		Cursor cur = null;

		try {
			if (!this.isOpen()) {
				return null;
			}
			
			// The number is bound as an argument. A null number becomes the text "null" through
			// String.valueOf.
			cur = dataConfig.sql.ExecQuery2(sBuilder.toString(), new String[]{String.valueOf(sNumber)});
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			cur.moveToFirst();
			int iContentIndex = cur.getColumnIndex(RECENT_CONTENT);
			int iDateIndex = cur.getColumnIndex(RECENT_DATE);
			int iNumberIndex = cur.getColumnIndex(RECENT_NUMBER);
			int iunreadIndex = cur.getColumnIndex(RECENT_UNREAD);
			int iNameListIndex = cur.getColumnIndex(RECENT_NAME_LIST);
			
			revFileInfo = new RecentInfo();
			revFileInfo.sContent = cur.getString(iContentIndex);
			revFileInfo.iDate = cur.getLong(iDateIndex);
			revFileInfo.sNumber = cur.getString(iNumberIndex);
			revFileInfo.iUnread = cur.getInt(iunreadIndex);
			revFileInfo.sNameList = cur.getString(iNameListIndex);
			revFileInfo.friendInfo = null;
		} catch (Exception e) {
			 e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
	
		return revFileInfo; 
	}

	/**
	 * Returns stored recent chats newest first, leaving out the event and tips numbers. It never
	 * returns null: it gives an empty list when closed or empty, and the rows read so far after an
	 * error.
	 */
	public ArrayList<RecentInfo> getRecentRecord() {
		String sSql = "select * from " + CHAT_RECENT_TABLE + " order by " + RECENT_DATE + " desc";
		
		Cursor cur = null;
		ArrayList<RecentInfo> lsRecentInfos = new ArrayList<RecentInfo>();
		try {
			if (!this.isOpen()) {
				return lsRecentInfos;
			}
			cur = dataConfig.sql.ExecQuery(sSql);
			if (cur==null || cur.getCount()<1) {
				return lsRecentInfos;
			}
			
			cur.moveToFirst();
			
			int iContentIndex = cur.getColumnIndex(RECENT_CONTENT);
			int iDateIndex = cur.getColumnIndex(RECENT_DATE);
			int iNumberIndex = cur.getColumnIndex(RECENT_NUMBER);
			int iunreadIndex = cur.getColumnIndex(RECENT_UNREAD);
			int iNameListIndex = cur.getColumnIndex(RECENT_NAME_LIST);
			
			RecentInfo recentInfo;					
			do {
				recentInfo = new RecentInfo();
				recentInfo.sContent = cur.getString(iContentIndex);
				recentInfo.iDate = cur.getLong(iDateIndex);
				recentInfo.sNumber = cur.getString(iNumberIndex);
				recentInfo.iUnread = cur.getInt(iunreadIndex);
				recentInfo.sNameList = cur.getString(iNameListIndex);
				recentInfo.friendInfo = null;
				
				// continue jumps to moveToNext(), skipping the event and tips rows; getZipEvent
				// and getZipTips supply those entries instead.
				if (recentInfo.sNumber!=null && 
						recentInfo.sNumber.equals(MeChatApp.mInstance.getEventNumer()))
				{
					continue;
				} else if (recentInfo.sNumber!=null && 
						recentInfo.sNumber.equals(MeChatApp.mInstance.getTipsNumer()))
				{
					continue;
				} else {
					lsRecentInfos.add(recentInfo);
				}

			}  while (cur.moveToNext());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		
		return lsRecentInfos;
	}
	
	/**
	 * Sets the unread count of one conversation. An empty number or closed database does nothing,
	 * and a missing row is not created.
	 */
	public void UpdateRecentUnread(String sNumber, int iCount) {
		if (sNumber==null || sNumber.length()<1 || !this.isOpen()) {
			return;
		}
		
		try {
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("update ").append(CHAT_RECENT_TABLE).append(" set ").append(RECENT_UNREAD)
					.append("=").append(iCount).append(" where ").append(RECENT_NUMBER)
					.append("=").append(sqlLiteral(sNumber));
			this.dataConfig.sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Deletes the recent row for one number. The condition names the Number column directly, the
	 * same column as RECENT_NUMBER.
	 */
	public void DeleteRecentByNumber(String sId) {
		if (this.isOpen()) {
			try {
				this.dataConfig.DeleteRecord(CHAT_RECENT_TABLE, " Number="+sqlLiteral(sId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}
	
	/**
	 * Blanks the preview content and name list of one conversation but keeps its row, date and
	 * unread count. DeleteRecentByNumber removes the row instead.
	 */
	public void clearRecentByNumber(String sNumber) {
		if( sNumber==null || sNumber.length()<1) {
			return;
		}
		
		try {
			if (!this.isOpen()) {
				return;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("update ").append(CHAT_RECENT_TABLE).append(" set ")
					.append(RECENT_CONTENT).append("=\"\",")
					.append(RECENT_NAME_LIST).append("=\"\"")
					.append(" where ").append(RECENT_NUMBER)
					.append("=").append(sqlLiteral(sNumber));
			this.dataConfig.sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Rewrites only the three translation columns of the friend row with friendInfo's number. A
	 * null friend or closed database does nothing.
	 */
	public void replaceTranslate(FriendInfo friendInfo) {
		if (friendInfo==null || !this.isOpen()) {
			return;
		}
		
		// The auto flag is stored as 1 or 0, the same encoding replaceFriendByType uses.
		int iVal = friendInfo.isAuto() ? 1 : 0;
					
						
		try {
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("update ").append(FRIEND_TABLE).append(" set ").
					append(FRIEND_TRANS_FILED_NAME).append("=").
					append(sqlLiteral(friendInfo.getLangName())).append(",").
					append(FRIEND_TRANS_FILED_CODE).append("=").
					append(sqlLiteral(friendInfo.getLangCode())).append(",").
					append(FRIEND_TRANS_FILED_AUTO).append("=").append(iVal).
					append(" where ").append(FRIEND_FILED_NUMBER).
					append("=").append(sqlLiteral(friendInfo.getPhoneNumber()));
			this.dataConfig.sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Sets the block flag for a number, inserting a bare friend row when none exists yet. An empty
	 * number or closed database does nothing.
	 */
	public void setBlock(String sNumber, boolean blocked) {
		 if (sNumber==null || sNumber.length()<1) {
			 return;
		 }
		 
		 if (!isOpen()) {
			 return;
		 }
		 
		 int iValue = blocked ? 1 : 0;
		 Cursor cur = null;
		 try {
			StringBuilder builder = MeChatApp.mInstance.getBuilder();
			builder.append("select * from ").append(FRIEND_TABLE)
			 		.append(" where ").append(FRIEND_FILED_NUMBER).append("=?");
			 																	
			 cur = dataConfig.sql.ExecQuery2(builder.toString(), new String[]{sNumber});
			 // With no row for the number, a new FriendInfo carrying only the number and the block
			 // state is written through replaceFriendRecord, so the block survives even for
			 // strangers.
			 if (cur.getCount()==0) {
				//Insert Record
				FriendInfo friendInfo = new FriendInfo();
			 	friendInfo.setPhoneNumber(sNumber);
			 	friendInfo.setBlocked(blocked);
			 	replaceFriendRecord(friendInfo);
			 } else {
				// An existing row keeps all its other fields; only block_state changes, to 1 or 0.
				StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
				sBuilder.append("update ").append(FRIEND_TABLE).append(" set ")
							.append(FRIEND_BLOCK_FILED_STATE).append("=").append(iValue)
								.append(" where ").append(FRIEND_FILED_NUMBER)
								.append("=").append(sqlLiteral(sNumber));
				this.dataConfig.sql.ExecNonQuery(sBuilder.toString());
			} 
		 } catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
	}
	
	/**
	 * Clears the block flag on every row of the main friend table.
	 */
	public void setAllUnblock() {
		StringBuilder builder = MeChatApp.mInstance.getBuilder();
		builder.append("update ").append(FRIEND_TABLE).append(" set ")
					.append(FRIEND_BLOCK_FILED_STATE).append("=0");
		try {
			dataConfig.sql.ExecNonQuery(builder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes only the retry count of the received-file row whose id equals revFileInfo.sId. A null
	 * record or closed database does nothing.
	 */
	public void updateRevTryTime(RevFileInfo revFileInfo) {
		if (revFileInfo==null || !this.isOpen()) {
			return;
		}
		
		try {
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("update ").append(CHAT_RECORD_REV_TABLE).append(" set ").append(REV_FILED_TRY_TIMES)
					.append("=").append(revFileInfo.iTryTime).append(" where ").append(REV_FILED_ID)
					.append("=").append(sqlLiteral(revFileInfo.sId));
			this.dataConfig.sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one received-file row. Nothing removes an earlier row with the same id, so
	 * duplicates are possible.
	 */
	public void insertRevRecord(RevFileInfo revFileInfo) {
		if (revFileInfo==null || !this.isOpen()) {
			return;
		}
		try {
			ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put(REV_FILED_ID, revFileInfo.sId);
			hashMap.put(REV_FILED_SEND, revFileInfo.sSend);
			hashMap.put(REV_FILED_REV, revFileInfo.sRev);
			hashMap.put(REV_FILED_HTTP_URL, revFileInfo.sHttpUrl);
			hashMap.put(REV_FILED_SOCKET_URL, revFileInfo.sSocketUrl);
			hashMap.put(REV_FILED_TYPE, revFileInfo.iType);
			hashMap.put(REV_FILED_DATE, revFileInfo.iDate);
			hashMap.put(REV_FILED_TRY_TIMES, revFileInfo.iTryTime);
			hashMap.put(REV_FILED_ISBIG, revFileInfo.iBig);		
			int iValue = 0;
			
			// The flag is stored as 1 or 0; getRevRecord reads it back as true only for 1.
			if (revFileInfo.bShowPercent) {
				iValue = 1;
			}
			hashMap.put(REV_FILED_SHOW_PERCENT, iValue);
			lsTmp.add(hashMap);
			
			this.dataConfig.InsertMaps(CHAT_RECORD_REV_TABLE, lsTmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every received-file row in table order, as an empty list when closed or empty, or
	 * the rows read so far after an error.
	 */
	public ArrayList<RevFileInfo> getRevRecord() {
		String sSql = "select * from " + CHAT_RECORD_REV_TABLE;
		Cursor cur = null;
		ArrayList<RevFileInfo> lsRevFileInfos = new ArrayList<RevFileInfo>();
		try {
			if (!this.isOpen()) {
				return lsRevFileInfos;
			}
			
			cur = dataConfig.sql.ExecQuery(sSql);  
			if (cur==null || cur.getCount()<1) {
				return lsRevFileInfos;
			}
			
			cur.moveToFirst();
			
			int iIDIndex = cur.getColumnIndex(REV_FILED_ID);
			int iSendIndex = cur.getColumnIndex(REV_FILED_SEND);
			int iRevIndex = cur.getColumnIndex(REV_FILED_REV);
			int iHttpIndex = cur.getColumnIndex(REV_FILED_HTTP_URL);
			int iSocketIndex = cur.getColumnIndex(REV_FILED_SOCKET_URL);
			int iTypeIndex = cur.getColumnIndex(REV_FILED_TYPE);
			int iDateIndex = cur.getColumnIndex(REV_FILED_DATE);
			int iBigIndex = cur.getColumnIndex(REV_FILED_ISBIG);
			int iTryTimesIndex = cur.getColumnIndex(REV_FILED_TRY_TIMES);

			int iShowIndex = cur.getColumnIndex(REV_FILED_SHOW_PERCENT);
			
			RevFileInfo revFileInfo;
			int iValue;
			do {
				revFileInfo = new RevFileInfo();
				revFileInfo.sId = cur.getString(iIDIndex);
				revFileInfo.sSend = cur.getString(iSendIndex);
				revFileInfo.sRev = cur.getString(iRevIndex);
				revFileInfo.sHttpUrl = cur.getString(iHttpIndex);
				revFileInfo.sSocketUrl = cur.getString(iSocketIndex);
				revFileInfo.iType = cur.getInt(iTypeIndex);
				revFileInfo.iDate = cur.getLong(iDateIndex);
				revFileInfo.iTryTime = cur.getInt(iTryTimesIndex);
				revFileInfo.iBig = cur.getInt(iBigIndex);
				
				iValue = cur.getInt(iShowIndex);
				
				// Only exactly 1 counts as true here, while other readers treat any non-zero value
				// as true.
				if (iValue==1) {
					revFileInfo.bShowPercent = true;
				}  else {
					revFileInfo.bShowPercent = false;
				}
				lsRevFileInfos.add(revFileInfo);
			} while (cur.moveToNext());	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return lsRevFileInfos;
	}
	
	/**
	 * Deletes the received-file row whose id equals sId, quoted through sqlLiteral.
	 */
	public void DeleteRevRecordBy(String sId) {
		if (this.isOpen()) {
			try {
				this.dataConfig.DeleteRecord(CHAT_RECORD_REV_TABLE, " id="+sqlLiteral(sId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Reports whether the send table holds a row with this id and a type equal to 10. It returns
	 * false when closed or on error.
	 */
	public boolean isExist(int iId) {
		boolean bExist = false;
		Cursor cur = null;
		
		try {
			if (!this.isOpen()) {
				return bExist;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("select * from ").append(SEND_TABLE)
					.append(" where ").append(SEND_FILED_ID).append("=")
							.append(iId)
							.append(" and ").append(SEND_FILED_TYPE).append("=")
							.append(10);
			
			// The cursor is closed right after its count is read, before the count is tested.
			cur = this.dataConfig.sql.ExecQuery(sBuilder.toString());
			if (cur!=null) {
				int icount = cur.getCount();
				if (cur!=null) {
					cur.close();
				}
				
				if (icount > 0) {
					bExist = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (cur!=null) {
				cur.close();
			}
		}
		
		
		return bExist;
	}
	
	/**
	 * Returns every pending send row in table order, as an empty list when closed or empty, or the
	 * rows read so far after an error.
	 */
	public ArrayList<ChatSocketMsgInfo> getSendList() {
		String sSql = "select * from " + SEND_TABLE;
		Cursor cur = null;
		ArrayList<ChatSocketMsgInfo> lsSendInfos = new ArrayList<ChatSocketMsgInfo>();
		try {
			if (!this.isOpen()) {
				return lsSendInfos;
			}
			cur = dataConfig.sql.ExecQuery(sSql);  
			if (cur==null || cur.getCount()<1) {
				return lsSendInfos;
			}
			
			cur.moveToFirst();
			
			int iIDIndex = cur.getColumnIndex(SEND_FILED_ID);
			int iChatIDIndex = cur.getColumnIndex(SEND_FILED_CHAT_ID);
			int iGroundIdIndex = cur.getColumnIndex(SEND_FILED_GROUND_ID);
			int iSIDIndex = cur.getColumnIndex(SEND_FILED_SID);
			int iTypeIndex = cur.getColumnIndex(SEND_FILED_TYPE);
			int iSendIndex = cur.getColumnIndex(SEND_FILED_SENDER);
			int iRevIndex = cur.getColumnIndex(SEND_FILED_RECEIVER);
			int iContentIndex = cur.getColumnIndex(SEND_FILED_CONTENT);
			int iDateIndex = cur.getColumnIndex(SEND_FILED_DATE);
			int iNameIndex = cur.getColumnIndex(SEND_FILED_NAME);
			int iResendIndex = cur.getColumnIndex(SEND_FILED_IS_RESEND);
			int iUrlIndex = cur.getColumnIndex(SEND_FILED_URL);
			
			ChatSocketMsgInfo sendInfo;
			int iValue;
			do {
				sendInfo = new ChatSocketMsgInfo();
				sendInfo.iId = cur.getInt(iIDIndex);
				sendInfo.sGroupId = cur.getString(iGroundIdIndex);
				sendInfo.sID = cur.getString(iSIDIndex);
				sendInfo.iChatId = cur.getInt(iChatIDIndex);
				sendInfo.iType = cur.getInt(iTypeIndex);
				sendInfo.sSender = cur.getString(iSendIndex);
				sendInfo.sReceiver = cur.getString(iRevIndex);
				sendInfo.sContent = cur.getString(iContentIndex);
				sendInfo.iDate = cur.getLong(iDateIndex);
				sendInfo.sName = cur.getString(iNameIndex);
				sendInfo.sUrl = cur.getString(iUrlIndex);
				
				iValue = cur.getInt(iResendIndex);

				if (iValue==0) {
					sendInfo.bResend = false;
				} else {
					sendInfo.bResend = true;
				}
				lsSendInfos.add(sendInfo);
			} while (cur.moveToNext());	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return lsSendInfos;
	}
	
	/**
	 * Inserts one pending message without an id so the database assigns it, and returns that id.
	 * It returns -1 for null input, a closed database or a failed lookup. sendInfo.iId itself is
	 * not updated.
	 */
	public int insertSend(ChatSocketMsgInfo sendInfo) {
		if (sendInfo==null || !this.isOpen()) {
			return -1;
		}
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		
		hashMap.put(SEND_FILED_CHAT_ID, sendInfo.iChatId);
		hashMap.put(SEND_FILED_GROUND_ID, sendInfo.sGroupId);
		hashMap.put(SEND_FILED_SID, sendInfo.sID);

		hashMap.put(SEND_FILED_TYPE, sendInfo.iType);
		hashMap.put(SEND_FILED_NAME, sendInfo.sName);
		hashMap.put(SEND_FILED_CONTENT, sendInfo.sContent);
		hashMap.put(SEND_FILED_SENDER, sendInfo.sSender);
		hashMap.put(SEND_FILED_RECEIVER, sendInfo.sReceiver);
		hashMap.put(SEND_FILED_DATE, sendInfo.iDate);
		hashMap.put(SEND_FILED_URL, sendInfo.sUrl);
		
		int iValue;

		if (sendInfo.bResend) {
			iValue = 1;
		} else {
			iValue = 0;
		}
		hashMap.put(SEND_FILED_IS_RESEND, iValue);

		lsTmp.add(hashMap);
		
		// This insert sits outside the try, so the id lookup below only runs if it completes.
		this.dataConfig.InsertMaps(SEND_TABLE, lsTmp);
		
		int iId = -1;
		Cursor cursor = null;
		try {
			// last_insert_rowid() reads the id of the insert just made on this connection;
			// deleteSend(int) takes that id later.
			cursor = dataConfig.sql.ExecQuery2("select last_insert_rowid() from "+SEND_TABLE, null);
			if (cursor.moveToFirst()) {
				iId = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
		return iId;
	}
	
	/**
	 * Deletes the pending message with this database id, as returned by insertSend.
	 */
	public void deleteSend(int iId) {
		try {
			if (!this.isOpen()) {
				return;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder().append("delete from ")
					.append(SEND_TABLE)
					.append(" where ")
					.append(SEND_FILED_ID)
					.append("=")
					.append(iId);
			dataConfig.sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes pending messages matching both chat id and receiver, which can remove several rows
	 * at once.
	 */
	public void deleteSend(int iChatId, String sRev) {
		try {
			if (!this.isOpen()) {
				return;
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder().append("delete from ")
					.append(SEND_TABLE)
					.append(" where ")
					.append(SEND_FILED_CHAT_ID)
					.append("=")
					.append(iChatId)
					.append(" and ")
					.append(SEND_FILED_RECEIVER)
					.append("=")
					.append(sqlLiteral(sRev));
			dataConfig.sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one request log row and, when the insert succeeds, copies the new row id into
	 * logInfo.iId. A null entry or closed database does nothing.
	 */
	public void insertRequestLog(MyRequestLogAdpter.RequestLogInfo logInfo) {
		if (logInfo==null || !this.isOpen()) {
			return;
		}
		
		boolean bSucc = false;
		try {
			ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put(REQUEST_LOG_FILED_TYPE, logInfo.iType);
			hashMap.put(REQUEST_LOG_FILED_CONTENT, logInfo.sContent);
			hashMap.put(REQUEST_LOG_FILED_DATE, logInfo.iDate);
			hashMap.put(REQUEST_LOG_FILED_NUMBER, logInfo.sNumber);
			hashMap.put(REQUEST_LOG_FILED_NAME, logInfo.sName);
			hashMap.put(REQUEST_LOG_FILED_CID, logInfo.iCustomerID);
			lsTmp.add(hashMap);
			this.dataConfig.InsertMaps(REQUEST_LOG_TABLE, lsTmp);
			bSucc = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// The id lookup runs only after the insert completed without throwing, so a failed insert
		// leaves logInfo.iId unchanged.
		if (bSucc) {
			Cursor cursor = null;
			try {
				cursor = dataConfig.sql.ExecQuery2("select last_insert_rowid() from "+REQUEST_LOG_TABLE, null);
				if (cursor.moveToFirst()) {
					int strid = cursor.getInt(0);
					logInfo.iId = strid;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor!=null) {
					cursor.close();
				}
			}
		}
	}
	
	
	/**
	 * Returns request logs newest first by the Date column. It returns null when closed, when the
	 * table is empty or on an error.
	 */
	public ArrayList<MyRequestLogAdpter.RequestLogInfo> getRequestLog() {
		if (!isOpen()) {
			return null;
		}
		String sSql = "select * from " + REQUEST_LOG_TABLE + " order by " + REQUEST_LOG_FILED_DATE + " desc";
		
		Cursor cur = null;
		ArrayList<MyRequestLogAdpter.RequestLogInfo> lsLogInfos = new ArrayList<MyRequestLogAdpter.RequestLogInfo>();
		try {
			if (!this.isOpen()) {
				return null;
			}
			cur = dataConfig.sql.ExecQuery(sSql);
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			
			cur.moveToFirst();
			
			int iIDIndex = cur.getColumnIndex(REQUEST_LOG_FILED_ID);
			int iTypeIndex = cur.getColumnIndex(REQUEST_LOG_FILED_TYPE);
			int iContentIndex = cur.getColumnIndex(REQUEST_LOG_FILED_CONTENT);
			int iDateIndex = cur.getColumnIndex(REQUEST_LOG_FILED_DATE);
			int iNumberIndex = cur.getColumnIndex(REQUEST_LOG_FILED_NUMBER);
			int iNameIndex = cur.getColumnIndex(REQUEST_LOG_FILED_NAME);
			int iCidIndex = cur.getColumnIndex(REQUEST_LOG_FILED_CID);
			
			MyRequestLogAdpter.RequestLogInfo logInfo;
			do {
				logInfo = new MyRequestLogAdpter.RequestLogInfo();
				logInfo.iId = cur.getInt(iIDIndex);
				logInfo.iType = cur.getInt(iTypeIndex);
				logInfo.sContent = cur.getString(iContentIndex);
				logInfo.iDate = cur.getLong(iDateIndex);
				logInfo.sNumber = cur.getString(iNumberIndex);
				logInfo.sName = cur.getString(iNameIndex);
				logInfo.iCustomerID = cur.getInt(iCidIndex);
				lsLogInfos.add(logInfo);
			} while (cur.moveToNext());
			
		} catch (Exception e) {
			e.printStackTrace();
			lsLogInfos = null;
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return lsLogInfos;
	}
	
	
	/**
	 * Maps a channel kind code to its table name, or null for any other code; callers treat an
	 * empty result as a reason to return.
	 */
	private String getChannelTable(int iType) {
		String sChannelTable = null;
		switch (iType) {
		case CHANNEL_MY_CHANNNEL:
			sChannelTable = MY_CHANNEL_TABLE;
			break;
		case CHANNEL_MY_FOLLOW:
			sChannelTable = MY_FOLLOW_TABLE;
			break;
			default:
				return null;
		}
		
		return sChannelTable;
	}
	
	
	/**
	 * Writes one channel into the table for iType through replaceMaps, keyed by the id column
	 * given at creation. A null channel, closed database or unknown type does nothing.
	 */
	public void replaceChannel(ChannelInfo channelInfo, int iType) {
		if (channelInfo==null|| !this.isOpen()) {
			return ;
		}
		
		String sTable = getChannelTable(iType);
		if (TextUtils.isEmpty(sTable)) {
			return;
		}
		try {
			ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
			HashMap<String, Object>  hashMap = new HashMap<String, Object>();
			
			hashMap.put(CHANNEL_ID, channelInfo.iId);
			hashMap.put(CHANNEL_TITLE, channelInfo.sTitle);
			hashMap.put(CHANNEL_DESCRIPTION, channelInfo.sDescript);
			hashMap.put(CHANNEL_ICON, channelInfo.sIcon);
			hashMap.put(CHANNEL_BANNER, channelInfo.sBanner);
			hashMap.put(CHANNEL_GROUPID, channelInfo.sGroupId);
			hashMap.put(CHANNEL_LETTER, channelInfo.sLetter);
			
			hashMap.put(CHANNEL_STATUS, channelInfo.iStatus);
			hashMap.put(CHANNEL_REASON, channelInfo.sReason);
			
			hashMap.put(CHANNEL_CATEGROY, channelInfo.iCategroy);
			hashMap.put(CHANNEL_CREATEDATE, channelInfo.sCreateDate);
			hashMap.put(CHANNEL_OWERN, channelInfo.iOwnId);
			lsTmp.add(hashMap);
						
			dataConfig.replaceMaps(sTable, lsTmp);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces a channel table with lsChannel: every row is deleted, then each channel is
	 * inserted.
	 */
	public void insertAllChannel(ArrayList<ChannelInfo> lsChannel, int iType) {
		if (lsChannel==null || !this.isOpen()) {
			return;
		}
		
		String sTable = getChannelTable(iType);
		if (TextUtils.isEmpty(sTable)) {
			return;
		}
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		// The delete runs before the empty check, so an empty list clears the table, while a null
		// list returns earlier and keeps it.
		sBuilder.append("delete from ").append(sTable);
		dataConfig.sql.ExecNonQuery(sBuilder.toString());
		
		// After the delete, an empty list leaves the table empty.
		if (lsChannel==null || lsChannel.size()<1) {
			return;
		}
		
		try {
			ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
			ChannelInfo channelInfo;
			HashMap<String, Object>  hashMap;
			for (int i = 0; i < lsChannel.size(); i++) {
				channelInfo = lsChannel.get(i);
				hashMap = new HashMap<String, Object>();
				hashMap.put(CHANNEL_ID, channelInfo.iId);
				hashMap.put(CHANNEL_TITLE, channelInfo.sTitle);
				hashMap.put(CHANNEL_DESCRIPTION, channelInfo.sDescript);
				hashMap.put(CHANNEL_ICON, channelInfo.sIcon);
				hashMap.put(CHANNEL_BANNER, channelInfo.sBanner);
				hashMap.put(CHANNEL_GROUPID, channelInfo.sGroupId);
				hashMap.put(CHANNEL_LETTER, channelInfo.sLetter);
				
				hashMap.put(CHANNEL_STATUS, channelInfo.iStatus);
				hashMap.put(CHANNEL_REASON, channelInfo.sReason);
				
				hashMap.put(CHANNEL_CATEGROY, channelInfo.iCategroy);
				hashMap.put(CHANNEL_CREATEDATE, channelInfo.sCreateDate);
				hashMap.put(CHANNEL_OWERN, channelInfo.iOwnId);
				lsTmp.add(hashMap);
			}
			
			
			dataConfig.InsertMaps(sTable, lsTmp);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the channels of one kind ordered by letter, or null when closed, unknown, empty or
	 * on error. An error discards any rows already read.
	 */
	public ArrayList<ChannelInfo> getChannelList(int iType) {
		if (!isOpen()) {
			return null;
		}
		
		String sTable = getChannelTable(iType);
		if (TextUtils.isEmpty(sTable)) {
			return null;
		}
		
		Cursor cur = null;
		
		String sSql = "select * from " + sTable + " order by " +CHANNEL_LETTER;
		ArrayList<ChannelInfo> lsChannelInfos = null;
		try {
			cur = dataConfig.sql.ExecQuery(sSql);
			if (cur==null || cur.getCount()<1) {
				return null;
			}
			
			lsChannelInfos = new ArrayList<ChannelInfo>();
			
			cur.moveToFirst();
		
			int iIDIndex = cur.getColumnIndex(CHANNEL_ID);
			int iTitleIndex = cur.getColumnIndex(CHANNEL_TITLE);
			int iDescriptIndex = cur.getColumnIndex(CHANNEL_DESCRIPTION);
			int iIconIndex = cur.getColumnIndex(CHANNEL_ICON);
			int iBannerIndex = cur.getColumnIndex(CHANNEL_BANNER);
			int iGroupidIndex = cur.getColumnIndex(CHANNEL_GROUPID);
			int iLetterIndex = cur.getColumnIndex(CHANNEL_LETTER);
			int iStatusIndex = cur.getColumnIndex(CHANNEL_STATUS);
			int iReasonIndex = cur.getColumnIndex(CHANNEL_REASON);
			int iCategroyIndex = cur.getColumnIndex(CHANNEL_CATEGROY);
			int iCreateDateIndex = cur.getColumnIndex(CHANNEL_CREATEDATE);
			int iOwerIndex = cur.getColumnIndex(CHANNEL_OWERN);
			
			ChannelInfo channelInfo;
			do {
				channelInfo = new ChannelInfo();
				channelInfo.iId = cur.getInt(iIDIndex);
				channelInfo.sTitle = cur.getString(iTitleIndex);
				channelInfo.sDescript = cur.getString(iDescriptIndex);
				channelInfo.sIcon = cur.getString(iIconIndex);
				channelInfo.sBanner = cur.getString(iBannerIndex);
				channelInfo.sGroupId = cur.getString(iGroupidIndex);
				channelInfo.sLetter = cur.getString(iLetterIndex);
				
				channelInfo.iStatus = cur.getInt(iStatusIndex);
				channelInfo.sReason = cur.getString(iReasonIndex);
				
				channelInfo.iCategroy = cur.getInt(iCategroyIndex);
				channelInfo.sCreateDate = cur.getString(iCreateDateIndex);
				channelInfo.iOwnId = cur.getInt(iOwerIndex);
				lsChannelInfos.add(channelInfo);
			} while (cur.moveToNext());
			
		} catch (Exception e) {
			e.printStackTrace();
			lsChannelInfos = null;
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}	
		return lsChannelInfos;
	}
	
	
	/**
	 * Stores one setting, keeping one row per name by deleting rows with that name before
	 * inserting. Failures are caught and printed.
	 */
	public void SetConfig(String sName, String sValue) {
		try {
			userConfig.DeleteRecord(CONFIG_TABLE, "name="+sqlLiteral(sName));
			
			ArrayList<HashMap<String, Object>> listConfig = new ArrayList<HashMap<String, Object>>();
			HashMap<String,Object> KeyMap=new HashMap<String,Object>();
			KeyMap.put("name", sName);  
			KeyMap.put("value", sValue);  
			listConfig.add(KeyMap);
			userConfig.InsertMaps(CONFIG_TABLE, listConfig);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every stored setting into the caller's map. Names already in the map are overwritten,
	 * other entries are kept, and nothing changes when the table is empty.
	 */
	public void GetConfig(HashMap<String, String> hashSeting) {
		Cursor cur = null;
		try {
			String sQuery = "Select * From " + CONFIG_TABLE; 
			cur = userConfig.sql.ExecQuery(sQuery);
			if (cur==null || cur.getCount()<1) {
				return;
			}
			cur.moveToFirst();
			int iNameIndex = cur.getColumnIndex("name");
			int iValueIndex = cur.getColumnIndex("value");
			
			// Rows are read in table order, so if two rows share a name the later value is the one
			// left in the map.
			do {
				hashSeting.put(cur.getString(iNameIndex), cur.getString(iValueIndex));
			} while (cur.moveToNext());
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		
	}
	
	/**
	 * Returns one StickerTypeInfo per stored row, as an empty list when the table is empty, or the
	 * stickers read so far after an error.
	 */
	public ArrayList<StickerTypeInfo> GetStickers() {
		Cursor cur = null;
		ArrayList<StickerTypeInfo> newList = new ArrayList<StickerTypeInfo>();
		try {
			String sQuery = "Select * From " + STICKER_TABLE;
			cur = userConfig.sql.ExecQuery(sQuery);
			if (cur==null || cur.getCount()<1) {
				return newList;
			}
			cur.moveToFirst();
			
			int iNameIndex = cur.getColumnIndex("name");
			int iValueIndex = cur.getColumnIndex("folder");
			
			do {
				StickerTypeInfo stickerTypeInfo = new StickerTypeInfo(cur.getString(iNameIndex),  cur.getString(iValueIndex));
				newList.add(stickerTypeInfo);
			} while (cur.moveToNext());
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return newList;
	}
	
	/**
	 * Calls DeleteRecord on the whole sticker table, then writes one row per StickerTypeInfo. With
	 * a null list only the delete runs.
	 */
	public void SetSticker(List<StickerTypeInfo> newList) {
		try {
			userConfig.DeleteRecord(STICKER_TABLE);
			if (newList!=null) {
				ArrayList<HashMap<String, Object>> listConfig = new ArrayList<HashMap<String, Object>>();
				for (StickerTypeInfo stickerTypeInfo : newList) {
					HashMap<String,Object> KeyMap=new HashMap<String,Object>();
					KeyMap.put(STICKER_FILED_NAME, stickerTypeInfo.sName);  
					KeyMap.put(STICKET_FILED_FOLDER, stickerTypeInfo.sFolder);  
					listConfig.add(KeyMap);
				}
				userConfig.InsertMaps(STICKER_TABLE, listConfig);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
