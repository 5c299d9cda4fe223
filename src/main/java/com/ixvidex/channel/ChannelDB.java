/*
 * Stores one SQLite database per channel: a Friend table whose rows also carry each friend's
 * latest chat preview and unread count, an extension-profile table keyed by customer id, and a
 * photo table. OpenChannelDB must run first. It rewrites an "epub_" id into the "channel_" form,
 * closes any previously open Config, opens the file under the app files folder's "channel"
 * directory and creates any missing tables; the data methods return early, or return null, while
 * isOpen() is false. Friends and recents are cached in two lists that startFriends fills together
 * from one query and that switching channel discards. replaceFriend keeps those lists and the
 * table in step, moving a touched friend to the front and writing it back through saveFriend.
 */
package com.ixvidex.channel;

import android.database.Cursor;
import android.text.TextUtils;

import com.ixvidex.database.Config;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.user.RecentInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ChannelDB {
	private static final String DB_CHANNEL_DIR = "channel";
	private static final int DATA_VERSION = 1;
	/**
	 * Passed as the version argument to every Config opened by OpenChannelDB.
	 */
	private static int iDataVersion = DATA_VERSION;
	/**
	 * Prefix of a stored channel id; getChannelId strips its 8 characters, so "channel_42" yields
	 * 42.
	 */
	public final static String CHANNNEL_HEAD = "channel_";
    /**
     * An id such as "epub_7" is rewritten to "channel_7" in OpenChannelDB, so both forms open the
     * same database file and share the same cache.
     */
    public final static String EPU_HEAD = "epub_";

	// Friend
	public static final String FRIEND_TABLE = "Friend";

	/**
	 * These strings are the SQL column names. Tables are only created when missing, so renaming a
	 * constant leaves an existing table unchanged, and getColumnIndex would then return -1 for the
	 * new name.
	 */
	public static final String FRIEND_FILED_ID = "Customerid";
	public static final String FRIEND_FILED_NAME = "name";// display name
	public static final String FRIEND_FILED_NICKNAME = "nickName";
	public static final String FRIEND_FILED_CONTACTID = "cotactId"; // contact
																	// id
	public static final String FRIEND_FILED_PHOTOID = "photoId"; // PHOTO ID
	public static final String FRIEND_FILED_LETTER = "letter"; // NAME LETTER
	public static final String FRIEND_FILED_NUMBER = "number"; // phone number
	public static final String FRIEND_FILED_SRC_NUMBER = "src_number"; // phone
																		// src
																		// number
	public static final String FRIEND_FILED_IS_CONTACT = "is_contact"; // if
																		// contact
																		// user
	public static final String FRIEND_FILED_IS_ZIPPI = "is_zippi"; // if zippi
																	// user
	public static final String FRIEND_FILED_UPDATE_TIME = "update_time";

	/**
	 * Recent-chat columns; getFriends orders rows by the date column, newest first.
	 */
	public static final String FRIEND_FILED_RECENT_CONTENT = "content";
	public static final String FRIEND_FILED_RECENT_DATE = "date";
	public static final String FRIEND_FILED_RECENT_UNREAD = "unread";
	// detailed
	public static final String FRIEND_DETAILED_FIED_ICON = "icon";
	public static final String FRIEND_DETAILED_FIED_BANNER = "banner";
	public static final String FRIEND_DETAILED_SIGN = "signature";
	public static final String FRIEND_DETAILED_PHOTOS = "photos";
	// translate info files
	public static final String FRIEND_TRANS_FILED_NAME = "trans_name";
	public static final String FRIEND_TRANS_FILED_CODE = "trans_code";
	public static final String FRIEND_TRANS_FILED_AUTO = "trans_audo";

	public static final String FRIEND_BLOCK_FILED_STATE = "block_state";

	/**
	 * Extension rows are keyed by ID, which replaceFriendExtensionInfo fills with the customer id
	 * it is given.
	 */
	public static final String FRIEND_EXTERN_TABLE = "FriendExtern";
	public static final String FRIEND_EXTERN_FILED_ID = "ID";
	public static final String FRIEND_EXTERN_FILED_SEX = "Sex";
	public static final String FRIEND_EXTERN_FILED_AGE = "Age";
	public static final String FRIEND_EXTERN_FILED_BIRTHDAY = "Birthday";
	public static final String FRIEND_EXTERN_FILED_RELATIONSHIP = "RelationShip";
	public static final String FRIEND_EXTERN_FILED_ABOUT_ME = "AboutMe";
	public static final String FRIEND_EXTERN_FILED_HOBBIES = "Hobbies";
	public static final String FRIEND_EXTERN_FILED_COUNTRY = "Country";
	public static final String FRIEND_EXTERN_FILED_CITY = "City";
    public static final String FRIEND_EXTERN_FILED_HIDE = "Hide";
    public static final String FRIEND_EXTERN_FILED_COUNTRY_CODE = "CountryCode";
	
	// photos
	public static final String FRIEND_PHOTOS_TABLE = "Photos";
	public static final String PHOTOS_FILED_ID = "id";
	public static final String PHOTOS_FILED_PHOTO_ID = "photoId";
	public static final String PHOTOS_FILED_PHOTO_URL = "url";

	/**
	 * Id of the currently open channel, after the "epub_" rewrite; OpenChannelDB compares against
	 * it to decide whether it can reuse the open Config.
	 */
	private String sChannelID;

	public Config getConfig() {
		return channelConfig;
	}

	/**
	 * Null until OpenChannelDB succeeds and null again after CloseDb; isOpen() checks it before
	 * every query.
	 */
	private Config channelConfig;

	/**
	 * Parses the digits after the prefix, for example "channel_42" gives 42. Returns -1 when no id
	 * is set or the remainder is not a number.
	 */
	public int getChannelId() {
		int iCid = -1;
		if (!TextUtils.isEmpty(sChannelID)) {
			String sId = sChannelID.substring(CHANNNEL_HEAD.length());
            try {
			    iCid = Integer.parseInt(sId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
		}

		return iCid;
	}

	public String getChannelStrId() {
		return sChannelID;
	}

	/**
	 * Builds the directory name followed by the id, so 42 gives "channel42".
	 */
	private String getChatTable(int iChannelId) {
		String sChannel = DB_CHANNEL_DIR + iChannelId;
		return sChannel;
	}

	public ChannelDB() {
	}

	/**
	 * Opens, or reuses, the database for a channel and creates any missing tables. Any exception
	 * is printed and swallowed, so callers learn the outcome only through isOpen().
	 */
	public void OpenChannelDB(String sChannelId) {
		try {
            if (sChannelId == null) {
                return;
            }
            // Normalise the id first, so the comparison and the file name below both use the
            // "channel_" form.
            if (sChannelId.startsWith(EPU_HEAD)) {
                String sUserId = sChannelId.substring(EPU_HEAD.length());
                sChannelId = CHANNNEL_HEAD + sUserId;
            }
            // Same channel still open: nothing to do. Same channel but closed (for example after
            // CloseDb) falls through and reopens it, keeping the cached lists.
            if (sChannelId.equals(sChannelID)) {
                if (channelConfig != null && channelConfig.isOpen()) {
                    return;
                }
            } else {
                // A different channel: the cached lists belong to the old channel and are dropped,
                // and the old Config is closed before the new one replaces it.
                sChannelID = sChannelId;
                lsFriend = null;
                lsRecent = null;
                if (channelConfig != null && channelConfig.isOpen()) {
                    channelConfig.close();
                }
            }

			// The directory is the app's files directory plus "/channel/", created on first use so
			// that Config can place the database file inside it.
			StringBuilder builder = MeChatApp.mInstance.getBuilder();
			builder.append(MeChatApp.mInstance.getFilesDir().toString())
					.append("/").append(DB_CHANNEL_DIR).append("/");
			File file = new File(builder.toString());
			if (!file.exists()) {
				file.mkdirs();
			}

			channelConfig = new Config(builder.toString(), sChannelId, true,
					iDataVersion);

            // Friend
			if (!channelConfig.IsExistTable(FRIEND_TABLE)) {
				HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
				FieldsAndTypes.put(FRIEND_FILED_ID, "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_NAME, "CHAR");
				FieldsAndTypes.put(FRIEND_FILED_NICKNAME, "CHAR");
				FieldsAndTypes.put(FRIEND_FILED_CONTACTID, "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_PHOTOID, "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_LETTER, "CHAR");
				FieldsAndTypes.put(FRIEND_FILED_NUMBER, "CHAR");
				FieldsAndTypes.put(FRIEND_FILED_SRC_NUMBER, "CHAR");
				FieldsAndTypes.put(FRIEND_DETAILED_FIED_ICON, "CHAR");
				FieldsAndTypes.put(FRIEND_DETAILED_FIED_BANNER, "CHAR");
				FieldsAndTypes.put(FRIEND_DETAILED_SIGN, "CHAR");
				FieldsAndTypes.put(FRIEND_DETAILED_PHOTOS, "CHAR");
				// translate
				FieldsAndTypes.put(FRIEND_TRANS_FILED_NAME, "CHAR");
				FieldsAndTypes.put(FRIEND_TRANS_FILED_CODE, "CHAR");
				FieldsAndTypes.put(FRIEND_TRANS_FILED_AUTO, "INTEGER");

				FieldsAndTypes.put(FRIEND_FILED_IS_CONTACT, "INTEGER");
				FieldsAndTypes.put(FRIEND_BLOCK_FILED_STATE, "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_IS_ZIPPI, "INTEGER");

				FieldsAndTypes.put(FRIEND_FILED_UPDATE_TIME, "INTEGER");
				// recent content
				FieldsAndTypes.put(FRIEND_FILED_RECENT_CONTENT, "CHAR");
				FieldsAndTypes.put(FRIEND_FILED_RECENT_DATE, "INTEGER");
				FieldsAndTypes.put(FRIEND_FILED_RECENT_UNREAD, "INTEGER");
				// The phone number is passed as the key column; getFriendsbyNumber and
				// updateRecentUnread also find friend rows by number.
				channelConfig.CreateTable(FRIEND_TABLE, FieldsAndTypes,
						FRIEND_FILED_NUMBER, false);
			}

			// friend Extern
			if (!channelConfig.IsExistTable(FRIEND_EXTERN_TABLE)) {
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

				// ID is passed as the key column, so each customer has one extension row.
				channelConfig.CreateTable(FRIEND_EXTERN_TABLE, FieldsAndTypes,
						FRIEND_EXTERN_FILED_ID, false);
			}

			if (!channelConfig.IsExistTable(FRIEND_PHOTOS_TABLE)) {
				HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();

				FieldsAndTypes.put(PHOTOS_FILED_ID, "INTEGER");
				FieldsAndTypes.put(PHOTOS_FILED_PHOTO_ID, "CHAR");
				FieldsAndTypes.put(PHOTOS_FILED_PHOTO_URL, "INTEGER");

				// No key column, so several photo rows per id can coexist.
				channelConfig.CreateTable(FRIEND_PHOTOS_TABLE, FieldsAndTypes,
						null, false);
			}
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	/**
	 * True only after a successful OpenChannelDB and before CloseDb.
	 */
	public boolean isOpen() {
		return channelConfig != null && channelConfig.isOpen();
	}

	/**
	 * Records activity with a friend. A true bUnRead adds one to the unread count and a false one
	 * resets it to 0; the friend is then placed at the front of both cached lists and its row is
	 * written. Null arguments do nothing.
	 */
	public void replaceFriend(FriendInfo friendInfo, RecentInfo recentInfo,
			boolean bUnRead) {
        if (friendInfo == null || recentInfo == null) {
            return;
        }
		
		boolean bFound = false;
        int index;
        int iFriendId = friendInfo.getCustomerID();
		if (lsFriend != null) {
			for (int idx = 0; idx < lsFriend.size(); idx++) {
				FriendInfo friendsFind = lsFriend.get(idx);
				int iId = friendsFind.getCustomerID();
				// A match uses the customer id when both ids are set (not -1); otherwise it falls
				// back to the phone number. Ids 5 and 5 match; an incoming id of -1 is compared by
				// number.
				if (iId != -1 && iFriendId != -1 && iId == iFriendId) {
					bFound = true;
				} else if (friendsFind.getPhoneNumber().equals(
						friendInfo.getPhoneNumber())) {
					bFound = true;
				}
				if (bFound) {
					// Finds the cached recent entry for this number, checking position idx first
					// because both lists are filled in the same order.
					index = getRecent(idx, recentInfo);
					// No cached recent entry: the incoming object's own count is used, so 0
					// becomes 1 when unread, and the entry is appended at the end of lsRecent.
					if (index == -1) {
						if (bUnRead) {
							recentInfo.iUnread++;
						}
						else
						{
							recentInfo.iUnread=0;
						}
						lsRecent.add(recentInfo);
					} else {
						if (bUnRead) {
							// The count carries over from the cached entry, for example 3 becomes
							// 4. The old entry is then replaced by the incoming object at the
							// front.
							int iCount = lsRecent.get(index).iUnread;
							iCount++;
							recentInfo.iUnread = iCount;
						}
						else
						{
							recentInfo.iUnread=0;
						}
						lsRecent.remove(index);
						lsRecent.add(0, recentInfo);
					}
					// The cached friend object, not the incoming one, moves to the front and is
					// the one saved, so the incoming friendInfo's fields are not written in this
					// branch.
					lsFriend.remove(idx);
					lsFriend.add(0, friendsFind);
					saveFriend(friendsFind, recentInfo);
                    // Links the recent entry to the same FriendInfo object that the friend list
                    // holds.
                    recentInfo.friendInfo = friendsFind;
					break;
				}
			}
			// Unknown friend: prepended to both lists and saved with the incoming fields.
			if (!bFound) {
				lsFriend.add(0, friendInfo);
                lsRecent.add(0, recentInfo);
				if (bUnRead) {
					recentInfo.iUnread++;
				}
				else
				{
					recentInfo.iUnread=0;
				}
				saveFriend(friendInfo, recentInfo);
				recentInfo.friendInfo = friendInfo;
			}
		} else {
			// list not loaded yet: read the stored row
			FriendInfo friendInfoSelect = friendInfo;
			// friendInfoSelect is the same object as friendInfo, so a stored row for this number
			// overwrites the incoming fields in place before the save. It also replaces iUnread
			// with the stored count, which is reset to 0 when bUnRead is false.
			getFriendsbyNumber(friendInfoSelect, recentInfo, false);
			if (bUnRead) {
				recentInfo.iUnread++;
			}
			else
			{
				recentInfo.iUnread=0;
			}
			// The lists stay null here, so the next getFriends or getRecents call loads them from
			// the table, including this row.
			saveFriend(friendInfo, recentInfo);
			recentInfo.friendInfo = friendInfo;
		}
	}

	/**
	 * Returns the position in lsRecent of the entry with the same sNumber as info, or -1. A null
	 * list is replaced by an empty one and gives -1; an iFriendIdx outside the list, such as 4
	 * with 3 entries, gives -1 without scanning.
	 */
	private int getRecent(int iFriendIdx, RecentInfo info) {

		int index = -1;
		if (lsRecent == null) {
			lsRecent = new ArrayList<RecentInfo>();
			return index;
		}
		// Fast path: the entry at the friend's own index usually matches, because getFriends fills
		// both lists row by row.
		if (iFriendIdx < lsRecent.size() && iFriendIdx >= 0) {
			RecentInfo recentPrivate = lsRecent.get(iFriendIdx);
			if (recentPrivate.sNumber.equals(info.sNumber)) {
				index = iFriendIdx;
				return index;
			}
			// find
			for (int idx = 0; idx < lsRecent.size(); idx++) {
				RecentInfo recent = lsRecent.get(idx);
				if (recent.sNumber.equals(info.sNumber)) {
					index = idx;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Copies the Friend row whose number equals friendInfo's number into friendInfo and
	 * recentInfo. Returns true only when a row was found and read; otherwise both objects are left
	 * unchanged.
	 */
	private boolean getFriendsbyNumber(FriendInfo friendInfo,
			RecentInfo recentInfo, boolean bUpdateRecent) {
		if (!isOpen() || friendInfo == null || recentInfo == null) {
			return false;
		}
		boolean bRet = false;
		String sNumber = friendInfo.getPhoneNumber();
		if (sNumber == null) {
			return false;
		}
		StringBuilder builder = new StringBuilder();
		// Single quotes are doubled before quoting, so a number a'b becomes 'a''b' in the SQL
		// text.
		builder.append("select * from").append(" ").append(FRIEND_TABLE)
				.append(" ").append("where").append(" ")
				.append(FRIEND_FILED_NUMBER).append(" = ").append("'")
				.append(sNumber.replace("'", "''")).append("'");

		Cursor cur = null;
		try {
			cur = channelConfig.sql.ExecQuery(builder.toString());
			if (cur == null || cur.getCount() < 1) {
				return false;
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
			int iSignIndex = cur.getColumnIndex(FRIEND_DETAILED_SIGN);
			int iPhotosIndex = cur.getColumnIndex(FRIEND_DETAILED_PHOTOS);
			// translate
			int iLangNameIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_NAME);
			int iLangCodeIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_CODE);
			int iTranAutoIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_AUTO);

			int iIsContactIndex = cur.getColumnIndex(FRIEND_FILED_IS_CONTACT);
			int iIsBlockedIndex = cur.getColumnIndex(FRIEND_BLOCK_FILED_STATE);
			int iIsZippiUserIndex = cur.getColumnIndex(FRIEND_FILED_IS_ZIPPI);
			int iTimeIndex = cur.getColumnIndex(FRIEND_FILED_UPDATE_TIME);
			int iContentIndex = cur.getColumnIndex(FRIEND_FILED_RECENT_CONTENT);
			int iDateIndex = cur.getColumnIndex(FRIEND_FILED_RECENT_DATE);
			int iUnreadIndex = cur.getColumnIndex(FRIEND_FILED_RECENT_UNREAD);

			friendInfo.setCustomerID(cur.getInt(iIdIndex));
			friendInfo.setName(cur.getString(iNameIndex));
			friendInfo.setNickName(cur.getString(iNickIndex));
			friendInfo.setID(cur.getLong(iContactIdIndex));
			friendInfo.setPhotoID(cur.getLong(iPhotoIdIndex));

			friendInfo.setSortLetters(cur.getString(iLetterIndex));
			String sortLetter = friendInfo.getSortLetters();
			// When no letter is stored, the sort letter is taken from the nick name.
			if (sortLetter == null || sortLetter.length() < 1) {
				// take the letter from the nick name
				String sortString = HanziToPinyin.getFirstPinYin(friendInfo
						.getNickName());
				friendInfo.setSortLetters(sortString);
			}
			friendInfo.setPhoneNumber(cur.getString(iNumberIndex));
			friendInfo.setSrcNumber(cur.getString(iSrcNumberIndex));
			friendInfo.setIcon(cur.getString(iIconIndex));
			friendInfo.setBanner(cur.getString(iBannerIndex));
			friendInfo.setSignature(cur.getString(iSignIndex));
			friendInfo.setPhotos(cur.getString(iPhotosIndex));

			friendInfo.setLangName(cur.getString(iLangNameIndex));
			friendInfo.setLangCode(cur.getString(iLangCodeIndex));

			friendInfo.setUpdateTime(cur.getLong(iTimeIndex));
			int iValue = cur.getInt(iTranAutoIndex);
			if (iValue == 0) {
				friendInfo.setAuto(false);
			} else {
				friendInfo.setAuto(true);
			}
			// Only rows marked as contacts keep their stored name; for the others the name is set
			// to null after loading.
			if (cur.getInt(iIsContactIndex) == 0) {
				friendInfo.setContact(false);
				// name's cleared
				friendInfo.setName(null);
			} else {
				friendInfo.setContact(true);
			}
			if (cur.getInt(iIsBlockedIndex) == 0) {
				friendInfo.setBlocked(false);
			} else {
				friendInfo.setBlocked(true);
			}
			// Set to true whatever the stored is_zippi value is.
			friendInfo.setZippiUser(true);

			recentInfo.friendInfo = friendInfo;
			// bUpdateRecent controls only content, number and date; the unread count below is
			// always overwritten from the row.
			if (bUpdateRecent) {
				recentInfo.sContent = cur.getString(iContentIndex);
				recentInfo.sNumber = cur.getString(iNumberIndex);
				recentInfo.iDate = cur.getLong(iDateIndex);
			}

			recentInfo.iUnread = cur.getInt(iUnreadIndex);

			bRet = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return bRet;
	}

	/**
	 * Saves the incoming friend fields while keeping the stored recent columns. The stored row is
	 * read into throwaway objects only to fill recent. With no stored row, a fresh RecentInfo
	 * supplies the defaults. The cached lists are not touched.
	 */
	public void replaceFriend(FriendInfo friendInfo) {
		FriendInfo friendTmp = new FriendInfo();
		RecentInfo recent = new RecentInfo();
		friendTmp.setPhoneNumber(friendInfo.getPhoneNumber());
		getFriendsbyNumber(friendTmp, recent, true);
		saveFriend(friendInfo, recent);
	}

	/**
	 * Turns friend and recentInfo into one column-to-value map and passes it to replaceMaps on the
	 * Friend table. recentInfo must be non-null, and every caller here passes one.
	 */
	private void saveFriend(FriendInfo friend, RecentInfo recentInfo) {
		if (friend == null || !isOpen()) {
			return;
		}
		String sortString = friend.getSortLetters();
		if (sortString == null || sortString.length() < 1) {
			// A missing sort letter is derived from the name when saving, but from the nick name
			// when loading. The value is also written back into the friend object.
			sortString = HanziToPinyin.getFirstPinYin(friend.getName());
			friend.setSortLetters(sortString);
		}
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> FieldsAndTypes;
		FieldsAndTypes = new HashMap<String, Object>();

		FieldsAndTypes.put(FRIEND_FILED_ID, friend.getCustomerID());
		FieldsAndTypes.put(FRIEND_FILED_NAME, friend.getName());
		FieldsAndTypes.put(FRIEND_FILED_NICKNAME, friend.getNickName());
		FieldsAndTypes.put(FRIEND_FILED_CONTACTID, friend.getID());
		FieldsAndTypes.put(FRIEND_FILED_PHOTOID, friend.getPhotoID());
		FieldsAndTypes.put(FRIEND_FILED_LETTER, friend.getSortLetters());
		FieldsAndTypes.put(FRIEND_FILED_NUMBER, friend.getPhoneNumber());
		FieldsAndTypes.put(FRIEND_FILED_SRC_NUMBER, friend.getSrcNumber());
		FieldsAndTypes.put(FRIEND_DETAILED_FIED_ICON, friend.getIcon());
		FieldsAndTypes.put(FRIEND_DETAILED_FIED_BANNER, friend.getBanner());
		FieldsAndTypes.put(FRIEND_DETAILED_SIGN, friend.getSignature());
		FieldsAndTypes.put(FRIEND_DETAILED_PHOTOS, friend.getPhotos());
		// translate
		FieldsAndTypes.put(FRIEND_TRANS_FILED_NAME, friend.getLangName());
		FieldsAndTypes.put(FRIEND_TRANS_FILED_CODE, friend.getLangCode());

		FieldsAndTypes.put(FRIEND_FILED_UPDATE_TIME, friend.getUpdateTime());
		// recentInfo
		FieldsAndTypes.put(FRIEND_FILED_RECENT_CONTENT, recentInfo.sContent);
		FieldsAndTypes.put(FRIEND_FILED_RECENT_DATE, recentInfo.iDate);
		FieldsAndTypes.put(FRIEND_FILED_RECENT_UNREAD, recentInfo.iUnread);

		// Booleans are stored as 1 or 0; the loaders treat any nonzero value as true.
		int iValue = 0;
		if (friend.isAuto())
			iValue = 1;
		FieldsAndTypes.put(FRIEND_TRANS_FILED_AUTO, iValue);
		iValue = 0;
		if (friend.isContact())
			iValue = 1;
		FieldsAndTypes.put(FRIEND_FILED_IS_CONTACT, iValue);

		iValue = 0;
		if (friend.isBlocked())
			iValue = 1;
		FieldsAndTypes.put(FRIEND_BLOCK_FILED_STATE, iValue);

		iValue = 0;
		if (friend.isZippiUser())
			iValue = 1;
		FieldsAndTypes.put(FRIEND_FILED_IS_ZIPPI, iValue);

		if (friend.isDisolved()) {
		}

		lsTmp.add(FieldsAndTypes);
		channelConfig.replaceMaps(FRIEND_TABLE, lsTmp);
	}

	/**
	 * Lazy caches for the open channel; null means not loaded yet.
	 */
	private ArrayList<FriendInfo> lsFriend = null;
	private ArrayList<RecentInfo> lsRecent = null;

	/**
	 * Loads only while either list is null. If the database is closed, getFriends returns early
	 * and both lists stay empty but non-null, so later calls do not reload them until
	 * OpenChannelDB switches channel.
	 */
	private void startFriends() {
		if (lsFriend == null || lsRecent == null) {
			if (lsFriend == null) {
				lsFriend = new ArrayList<FriendInfo>();
			} else {
				lsFriend.clear();
			}
			if (lsRecent == null) {
				lsRecent = new ArrayList<RecentInfo>();
			} else {
				lsRecent.clear();
			}
			getFriends(lsFriend, lsRecent);
		}
	}

	/**
	 * Returns the cached list itself, so callers and replaceFriend work on the same ArrayList.
	 */
	public ArrayList<FriendInfo> getFriends() {
		startFriends();
		return lsFriend;
	}

	public ArrayList<RecentInfo> getRecents() {
		startFriends();
		return lsRecent;
	}

	/**
	 * Sets the unread count for a number, first in the cache and then in the table. Returns the
	 * previous cached count, or 0 if the number is not cached. For example, a cached 3 set to 0
	 * returns 3. An empty number or a closed database returns 0 after the cache has already
	 * changed.
	 */
	public int updateRecentUnread(String sNumber, int iUnread) {

		int iRet = 0;
		getRecents();
		if (lsRecent == null) {
			return iRet;
		}
		for (int idx = 0; idx < lsRecent.size(); idx++) {
			RecentInfo recentInfo = lsRecent.get(idx);
			if (recentInfo.sNumber.equals(sNumber)) {
				iRet = recentInfo.iUnread;
				recentInfo.iUnread = iUnread;
				break;
			}
		}
		if (sNumber == null || sNumber.length() < 1) {
			return 0;
		}
		if (!isOpen()) {
			return 0;
		}
		// database
		try {
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			// The number is escaped the same way as in getFriendsbyNumber, by doubling single
			// quotes.
			sBuilder.append("update").append(" ").append(FRIEND_TABLE)
					.append(" ").append("set").append(" ")
					.append(FRIEND_FILED_RECENT_UNREAD).append("=")
					.append(iUnread).append(" ").append("where").append(" ")
					.append(FRIEND_FILED_NUMBER).append("=").append("'")
					.append(sNumber.replace("'", "''")).append("'");
			channelConfig.sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return iRet;
		}
		return iRet;
	}

	/**
	 * Reads every Friend row, newest recent date first, and adds one FriendInfo and one RecentInfo
	 * per row, so index i in one list matches index i in the other. Empty tables and read errors
	 * leave the lists as they were filled so far.
	 */
	private void getFriends(ArrayList<FriendInfo> lsFriendInfo,
			ArrayList<RecentInfo> lsRecentInfo) {
		if (lsFriendInfo == null || lsRecentInfo == null) {
			return;
		}
		if (!isOpen()) {
			return;
		}
		// sqlite
		StringBuilder builder = new StringBuilder();
		builder.append("select * from").append(" ").append(FRIEND_TABLE)
				.append(" ").append("order by").append(" ")
				.append(FRIEND_FILED_RECENT_DATE).append(" desc");

		Cursor cur = null;
		try {
			cur = channelConfig.sql.ExecQuery(builder.toString());
			if (cur == null || cur.getCount() < 1) {
				return;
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
			int iSignIndex = cur.getColumnIndex(FRIEND_DETAILED_SIGN);
			int iPhotosIndex = cur.getColumnIndex(FRIEND_DETAILED_PHOTOS);
			// translate
			int iLangNameIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_NAME);
			int iLangCodeIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_CODE);
			int iTranAutoIndex = cur.getColumnIndex(FRIEND_TRANS_FILED_AUTO);
			int iIsContactIndex = cur.getColumnIndex(FRIEND_FILED_IS_CONTACT);
			int iIsBlockedIndex = cur.getColumnIndex(FRIEND_BLOCK_FILED_STATE);
			int iIsZippiUserIndex = cur.getColumnIndex(FRIEND_FILED_IS_ZIPPI);
			int iTimeIndex = cur.getColumnIndex(FRIEND_FILED_UPDATE_TIME);
			// recent
			int iContentIndex = cur.getColumnIndex(FRIEND_FILED_RECENT_CONTENT);
			int iDateIndex = cur.getColumnIndex(FRIEND_FILED_RECENT_DATE);
			int iUnreadIndex = cur.getColumnIndex(FRIEND_FILED_RECENT_UNREAD);

			// do-while because moveToFirst already positioned the cursor on the first row.
			do {
				FriendInfo friendInfo = new FriendInfo();
				friendInfo.setCustomerID(cur.getInt(iIdIndex));
				friendInfo.setName(cur.getString(iNameIndex));
				friendInfo.setNickName(cur.getString(iNickIndex));
				friendInfo.setID(cur.getLong(iContactIdIndex));
				friendInfo.setPhotoID(cur.getLong(iPhotoIdIndex));

				friendInfo.setSortLetters(cur.getString(iLetterIndex));
				String sortLetter = friendInfo.getSortLetters();
				if (sortLetter == null || sortLetter.length() < 1) {
					// get nick letter
					String sortString = HanziToPinyin
							.getFirstPinYin(friendInfo.getNickName());
					friendInfo.setSortLetters(sortString);
				}

				friendInfo.setPhoneNumber(cur.getString(iNumberIndex));
				friendInfo.setSrcNumber(cur.getString(iSrcNumberIndex));
				friendInfo.setIcon(cur.getString(iIconIndex));
				friendInfo.setBanner(cur.getString(iBannerIndex));
				friendInfo.setSignature(cur.getString(iSignIndex));
				friendInfo.setPhotos(cur.getString(iPhotosIndex));

				friendInfo.setLangName(cur.getString(iLangNameIndex));
				friendInfo.setLangCode(cur.getString(iLangCodeIndex));

				friendInfo.setUpdateTime(cur.getLong(iTimeIndex));
				int iValue = cur.getInt(iTranAutoIndex);
				if (iValue == 0) {
					friendInfo.setAuto(false);
				} else {
					friendInfo.setAuto(true);
				}
				if (cur.getInt(iIsContactIndex) == 0) {
					friendInfo.setContact(false);
					friendInfo.setName(null);
				} else {
					friendInfo.setContact(true);
				}
				if (cur.getInt(iIsBlockedIndex) == 0) {
					friendInfo.setBlocked(false);
				} else {
					friendInfo.setBlocked(true);
				}
				friendInfo.setZippiUser(true);

				// The recent entry takes its number from the friend and points at the same
				// FriendInfo object.
				lsFriendInfo.add(friendInfo);

				RecentInfo recentInfo = new RecentInfo();
				recentInfo.friendInfo = friendInfo;
				recentInfo.sContent = cur.getString(iContentIndex);
				recentInfo.sNumber = friendInfo.getPhoneNumber();
				recentInfo.iDate = cur.getLong(iDateIndex);
				recentInfo.iUnread = cur.getInt(iUnreadIndex);
				lsRecentInfo.add(recentInfo);
			} while (cur.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Writes the extension row for customer id iId. An id of -1, a closed database or a null
	 * extension does nothing; the hide flag is stored as 1 or 0.
	 */
	public void replaceFriendExtensionInfo(int iId,
			FriendExtensionInfo extensionInfo) {
		if (iId == -1 || !isOpen()) {
			return;
		}
		if (extensionInfo == null) {
			return;
		}

		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> FieldsAndTypes;
		FieldsAndTypes = new HashMap<String, Object>();

		FieldsAndTypes.put(FRIEND_EXTERN_FILED_ID, iId);
		FieldsAndTypes.put(FRIEND_EXTERN_FILED_SEX, extensionInfo.getSex());
		FieldsAndTypes.put(FRIEND_EXTERN_FILED_AGE, extensionInfo.getAge());
		FieldsAndTypes.put(FRIEND_EXTERN_FILED_BIRTHDAY,
				extensionInfo.getBirthday());
		FieldsAndTypes.put(FRIEND_EXTERN_FILED_RELATIONSHIP,
				extensionInfo.getRelationShip());
		FieldsAndTypes
				.put(FRIEND_EXTERN_FILED_ABOUT_ME, extensionInfo.getAbout());
		FieldsAndTypes.put(FRIEND_EXTERN_FILED_HOBBIES,
				extensionInfo.getHobbies());
		FieldsAndTypes.put(FRIEND_EXTERN_FILED_COUNTRY,
				extensionInfo.getCountry());
		FieldsAndTypes.put(FRIEND_EXTERN_FILED_CITY, extensionInfo.getCity());
        FieldsAndTypes.put(FRIEND_EXTERN_FILED_HIDE, extensionInfo.isHide() ? 1: 0);
        FieldsAndTypes.put(FRIEND_EXTERN_FILED_COUNTRY_CODE, extensionInfo.getCountryCode());

		lsTmp.add(FieldsAndTypes);
		channelConfig.replaceMaps(FRIEND_EXTERN_TABLE, lsTmp);
	}

	/**
	 * Reads the first extension row for id. Returns null when the database is closed, no row
	 * exists or reading fails.
	 */
	public FriendExtensionInfo getFriendExtensionInfo(int id) {
		if (!isOpen()) {
			return null;
		}
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("select * from").append(" ")
				.append(FRIEND_EXTERN_TABLE).append(" ").append("where")
				.append(" ").append(FRIEND_EXTERN_FILED_ID).append("=")
				.append(id);

		Cursor cur = null;
		try {
			cur = channelConfig.sql.ExecQuery(sBuilder.toString());
			if (cur == null || cur.getCount() < 1) {
				return null;
			}
			cur.moveToFirst();

			int iSexIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_SEX);
			int iAgeIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_AGE);
			int iBirthdayIndex = cur
					.getColumnIndex(FRIEND_EXTERN_FILED_BIRTHDAY);
			int iRelationShipIndex = cur
					.getColumnIndex(FRIEND_EXTERN_FILED_RELATIONSHIP);
			int iAboutMeIndex = cur
					.getColumnIndex(FRIEND_EXTERN_FILED_ABOUT_ME);
			int iHobbiesIndex = cur
					.getColumnIndex(FRIEND_EXTERN_FILED_HOBBIES);
			int iCountryIndex = cur
					.getColumnIndex(FRIEND_EXTERN_FILED_COUNTRY);
			int iCityIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_CITY);
            int iHideIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_HIDE);
            int iCountryCodeIndex = cur.getColumnIndex(FRIEND_EXTERN_FILED_COUNTRY_CODE);

			FriendExtensionInfo extensionInfo = new FriendExtensionInfo();
			extensionInfo.setSex(cur.getInt(iSexIndex));
			extensionInfo.setAge(cur.getInt(iAgeIndex));
			extensionInfo.setBirthday(cur.getLong(iBirthdayIndex));
			extensionInfo.setRelationShip(cur.getInt(iRelationShipIndex));
			extensionInfo.setAbout(cur.getString(iAboutMeIndex));
			extensionInfo.setHobbies(cur.getString(iHobbiesIndex));
			extensionInfo.setCountry(cur.getString(iCountryIndex));
			extensionInfo.setCity(cur.getString(iCityIndex));
            extensionInfo.setCountryCode(cur.getString(iCountryCodeIndex));
            extensionInfo.setHide(cur.getInt(iHideIndex));

			return extensionInfo;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return null;
	}

	/**
	 * Removes the extension row for id. Exceptions are printed and swallowed.
	 */
	public void deleteFriendExtensionInfo(int id) {
		try {
			if (!isOpen()) {
				return;
			}
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("delete from").append(" ")
					.append(FRIEND_EXTERN_TABLE).append(" ").append("where")
					.append(" ").append(FRIEND_EXTERN_FILED_ID).append("=")
					.append(id);
			channelConfig.sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	/**
	 * Replaces every stored photo for one id. All entries are expected to share the first entry's
	 * iId: rows with that id are deleted, then each entry is written. A list of 3 photos with iId
	 * 9 leaves exactly those 3 rows for id 9.
	 */
	public void insertPhotoList(ArrayList<FriendExtensionInfo.PhotoInfo> lsPhoto) {
		if (!isOpen() || lsPhoto == null || lsPhoto.size() < 1) {
			return;
		}
		// delete all photos with the first entry's iId
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("delete from").append(" ").append(FRIEND_PHOTOS_TABLE)
				.append(" ").append("where").append(" ")
				.append(PHOTOS_FILED_ID).append("=")
				.append(lsPhoto.get(0).iId);
		channelConfig.sql.ExecNonQuery(sBuilder.toString());

		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> FieldsAndTypes;
		for (int idx = 0; idx < lsPhoto.size(); idx++) {
			FieldsAndTypes = new HashMap<String, Object>();
			FriendExtensionInfo.PhotoInfo photoInfo = lsPhoto.get(idx);
			FieldsAndTypes.put(PHOTOS_FILED_ID, photoInfo.iId);
			FieldsAndTypes.put(PHOTOS_FILED_PHOTO_ID, photoInfo.iPhotoId);
			FieldsAndTypes.put(PHOTOS_FILED_PHOTO_URL, photoInfo.sUrl);

			lsTmp.add(FieldsAndTypes);
		}
		channelConfig.replaceMaps(FRIEND_PHOTOS_TABLE, lsTmp);
	}

	/**
	 * Deletes any row with the same id and photo id before writing, so saving the same photo twice
	 * leaves one row.
	 */
	public void insertPhoto(FriendExtensionInfo.PhotoInfo photoInfo) {
		if (photoInfo == null || !isOpen()) {
			return;
		}
		// delete the photo with this iId and iPhotoId
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("delete from").append(" ").append(FRIEND_PHOTOS_TABLE)
				.append(" ").append("where").append(" ")
				.append(PHOTOS_FILED_ID).append("=").append(photoInfo.iId)
				.append(" ").append("and").append(" ")
				.append(PHOTOS_FILED_PHOTO_ID).append("=")
				.append(photoInfo.iPhotoId);
		channelConfig.sql.ExecNonQuery(sBuilder.toString());

		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> FieldsAndTypes;
		FieldsAndTypes = new HashMap<String, Object>();
		FieldsAndTypes.put(PHOTOS_FILED_ID, photoInfo.iId);
		FieldsAndTypes.put(PHOTOS_FILED_PHOTO_ID, photoInfo.iPhotoId);
		FieldsAndTypes.put(PHOTOS_FILED_PHOTO_URL, photoInfo.sUrl);

		lsTmp.add(FieldsAndTypes);
		channelConfig.replaceMaps(FRIEND_PHOTOS_TABLE, lsTmp);
	}

	/**
	 * Returns the photos stored for id, with bFinish set to true on each. Returns null rather than
	 * an empty list when nothing is stored, the database is closed or reading fails.
	 */
	public ArrayList<FriendExtensionInfo.PhotoInfo> getPhotoList(int id) {
		if (!isOpen()) {
			return null;
		}
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("select * from").append(" ").append(FRIEND_PHOTOS_TABLE)
				.append(" ").append("where").append(" ")
				.append(PHOTOS_FILED_ID).append("=").append(id);

		Cursor cur = null;
		try {
			cur = channelConfig.sql.ExecQuery(sBuilder.toString());
			if (cur == null || cur.getCount() < 1) {
				return null;
			}
			cur.moveToFirst();

			int iIDIndex = cur.getColumnIndex(PHOTOS_FILED_ID);
			int iPhotoIdIndex = cur.getColumnIndex(PHOTOS_FILED_PHOTO_ID);
			int iUrlIndex = cur.getColumnIndex(PHOTOS_FILED_PHOTO_URL);

			ArrayList<FriendExtensionInfo.PhotoInfo> lsPhoto = new ArrayList<FriendExtensionInfo.PhotoInfo>();
			do {
				FriendExtensionInfo.PhotoInfo photoInfo = new FriendExtensionInfo.PhotoInfo();
				photoInfo.iId = cur.getInt(iIDIndex);
				photoInfo.iPhotoId = cur.getInt(iPhotoIdIndex);
				photoInfo.sUrl = cur.getString(iUrlIndex);
				photoInfo.bFinish = true;

				lsPhoto.add(photoInfo);
			} while (cur.moveToNext());

			return lsPhoto;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return null;
	}

	/**
	 * Deletes all photo rows for the id in one statement.
	 */
	public void deletePhotosById(int id) {
		if (!isOpen()) {
			return;
		}
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("delete from").append(" ").append(FRIEND_PHOTOS_TABLE)
				.append(" ").append("where").append(" ")
				.append(PHOTOS_FILED_ID).append("=").append(id);
		channelConfig.sql.ExecNonQuery(sBuilder.toString());
	}

	/**
	 * Deletes only the row whose id and photo id both match the given photo.
	 */
	public void deletePhotoByPhotoId(FriendExtensionInfo.PhotoInfo photoInfo) {
		if (photoInfo == null || !isOpen()) {
			return;
		}
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append("delete from").append(" ").append(FRIEND_PHOTOS_TABLE)
				.append(" ").append("where").append(" ")
				.append(PHOTOS_FILED_ID).append("=").append(photoInfo.iId)
				.append(" ").append("and").append(" ")
				.append(PHOTOS_FILED_PHOTO_ID).append("=")
				.append(photoInfo.iPhotoId);
		channelConfig.sql.ExecNonQuery(sBuilder.toString());
	}

	/**
	 * Closes the Config and sets it to null so isOpen() turns false. The cached lists and
	 * sChannelID are kept, so reopening the same channel reuses them.
	 */
	public void CloseDb() {
		if (channelConfig != null && channelConfig.isOpen()) {
			channelConfig.close();
		}
		channelConfig = null;
	}
}
