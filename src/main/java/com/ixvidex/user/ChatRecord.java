/*
 * Keeps the chat history of one conversation, or of a channel or epu account, both in a database
 * and in an in-memory list. The static helpers build and create folders under external storage at
 * imes/Users/<own number>/<peer number>, with subfolders for images, audio, files and locations.
 * The constructor picks a mode from the own number. In channel or epu mode it uses a ChannelDB
 * with one table per peer. Otherwise it opens Chat.db inside the conversation folder and watches
 * that folder with SysDirListener. Every data method first calls open(), then writes SQL through
 * dataConfig, and when the record belongs to the current conversation it also updates lsChat,
 * which is kept in date order. Close() releases the database and the watcher, but the next data
 * call reopens the database through open().
 */
package com.ixvidex.user;

import android.database.Cursor;
import android.os.Environment;
import android.os.FileObserver;
import android.text.TextUtils;

import com.ixvidex.channel.ChannelDB;
import com.ixvidex.database.Config;
import com.ixvidex.database.SystemDB;
import com.ixvidex.friend.FriendExtensionInfo;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance serves one conversation folder, or one ChannelDB. In channel mode the peer number
 * passed to each method selects the table, so one instance can touch several conversations.
 */
public class ChatRecord
{
	/**
	 * Database file created in sChatDirFull in non-channel mode. SysDirListener also compares
	 * deleted file names against it to tell when the database itself was removed.
	 */
	private final String DBNAME 							= "Chat.db";
	
	/**
	 * 根目录名
	 */
	public static final String sRootDir 					= "imes";
	/**
	 * 默认大图目录
	 */
	public static final String sBigPicDir					= "imes_picture";
	
	/**
	 * Parent folder of the per-account folders. Each account folder holds one folder per chat
	 * peer.
	 */
	public static final String sUserDir = "Users";
	
	public static final String sSoDir 						= "SO";
	
	public static final String sApkName 					= "imes.apk";
	/**
	 * 大图的绝对路径
	 */
	public static String sBigPic						 	= null;
	
	public static final String sImageDir 					= ".Image";
	
	public static final String sAudioDir 					= ".Audio";
	/**
	 * 文件类型存放目录
	 */
	public static final String sFileDir 					= "file";
	/**
	 * Location subfolder of a conversation. The leading dot follows the same hidden-name
	 * convention as the image and audio folders.
	 */
	public static final String sLocationDir					= ".location";
	
	
	public static final String	PIC_EXT						= ".jpg";
	public static final String	AUDIO_EXT					= ".amr";
	public static final String	FILE_EXT					= ".dat";
	
	/**
	 * db version
	 */
	private static final int DB_VERSION 					= 5;
	
	/**
	 * 创建用户目录
	 */
	public static void buildUserFolder()
	{
		// Creates imes/Users/<own number> under external storage. With no logged-in user, or a
		// user without a number, it creates only imes/Users.
		StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
		sbTmp.append( Environment.getExternalStorageDirectory().toString() )
			.append( "/" )
			.append( sRootDir )
			.append( "/" )
			.append( sUserDir );
		User user = MeChatApp.mInstance.getUser_2();
		if (user != null && user.sNumber != null) {
			sbTmp.append("/").append(user.sNumber);
		}
		File file = new File( sbTmp.toString() );
		if( ! file.exists() ) {
			// mkdirs also creates any missing parents. Its boolean result is ignored, so a failure
			// here goes unnoticed.
			file.mkdirs();
		}
	}
	
	/**
	 * 创建该联系人聊天目录
	 * @param sNumber
	 */
	private void CreateChatDir( String sNumber )
	{
		// Builds the folder from sSelfNumber as well as the peer number, so sSelfNumber must be
		// assigned before this runs, as the constructor does.
		StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
		sbTmp.append( Environment.getExternalStorageDirectory().toString() )
			.append( "/" )
			.append( sRootDir )
			.append( "/" )
			.append( sUserDir ).append( "/" )
			.append( sSelfNumber ).append( "/" )
			.append( sNumber );
		File file = new File( sbTmp.toString() );
		if( ! file.exists() ) {
			file.mkdirs();
		}
		// sChatDirFull must be set before OpenDB and SysDirListener run. OpenDB returns without
		// opening a database when this path is empty.
		sChatDirFull = file.toString();
		// createChatPath uses mkdir without parents, so it depends on the conversation folder
		// having just been created above.
		createChatPath();
	}
	
	/**
	 * Creates the four media subfolders of sChatDirFull if they are missing, and records the
	 * image, audio and file-path fields that the instance getters return.
	 */
	public void createChatPath()
	{
		File file = new File( sChatDirFull, sImageDir );
		if( ! file.exists() ) {
			file.mkdir();
		}
		sImagePath = file.toString();
		
		file = new File( sChatDirFull, sAudioDir );
		if( ! file.exists() ) {
			file.mkdir();
		}
		sAudioPath = file.toString();
		
		file = new File( sChatDirFull, sFileDir );
		if( ! file.exists() ) {
			file.mkdir();
		}
		
		file = new File( sChatDirFull, sLocationDir );
		if( ! file.exists() ) {
			file.mkdir();
		}
		sFilePath = file.toString();
	}
	
	/**
	 * Returns the absolute imes root folder on external storage and creates it first if it is
	 * missing.
	 */
	public static String getRootDir()
	{
		StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
		sbTmp.append( Environment.getExternalStorageDirectory().toString() )
		.append( "/" )
		.append( sRootDir );
		File file = new File( sbTmp.toString() );
		
		if( ! file.exists() )
		{
			file.mkdirs();
		}
		
		return file.toString();
	}
	
	public static String getSoDir()
	{
		// getRootDir creates the root folder, so the plain mkdir below only has to create the last
		// level.
		String sDir = getRootDir();
		File file = new File( sDir, sSoDir );
		if( ! file.exists() ) {
			file.mkdir();
		}
		
		return file.toString();
	}
	
	/**
	 * Returns the image folder of the logged-in user's chat with sRev and creates it on demand.
	 * For user A and peer B this is <external>/imes/Users/A/B/.Image. With no logged-in user it
	 * returns null and creates nothing.
	 */
	public static String getPicPath( String sRev )
	{
		String user = null;
		User stUser = MeChatApp.mInstance.getUser_2();
		if( null == stUser )
		{
			return null;
		}
		else
		{
			StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
			sbTmp.append( Environment.getExternalStorageDirectory().toString() )
				.append( "/" )
				.append( sRootDir )
				.append( "/" )
				.append( sUserDir )
				.append( "/" )
				.append( stUser.sNumber )
				.append( "/" )
				.append( sRev )
				.append( "/" )
				.append( sImageDir );
			File file = new File( sbTmp.toString() );
			if( ! file.exists() ) {
				file.mkdirs();
			}
			
			user = file.toString();
		}
		
		return user;
	}
	
	/**
	 * 
	 * @param sRev				发送给谁的聊天记录
	 * @return
	 */
	public static String getAudioPath( String sRev )
	{
		String user = null;
		User stUser = MeChatApp.mInstance.getUser_2();
		if( null == stUser )
		{
			return null;
		}
		else
		{
			StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
			sbTmp.append( Environment.getExternalStorageDirectory().toString() )
				.append( "/" )
				.append( sRootDir )
				.append( "/" )
				.append( sUserDir )
				.append( "/" )
				.append( stUser.sNumber )
				.append( "/" )
				.append( sRev )
				.append( "/" )
				.append( sAudioDir );
			File file = new File( sbTmp.toString() );
			if( ! file.exists() ) {
				file.mkdirs();
			}
			
			user = file.toString();
		}
		
		return user;
	}
	
	/**
	 * Same layout as getPicPath, but ending in the file subfolder.
	 */
	public static String getFilePath( String sRev )
	{
		String user = null;
		User stUser = MeChatApp.mInstance.getUser_2();
		if( null == stUser )
		{
			return null;
		}
		else
		{
			StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
			sbTmp.append( Environment.getExternalStorageDirectory().toString() )
				.append( "/" )
				.append( sRootDir )
				.append( "/" )
				.append( sUserDir )
				.append( "/" )
				.append( stUser.sNumber )
				.append( "/" )
				.append( sRev )
				.append( "/" )
				.append( sFileDir );
			File file = new File( sbTmp.toString() );
			if( ! file.exists() ) {
				file.mkdirs();
			}
			
			user = file.toString();
		}
		
		return user;
	}
	
	/**
	 * Same layout as getPicPath, but ending in the .location subfolder.
	 */
	public static String getLocationPath( String sRev )
	{
		String user = null;
		User stUser = MeChatApp.mInstance.getUser_2();
		if( null == stUser )
		{
			return null;
		}
		else
		{
			StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
			sbTmp.append( Environment.getExternalStorageDirectory().toString() )
				.append( "/" )
				.append( sRootDir )
				.append( "/" )
				.append( sUserDir )
				.append( "/" )
				.append( stUser.sNumber )
				.append( "/" )
				.append( sRev )
				.append( "/" )
				.append( sLocationDir );
			File file = new File( sbTmp.toString() );
			if( ! file.exists() ) {
				file.mkdirs();
			}
			
			user = file.toString();
		}
		
		return user;
	}
	
	/**
	 * Returns the shared large-picture folder imes/Users/imes_picture. This folder is not per
	 * user. It is computed and created once, then cached in sBigPic.
	 */
	public static String getBigPicPath()
	{
		String user = null;
		User stUser = MeChatApp.mInstance.getUser_2();
		if( null == stUser )
		{
			// The login check comes first, so null is returned while nobody is logged in even when
			// sBigPic is already cached.
			return null;
		}
		else
		{
			if( sBigPic == null )
			{
				StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
				sbTmp.append( Environment.getExternalStorageDirectory().toString() )
					 .append( "/" )
					.append( sRootDir )
					.append( "/" )
					.append( sUserDir )
					.append( "/" )
					.append( sBigPicDir );
				File file = new File( sbTmp.toString() );
				if( ! file.exists() )
				{
					file.mkdirs();
				}
				sBigPic = file.toString();
			}
			
			user = sBigPic;
		}
		
		return user;
	}
	
	
	
	/**
	 * 发送人
	 */
	private String 	sSelfNumber;
	
	/**
	 * 接收人(是私聊，就是单个人号码；是群聊，就是群号码)
	 */
	private String 	sCurrNumber;
	/**
	 * Records of the current conversation, oldest first. It is null until getChatRecordDB loads
	 * it. The insert and update methods only touch it when it is non-null.
	 */
	private ArrayList<ChatInfo> lsChat;
	/**
	 * Only created in non-channel mode. Close() stops it.
	 */
	private SysDirListener sysDirListener;
	private boolean bFirst;
	/**
	 * Database handle. In channel mode it comes from channelDB.getConfig(). Otherwise it points to
	 * Chat.db in sChatDirFull, and open() recreates it whenever it is closed.
	 */
	private Config dataConfig;
	private String sImagePath;
	private String sAudioPath;
	private String sFilePath;
	/**
	 * Absolute conversation folder, set by CreateChatDir. Database reopening and folder watching
	 * both depend on it.
	 */
	private String sChatDirFull;
	/**
	 * Primary-key column. Its value is the record id that the insert methods return and that the
	 * update and delete methods match on.
	 */
	private final String CHAT_FIELD_ID = "id";
	private final String CHAT_FIELD_SID = "sId";
	private final String CHAT_FILED_TYEP = "type";
	private final String CHAT_FILED_FROM = "from";
	private final String CHAT_FILED_SEND_STATE = "send_state";
	private final String CHAT_FILED_DATE = "date";
	private final String CHAT_FILED_SHOW_TIME = "show_time";
	private final String CHAT_FILED_TEXT_CONTENT = "content";
	private final String CHAT_FILED_PIC_LARGE = "large_pic";
	private final String CHAT_FILED_DURATION = "duration";
	private final String CHAT_FILED_TRAN_TEXT = "tran";
	private final String CHAT_FIELD_TRANSTATE = "tran_state";
	private final String CHAT_FILED_HTTP_PIC_URL = "http_url";
	private final String CHAT_FILED_SOCKET_PIC_URL = "socket_url";
	private final String CHAT_FILED_DOWNLOAD_STATE = "download_state";
	private final String CHAT_FILED_SEND_PERCENT = "send_percent";
	private final String CHAT_FILED_TASK_ID = "task_id";
	private final String CHAT_FILED_BR_ID = "br_id";
	/**
	 * The sender columns are written and read only when bGroup is true.
	 */
	private final String CHAT_FILED_SENDER = "sender";
	private final String CHAT_FILED_SENDER_NAME = "senderName";

	/**
	 * In non-channel mode every conversation has its own Chat.db, so they can all use this one
	 * fixed table name.
	 */
	public static final String CHAT_RECORD_TABLE = "ChatRecord";
	/**
	 * Prefix of the per-peer tables in channel mode. Peer number 5001 maps to table chat_5001.
	 */
	private static final String CHANNEL_CHAT_TABLE_HEAD = "chat_";
	
	/**
	 * 是群聊还是单聊
	 */
	private boolean bGroup = false;
	
	/**
	 * 公众号或频道聊天的数据库
	 */
	private ChannelDB channelDB			= null;
	public boolean bHaveOpened			= false;
	/**
	 * @param sSelfNumber	 自己号码,		如果是频道就是频道ID
	 * @param sOhterNumber   聊天对象号码，	 如果是频道，就是频道ID（跟前一个一样），如果是群就是群的号码，如果是个人号码就是个人号码
	 */
	public ChatRecord( String sSelfNumber, String sOhterNumber )
	{
		// The mode is chosen from the own number, not from the peer. For channel and epu numbers
		// the own number is also the channel id that is passed to OpenDB.
		boolean bChannel = MeChatApp.mInstance.isChannelNumber( sSelfNumber );
		boolean bEpu = MeChatApp.mInstance.isEpuNumber( sSelfNumber );
		this.sSelfNumber = sSelfNumber;
		
		if (!bChannel && !bEpu )
		{
			// Group chats store and load the sender columns; one-to-one chats do not.
			if( MeChatApp.mInstance.isGroupNumber( sOhterNumber ) )
				{bGroup = true;}
			
			sCurrNumber = sOhterNumber;
			
			// The folder must exist before OpenDB, which opens Chat.db inside it.
			CreateChatDir( sOhterNumber );																//创建聊天记录目录
			OpenDB( null, sOhterNumber );
			
			// Watches the folder so that a deleted folder, subfolder or database is recreated
			// while this instance is alive.
			sysDirListener = new SysDirListener( sChatDirFull );										//删除聊天目录，db也要recreate
			sysDirListener.startWatching();
		}
		else
		{
			// sCurrNumber stays null in this path. IsCurrRecord therefore reports no current
			// conversation until OpenChatTable is called with bUpdate set.
			OpenDB( sSelfNumber, sOhterNumber );
		}
	}
	
	
	public String getChatNumber()
	{
		return sCurrNumber;
	}
	
	public String getImagePath()
	{
		return sImagePath;
	}
	
	public String getAudioPath()
	{
		return sAudioPath;
	}
	
	public String getFilePath()
	{
		return sFilePath;
	}
	
	public String getChatPath()
	{
		return sChatDirFull;
	}
	
	/**
	 * In channel mode the table name depends on sNumber. Otherwise sNumber is ignored and the
	 * single ChatRecord table is used.
	 */
	private String getChatTable( String sNumber )
	{
		return (channelDB != null ? CHANNEL_CHAT_TABLE_HEAD + sNumber : CHAT_RECORD_TABLE );
	}
	
	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql( String s )
	{
		// Doubles single quotes so that a value fits inside a '...' SQL literal: O'Neil becomes
		// O''Neil. Null comes back as null, and StringBuilder.append then writes the text null
		// between the quotes.
		return s == null ? null : s.replace( "'", "''" );
	}
	
	/**
	 * -1 means non-channel mode.
	 */
	public int getChannelId()
	{
		return (channelDB != null ? channelDB.getChannelId() : -1 );
	}
	
	
	/**
	 * Cuts off the first 8 characters, the length of "channel_", without checking that the prefix
	 * is really there. channel_12 gives 12. A non-numeric rest gives -1 after a logged stack
	 * trace. An input shorter than 8 characters makes substring throw, and that exception is not
	 * caught here.
	 */
	public static int getChannelId( String sChannel )
	{
		int ichannelid= -1;
		if(!TextUtils.isEmpty( sChannel ) )
		{
			String sId = sChannel.substring( "channel_".length() );
			try
			{
				ichannelid = Integer.parseInt( sId );
			}
			catch( NumberFormatException e )
			{
				e.printStackTrace();
			}
		}
		return ichannelid;
	}

	/**
	 * Same scheme as getChannelId with the 5-character "epub_" prefix: epub_7 gives 7, and
	 * non-numeric text gives -1.
	 */
	public static int getEquId( String sEpu)
	{
		int iEpuId= -1;
		if(!TextUtils.isEmpty( sEpu ) )
		{
			String sId = sEpu.substring( "epub_".length()  );
			try
			{
				iEpuId = Integer.parseInt( sId );
			}
			catch( NumberFormatException e )
			{
				e.printStackTrace();
			}
		}
		return iEpuId;
	}
	
	public String getChannelStrId()
	{
		return (channelDB != null ? channelDB.getChannelStrId() : null );
	}
	
	/**
	 * Makes sure the table for sNumber exists and is up to date. An empty number does nothing.
	 * With bUpdate set it also makes sNumber the current conversation and drops lsChat, so the
	 * next getChatRecordDB reloads the list from the database.
	 */
	public void OpenChatTable( String sNumber, boolean bUpdate )
	{
		if(!TextUtils.isEmpty(sNumber))
		{
			if( bUpdate )
			{
				lsChat = null;
				sCurrNumber = sNumber;
			}
			
			// In channel mode each peer gets its own media folder, and this call also moves
			// sChatDirFull and the media paths to that peer.
			if( channelDB != null )
			{	
				CreateChatDir( sNumber );
			}
		
			String sTable = getChatTable( sNumber );
			if( ! dataConfig.IsExistTable( sTable ) )
			{
				HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
				FieldsAndTypes.put( CHAT_FIELD_ID, "INTEGER" );			//id==主键
				FieldsAndTypes.put( CHAT_FILED_TYEP, "INTEGER" );			//type
				FieldsAndTypes.put( CHAT_FIELD_SID, "CHAR" );				//sid
				FieldsAndTypes.put( CHAT_FILED_FROM, "INTEGER" );			//from
				
				FieldsAndTypes.put( CHAT_FILED_SEND_STATE, "INTEGER" );	//send_state
				FieldsAndTypes.put( CHAT_FILED_DATE, "INTEGER" );			//date
				FieldsAndTypes.put( CHAT_FILED_SHOW_TIME, "INTEGER" );	//show_time
				FieldsAndTypes.put( CHAT_FILED_TEXT_CONTENT, "CHAR" );	//content
				FieldsAndTypes.put( CHAT_FILED_PIC_LARGE, "CHAR" );		//large_pic
				
				FieldsAndTypes.put( CHAT_FILED_DURATION, "CHAR" );	//duration
				FieldsAndTypes.put( CHAT_FILED_TRAN_TEXT, "CHAR" );		//tran_text
				FieldsAndTypes.put( CHAT_FIELD_TRANSTATE, "INTEGER" );	//tran_state
				FieldsAndTypes.put( CHAT_FILED_HTTP_PIC_URL, "CHAR" );	//http_url
				FieldsAndTypes.put( CHAT_FILED_DOWNLOAD_STATE, "INTEGER" );
				
				FieldsAndTypes.put( CHAT_FILED_SOCKET_PIC_URL, "CHAR" );	//socket_url
				
				FieldsAndTypes.put( CHAT_FILED_SENDER, "CHAR" );	//sender
				FieldsAndTypes.put( CHAT_FILED_SENDER_NAME, "CHAR" );	//senderName

				FieldsAndTypes.put( CHAT_FILED_SEND_PERCENT, "INTEGER" );
				
				FieldsAndTypes.put( CHAT_FILED_TASK_ID, "INTEGER" );
				FieldsAndTypes.put( CHAT_FILED_BR_ID, "CHAR" );
				
				dataConfig.CreateTable( sTable, FieldsAndTypes, CHAT_FIELD_ID, true );
			}
			else if (dataConfig.isNeedUpdate()){
				int iPreViesion = dataConfig.getPreVersion();
				if (!SystemDB.checkColumnExists(dataConfig.sql, sTable, CHAT_FIELD_SID))
					SystemDB.AddColumn(CHAT_FIELD_SID, "CHAR", sTable, dataConfig.sql);
				
				if (!SystemDB.checkColumnExists(dataConfig.sql, sTable, CHAT_FILED_SENDER))
					SystemDB.AddColumn(CHAT_FILED_SENDER, "CHAR", sTable, dataConfig.sql);
				if (!SystemDB.checkColumnExists(dataConfig.sql, sTable, CHAT_FILED_SENDER_NAME))
					SystemDB.AddColumn(CHAT_FILED_SENDER_NAME, "CHAR", sTable, dataConfig.sql);
				if (!SystemDB.checkColumnExists(dataConfig.sql, sTable, CHAT_FILED_SEND_PERCENT))
					SystemDB.AddColumn(CHAT_FILED_SEND_PERCENT, "INTEGER", sTable, dataConfig.sql);
				if (!SystemDB.checkColumnExists(dataConfig.sql, sTable, CHAT_FILED_TASK_ID))
					SystemDB.AddColumn(CHAT_FILED_TASK_ID, "INTEGER", sTable, dataConfig.sql);
				// br_id is checked only when the previous schema version is 4 or lower. Upgrading
				// from 4 to 5 adds it; a database that is already newer skips the check.
				if (iPreViesion <= 4 &&  !SystemDB.checkColumnExists(dataConfig.sql, sTable, CHAT_FILED_BR_ID))
					SystemDB.AddColumn(CHAT_FILED_BR_ID, "CHAR", sTable, dataConfig.sql);
			}
		}
	}
	
	
	/**
	 * With a channel id it reuses or creates the ChannelDB and shares its Config. Otherwise it
	 * closes any open Config and opens Chat.db at DB_VERSION in sChatDirFull. In both cases it
	 * then ensures the table without resetting lsChat.
	 */
	private void OpenDB( String sChannelId, String sNumber )
	{
		if( sChannelId != null )
		{
			if( channelDB == null )
			{
				channelDB = new ChannelDB();
			}
			
			channelDB.OpenChannelDB( sChannelId );
			dataConfig = channelDB.getConfig();
		} else
		{
			if( dataConfig != null && dataConfig.isOpen() )
			{
				dataConfig.close();
			}
			
			// With no folder, this returns after the close above, so dataConfig may still refer to
			// a closed Config. open() replaces it later.
			if( sChatDirFull == null ||
			   sChatDirFull.length() < 1 )
				return;
			
			dataConfig = new Config( sChatDirFull, DBNAME, true, DB_VERSION );
		}
			
		OpenChatTable( sNumber, false );
	}
			
	
	
	/**
	 * Every data method calls this first. In channel mode it only reports the ChannelDB state.
	 * Otherwise it requires writable external storage and reopens Chat.db if it was closed. It
	 * returns true even when sChatDirFull is null and nothing could be opened.
	 */
	public boolean open()
	{
		boolean bOpen = false;
		if( channelDB != null )
		{
			bOpen = channelDB.isOpen();
		}
		else if( Common.getExternalWritable() ) 
		{
			if( dataConfig == null || ! dataConfig.isOpen() )					//判断数据库是不是打开了
			{
				if( sChatDirFull != null && DBNAME != null )
				{
					try 
					{ 
						dataConfig = new Config( sChatDirFull, DBNAME, true, DB_VERSION ); 
					}
					catch(Exception e) 
					{
						e.printStackTrace();
						dataConfig = null;
						// If the Config constructor fails, dataConfig is cleared and false is
						// returned, so the next call tries again.
						return bOpen;
					}	
				}
			}
			
			bOpen = true;
		}
			
		return bOpen;
	}
	
	
	/**
	 * In non-channel mode the instance holds one conversation, so every number counts as current.
	 * In channel mode only sCurrNumber counts.
	 */
	private boolean IsCurrRecord( String sNumber )
	{
		return ( channelDB == null ||
			( sCurrNumber != null && sCurrNumber.equals( sNumber ) ) );
	}
	
	/**
	 * 如果插入的是当前聊天对象的记录，就加到内存中聊天
	 * @param chatInfo
	 * @param sNumber 聊天对象号码
	 * @return 若插入成功则返回ChatInfo的ID
	 */
	public int insertChatRecord( ChatInfo chatInfo, String sNumber )
	{
		// Keeps lsChat in date order instead of appending at the end.
		return insertChatRecord( chatInfo, sNumber, true );
	}
	
	/**
	 * 插入聊天记录
	 * @param chatInfo
	 * @param sNumber				聊天对象号码
	 * @param bUpdateMemory			是否按时间顺序插入内存，否则追加到末尾
	 * @return
	 */
	public int insertChatRecord( ChatInfo chatInfo, String sNumber, boolean bUpdateMemory )
	{
		// Order of steps: open the database, update lsChat, build the row, make sure the table
		// exists, handle an already stored voice record, insert, then read back the new id. The
		// result is -1 for null input, when the database cannot be opened, or when the id cannot
		// be read.
		Cursor cur = null;
		int iId = -1;
		
		if( chatInfo == null )
			return iId;
		
		boolean bOpen = open();
		if( !bOpen )
		{
			return iId;
		}
		
		// lsChat is only updated once it has been loaded.
		if( IsCurrRecord( sNumber ) && lsChat != null )						//如果还没打开该联系人的聊天记录，就不把插值写入内存
		{
			if( bUpdateMemory )
			{
				boolean bFound = false;
				int iSize = lsChat.size();
				int i = iSize-1;
				// Scans from the newest entry for the first one with an earlier date and inserts
				// right after it. Dates [10,20,30] with a new 25 stop at 20 and give
				// [10,20,25,30]. A new 20 lands before the existing 20. If no entry is earlier,
				// the new record goes to the front.
				for( ; i>=0 ; --i )
				{
					ChatInfo c = lsChat.get( i );	//从最后开始判断
					if( c.iDate < chatInfo.iDate )
					{
						if( i == iSize-1 )
						{
							lsChat.add( chatInfo );	//等同于 add(size(), chatInfo)
						}
						else
						{
							lsChat.add( i+1, chatInfo );
						}
						bFound = true;
						break;
						
					}
				}
				
				if( !bFound )
				{
					lsChat.add( 0, chatInfo );
				}
			}
			else 
				lsChat.add( chatInfo );
		}
		
		// InsertMaps takes a list of rows; here it holds a single row.
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The id column is left out of the row. The id the database assigns is read back after the
		// insert.
		map.put( CHAT_FIELD_SID, chatInfo.sId );
		map.put( CHAT_FILED_TYEP, chatInfo.iType );
		map.put( CHAT_FILED_FROM, chatInfo.iFrom );
		map.put( CHAT_FILED_SEND_STATE, chatInfo.iSendState );
		map.put( CHAT_FILED_DATE, chatInfo.iDate );
		// show_time is always stored as false, and getChatRecordDB also resets bShowTime to false
		// on load.
		map.put( CHAT_FILED_SHOW_TIME, false );
		map.put( CHAT_FILED_TEXT_CONTENT, chatInfo.sContent );
		map.put( CHAT_FILED_PIC_LARGE, chatInfo.sBigPicPath );
		map.put( CHAT_FILED_DURATION, chatInfo.iAudioDuration );
		map.put( CHAT_FILED_TRAN_TEXT, chatInfo.sTranText );
		map.put( CHAT_FIELD_TRANSTATE, chatInfo.iTranState );
		map.put( CHAT_FILED_HTTP_PIC_URL, chatInfo.sHttpUrl );
		map.put( CHAT_FILED_DOWNLOAD_STATE, chatInfo.iDownloadState );
		map.put( CHAT_FILED_SOCKET_PIC_URL, chatInfo.sSocketUrl );
		map.put( CHAT_FILED_SEND_PERCENT, chatInfo.iDownPercent );
		if(bGroup)
		{
			map.put( CHAT_FILED_SENDER, chatInfo.sSender );
			map.put( CHAT_FILED_SENDER_NAME, chatInfo.sSenderName );
		}
		
		map.put( CHAT_FILED_TASK_ID, chatInfo.iTaskId );
		map.put( CHAT_FILED_BR_ID, chatInfo.sBrChatID );
		
		lsTmp.add( map );
		
		String sTable = getChatTable( sNumber );
		// Same schema as in OpenChatTable, so an insert still works for a channel peer whose table
		// was never opened.
		if( ! dataConfig.IsExistTable( sTable ) )
		{
			HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
			FieldsAndTypes.put( CHAT_FIELD_ID, "INTEGER" );			//id==主键
			FieldsAndTypes.put( CHAT_FILED_TYEP, "INTEGER" );			//type
			FieldsAndTypes.put( CHAT_FIELD_SID, "CHAR" );				//msg_id
			FieldsAndTypes.put( CHAT_FILED_FROM, "INTEGER" );			//from
			FieldsAndTypes.put( CHAT_FILED_SEND_STATE, "INTEGER" );	//send_state
			FieldsAndTypes.put( CHAT_FILED_DATE, "INTEGER" );			//date
			FieldsAndTypes.put( CHAT_FILED_SHOW_TIME, "INTEGER" );	//show_time
			FieldsAndTypes.put( CHAT_FILED_TEXT_CONTENT, "CHAR" );	//content
			FieldsAndTypes.put( CHAT_FILED_PIC_LARGE, "CHAR" );		//large_pic
			
			FieldsAndTypes.put( CHAT_FILED_DURATION, "CHAR" );	//duration
			FieldsAndTypes.put( CHAT_FILED_TRAN_TEXT, "CHAR" );		//tran_text
			FieldsAndTypes.put( CHAT_FIELD_TRANSTATE, "INTEGER" );	//tran_state
			FieldsAndTypes.put( CHAT_FILED_HTTP_PIC_URL, "CHAR" );	//http_url
			FieldsAndTypes.put( CHAT_FILED_DOWNLOAD_STATE, "INTEGER" );
			
			FieldsAndTypes.put( CHAT_FILED_SOCKET_PIC_URL, "CHAR" );	//socket_url
			FieldsAndTypes.put( CHAT_FILED_SENDER, "CHAR" );	//sender
			FieldsAndTypes.put( CHAT_FILED_SENDER_NAME, "CHAR" );	//senderName
			FieldsAndTypes.put( CHAT_FILED_SEND_PERCENT, "INTEGER" );
			
			FieldsAndTypes.put( CHAT_FILED_TASK_ID, "INTEGER" );
			FieldsAndTypes.put( CHAT_FILED_BR_ID, "CHAR" );
			dataConfig.CreateTable( sTable, FieldsAndTypes, CHAT_FIELD_ID, true );
		}
		
		//语音记录已存在时只更新时长，不再插入
		if( chatInfo.iType == 2 )
		{
			try
			{
				// For type 2, an existing row with chatInfo.iId only gets its duration updated,
				// and the same id is returned without inserting. If the lookup throws, the empty
				// catch below lets the method go on to a normal insert.
				cur = dataConfig.sql.ExecQuery2( "select * from " + sTable + " where " + CHAT_FIELD_ID + 
						"='" + chatInfo.iId +
						"';", null);
				
				if( cur.getCount() > 0 )
				{
					if( cur.moveToFirst() )
					{
						dataConfig.sql.ExecNonQuery( "update " + sTable + " set " + CHAT_FILED_DURATION + 
								" = " + chatInfo.iAudioDuration + 
								" where " + CHAT_FIELD_ID + 
								"='" + chatInfo.iId +
								"';" );
						
						cur.close();
						iId = chatInfo.iId;
						return iId;
					}
				}	
			}
			catch( Exception e )
			{
				
			}
		}
		
	
		// Closes the cursor of the type-2 lookup when that path did not return early.
		if( cur != null )
		{
			cur.close();
			cur = null;
		}
		dataConfig.InsertMaps( sTable, lsTmp );
		
		try 
		{
			// last_insert_rowid() belongs to the connection, so it is read right after InsertMaps
			// on the same Config. The query returns one row per table row, all with the same
			// value, and only the first row is used.
			cur = dataConfig.sql.ExecQuery2( "select last_insert_rowid() from " + sTable, null );
			if( cur.moveToFirst() )
				iId = cur.getInt( 0 );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( cur != null )
				cur.close();
		}

		
		return iId;
	}
	
	/**
	 * Searches only lsChat, from the newest entry. It returns null when the list is not loaded or
	 * the id is not in it; it never queries the database.
	 */
	public ChatInfo getChatInfo( int iId )
	{
		if( lsChat != null )
		{
			int i = lsChat.size() -1;
			for( ; i >= 0; --i )
			{
				ChatInfo chatInfo = lsChat.get( i );
				if( chatInfo.iId == iId )
					return chatInfo;
			}
		}
		
		return null;
	}

	/**
	 * 
	 * @param iId		插入数据库的id
	 * @param sNumber	该聊天对象号码
	 * @return
	 */
	public ChatInfo getChatInfoByDB( int iId, String sNumber )
	{
		ChatInfo chatInfo = null;
		Cursor cur = null;
		try
		{
			if( ! open() ) return chatInfo;
			String sTable = getChatTable( sNumber );
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append( "select * from " ).append( sTable )
					.append( " where " ).append( CHAT_FIELD_ID ).append( "=" ).append( iId );
			// The id is an int appended without quotes, so no escaping is needed.
			cur = dataConfig.sql.ExecQuery( sBuilder.toString() );
			
			// Returns null when no row has this id.
			if( cur == null || cur.getCount() < 1 )
				return chatInfo;

			cur.moveToFirst();
			int iIdIndex = cur.getColumnIndex( CHAT_FIELD_ID );
			int iSIDIndex = cur.getColumnIndex( CHAT_FIELD_SID );
			int iTypeIndex = cur.getColumnIndex( CHAT_FILED_TYEP );
			int iFromIndex = cur.getColumnIndex( CHAT_FILED_FROM );
			int iStateIndex = cur.getColumnIndex( CHAT_FILED_SEND_STATE );
			int iDateIndex = cur.getColumnIndex( CHAT_FILED_DATE );
			int iShowIndex = cur.getColumnIndex( CHAT_FILED_SHOW_TIME );
			int iContentIndex = cur.getColumnIndex( CHAT_FILED_TEXT_CONTENT );
			int iLargeIndex = cur.getColumnIndex( CHAT_FILED_PIC_LARGE );
			int iDuraIndex = cur.getColumnIndex( CHAT_FILED_DURATION );
			int iTranTextIndex = cur.getColumnIndex( CHAT_FILED_TRAN_TEXT );
			int iTranStateIndex = cur.getColumnIndex( CHAT_FIELD_TRANSTATE );
			int iDownUrlIndex = cur.getColumnIndex( CHAT_FILED_HTTP_PIC_URL );
			int iSocketUrlIndex = cur.getColumnIndex( CHAT_FILED_SOCKET_PIC_URL );
			int iDownloadState = cur.getColumnIndex( CHAT_FILED_DOWNLOAD_STATE );
			int iSendPercent = cur.getColumnIndex( CHAT_FILED_SEND_PERCENT );
			int iTaskIdIndex = cur.getColumnIndex( CHAT_FILED_TASK_ID );
			int iBrIdIndex = cur.getColumnIndex( CHAT_FILED_BR_ID );
			
			// -1 marks sender columns that are not read, which is the case for one-to-one chats.
			int iSender = -1;
			int iSenderName = -1;
			if(bGroup)
			{
				 iSender = cur.getColumnIndex(CHAT_FILED_SENDER);
				 iSenderName = cur.getColumnIndex(CHAT_FILED_SENDER_NAME);
			}
			
			chatInfo = new ChatInfo();
			chatInfo.iId 			= cur.getInt( iIdIndex );
			chatInfo.sId			= cur.getString( iSIDIndex );
			chatInfo.iType 			= cur.getInt( iTypeIndex );
			chatInfo.iFrom 			= cur.getInt( iFromIndex );
			chatInfo.iSendState 	= cur.getInt( iStateIndex );
			int i = cur.getInt( iShowIndex );
			// Any non-zero stored value means true.
			chatInfo.bShowTime 		= (i == 0 ? false : true);
			chatInfo.iDate 			= cur.getLong( iDateIndex );
			chatInfo.sContent 		= cur.getString( iContentIndex );
			chatInfo.sBigPicPath 	= cur.getString( iLargeIndex );
			chatInfo.iAudioDuration = cur.getInt( iDuraIndex );
			chatInfo.sTranText		= cur.getString( iTranTextIndex );
			chatInfo.iTranState		= cur.getInt( iTranStateIndex );
			chatInfo.iDownloadState	= cur.getInt( iDownloadState );
			chatInfo.sHttpUrl		= cur.getString( iDownUrlIndex );
			chatInfo.sSocketUrl		= cur.getString( iSocketUrlIndex );
			chatInfo.iDownPercent	= cur.getInt( iSendPercent );
			if(iSender >= 0){
				chatInfo.sSender		= cur.getString( iSender );
				chatInfo.sSenderName		= cur.getString( iSenderName );
			}
			
			chatInfo.iTaskId	= cur.getLong( iTaskIdIndex );
			chatInfo.sBrChatID	= cur.getString( iBrIdIndex );
		}
		catch( Exception e )
		{
			// Any read failure, such as a missing column, turns into a null result.
			e.printStackTrace();
			chatInfo = null;
		}
		finally
		{
			if( cur != null )
			{
				cur.close();
			}
		}
		
		return chatInfo;
	}
	
	/**
	 * 从DB中取要放到聊天界面中的二十条聊天记录
	 * @param iCount	偏移量
	 * @return 聊天界面中的所有聊天记录List
	 */
	public ArrayList<ChatInfo> getChatRecordDB( String sNumber, int iCount )
	{
		ArrayList<ChatInfo> lsTmp = null;
		// For the current conversation the page is loaded into lsChat itself, which is cleared
		// first. The returned list therefore is the live cache that later inserts and updates
		// change. Because of the clear, lsChat holds only the page at offset iCount. Other numbers
		// get a new, independent list.
		if( IsCurrRecord( sNumber ) )
		{
			if( lsChat == null )
				lsChat = new ArrayList<ChatInfo>();
			
			lsChat.clear();
			lsTmp = lsChat;
		}
		else
		{
			lsTmp = new ArrayList<ChatInfo>();
		}
			
		getChatRecordDB( lsTmp, sNumber, iCount );
		return lsTmp;
	}
	

	/**
	 * Loads up to 20 rows, newest first, skipping iCount rows. Each row is put at index 0, so the
	 * page ends up oldest first and in front of anything already in lsRecord. With dates 1..50,
	 * iCount 0 gives [31..50] and iCount 20 gives [11..30].
	 */
	public void getChatRecordDB( ArrayList<ChatInfo> lsRecord, String sNumber, int iCount )
	{
		if(!open())
			return;
		
		if( lsRecord == null )
			return;

		String sTable = getChatTable( sNumber );
		String sSql = "select * from " + sTable + " order by " + CHAT_FILED_DATE + " DESC Limit 20 Offset "+
				String.valueOf( iCount );
		Cursor cur = null;
		
		try 
		{
			if( ! open() ) return;
			cur = dataConfig.sql.ExecQuery( sSql );
			if( cur == null || cur.getCount() < 1 )
				return;
			
			cur.moveToFirst();
			int iIdIndex 			= cur.getColumnIndex( CHAT_FIELD_ID );
			int iSIDIndex 			= cur.getColumnIndex( CHAT_FIELD_SID );
			int iTypeIndex 			= cur.getColumnIndex( CHAT_FILED_TYEP );
			int iFromIndex 			= cur.getColumnIndex( CHAT_FILED_FROM );
			int iStateIndex 		= cur.getColumnIndex( CHAT_FILED_SEND_STATE );
			int iDateIndex 			= cur.getColumnIndex( CHAT_FILED_DATE );
			int iShowIndex 			= cur.getColumnIndex( CHAT_FILED_SHOW_TIME );
			int iContentIndex 		= cur.getColumnIndex( CHAT_FILED_TEXT_CONTENT );
			int iLargeIndex 		= cur.getColumnIndex( CHAT_FILED_PIC_LARGE );
			int iDuraIndex 			= cur.getColumnIndex( CHAT_FILED_DURATION );
			int iTranTextIndex		= cur.getColumnIndex( CHAT_FILED_TRAN_TEXT );
			int iTranStateIndex		= cur.getColumnIndex( CHAT_FIELD_TRANSTATE );
			int iDownUrlIndex		= cur.getColumnIndex( CHAT_FILED_HTTP_PIC_URL );
			int iSocketUrlIndex		= cur.getColumnIndex( CHAT_FILED_SOCKET_PIC_URL );
			int iDownloadState		= cur.getColumnIndex( CHAT_FILED_DOWNLOAD_STATE );
			int iSendPercent		= cur.getColumnIndex( CHAT_FILED_SEND_PERCENT );
			int iSender = -1;
			if(bGroup)
			{
				iSender		= cur.getColumnIndex( CHAT_FILED_SENDER );
			}
			int iTaskIndex = cur.getColumnIndex( CHAT_FILED_TASK_ID );
			int iBrIdIndex = cur.getColumnIndex( CHAT_FILED_BR_ID );
			
			do 
			{
				ChatInfo chatInfo = new ChatInfo();
				chatInfo.iId 			= cur.getInt( iIdIndex );
				chatInfo.sId			= cur.getString( iSIDIndex );
				chatInfo.iType 			= cur.getInt( iTypeIndex );
				chatInfo.iFrom 			= cur.getInt( iFromIndex );
				chatInfo.iSendState 	= cur.getInt( iStateIndex );
				
				chatInfo.bShowTime		= false;
				chatInfo.iDate 			= cur.getLong( iDateIndex );
				chatInfo.sContent 		= cur.getString( iContentIndex );
				chatInfo.sBigPicPath 	= cur.getString( iLargeIndex );
				chatInfo.iAudioDuration = cur.getInt( iDuraIndex );
				chatInfo.sTranText		= cur.getString( iTranTextIndex );
				chatInfo.iTranState		= cur.getInt( iTranStateIndex );
				
				chatInfo.iDownloadState	= cur.getInt( iDownloadState );
				chatInfo.sHttpUrl		= cur.getString( iDownUrlIndex );
				chatInfo.sSocketUrl		= cur.getString( iSocketUrlIndex );
				
				if(iSender >= 0){
					chatInfo.sSender 	= cur.getString( iSender );
				}
				
				chatInfo.iDownPercent	= cur.getInt( iSendPercent );
				chatInfo.iTaskId 		= cur.getLong( iTaskIndex );
				chatInfo.sBrChatID	= cur.getString( iBrIdIndex );
				
				lsRecord.add( 0, chatInfo );
			}
			while( cur.moveToNext() );
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if( cur != null )
				cur.close();
		}
	}
	
	
	/**
	 * The text is placed inside double quotes in the SQL, so every double quote in sText is turned
	 * into a single quote first: say "hi" is stored as say 'hi'. A null sText throws inside the
	 * try block and is only logged. lsChat is not updated.
	 */
	public void UpdateTranText( String sText, int iId, String sNumber )
	{
		if( ! open() )
		{
			return;
		}
			
		String sTable = getChatTable( sNumber );
		try
		{
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			String s = sText.replace( "\"", "\'" );
			sBuilder.append( "update " ).append( sTable )
					.append( " set " ).append( 	CHAT_FILED_TRAN_TEXT ).append( "=\"" ).append( s ).append( "\"" )
					.append( " where " ).append( CHAT_FIELD_ID ).append( "=" ).append( iId );
			dataConfig.sql.ExecNonQuery( sBuilder.toString() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * With a null sBigPic only the download state is stored and lsChat is left alone. Otherwise
	 * the matching lsChat entry, found from the newest end, gets both values, and both columns are
	 * updated.
	 */
	public void UpdateDownloadState( int iState, String sBigPic, int iId, String sNumber )
	{
		if( ! open() )
			return;
		
		String sTable = getChatTable( sNumber );
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		if( sBigPic == null )
		{
			sBuilder.append( "update " ).append( sTable )
					.append( " set " ).append( 	CHAT_FILED_DOWNLOAD_STATE ).append( "=" ).append( iState )
					.append( " where " ).append( CHAT_FIELD_ID ).append( "=" ).append( iId );
		}else{
			if(IsCurrRecord(sNumber)&& lsChat != null  ){
				int iSize = lsChat.size();
				int i = iSize-1;
				for( ; i>=0 ; --i )
				{
					ChatInfo c = lsChat.get( i );	//从最后开始判断
					if( iId == c.iId )
					{
						c.iDownloadState = iState;
						c.sBigPicPath = sBigPic;
						break;
					}
				}
			}
			
			sBuilder.append( "update " ).append( sTable )
				.append( " set " ).append( 	CHAT_FILED_DOWNLOAD_STATE ).append( "=" ).append( iState ).append(", ")
				.append( CHAT_FILED_PIC_LARGE ).append( "='" ).append( escapeSql( sBigPic ) ).append( "'" )
				.append( " where " ).append( CHAT_FIELD_ID ).append( "=" ).append( iId );	
		}
		
		try
		{
			dataConfig.sql.ExecNonQuery( sBuilder.toString() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param iState 		state
	 * @param iId				记录ID
	 * @param bSearch		是否搜索内存（不是刚发的消息，就是在聊天记录里保存的消息，但是有种情况不能加，就是当在聊天记录记录查找模式中有"返回按钮"的时候）
	 * @param sNumber		该条聊天记录对象号码
	 */
	public void UpdateSendState( int iState, int iId, boolean bSearch, String sNumber )
	{
		// Passes a date of 0, which leaves the stored date unchanged.
		UpdateSendState( iState, iId, bSearch, sNumber, 0L );

	}
	
	private void updateOrder(){
	}
	
	/**
	 * 
	 * @param iState 		state
	 * @param iId				记录ID
	 * @param bSearch		是否搜索内存（不是刚发的消息，就是在聊天记录里保存的消息，但是有种情况不能加，就是当在聊天记录记录查找模式中有"返回按钮"的时候）
	 * @param sNumber		该条聊天记录对象号码
	 * @param iDateTime		时间
	 */
	public void UpdateSendState( int iState, int iId, boolean bSearch, String sNumber, long iDateTime )
	{
		// State 2 is final: it is never overwritten in lsChat, and the WHERE clause skips such
		// rows. Only iState 1 changes the date and moves the entry. The scan from the end records
		// iInsert, the slot after the newest entry older than iDateTime, and iDel, the entry's
		// current index. When they are equal the entry is already in place.
		try
		{
			if( ! open() )
				return;
			
			String sTable = getChatTable( sNumber );
			if (IsCurrRecord( sNumber ) && bSearch && lsChat != null  )
			{
				int iSize = lsChat.size();
				int i = iSize-1;
				int iInsert = -1;
				int iDel = -1;
				ChatInfo chartDel = null;
				for( ; i>=0 ; --i )
				{
					ChatInfo c = lsChat.get( i );	//从最后开始判断
					// Compared before the record's own date is changed, so the record's old date
					// can also be the insertion point.
					if( c.iDate < iDateTime &&	iInsert == -1)
					{
						iInsert = i+1;
					}
					
					if( iId == c.iId )
					{
						if( c.iSendState != 2 )
						{
							c.iSendState = iState;
						}
						
						if( iState != 1 )
						{
							break;
						}
						
						c.iDate = iDateTime;
						iDel = i;	
						chartDel = c;
					}
					
					if( iInsert != -1 && iDel != -1 )
					{
						break;
					}
				}

				// When inserting before the old position, the old index shifts by one. Example:
				// [10,20,30], target at index 2 gets date 5, iInsert is -1. The entry is added at
				// 0 to give [c,10,20,c], and the old copy, now at index 3, is removed, giving
				// [5,10,20]. Target at index 0 with new date 25: iInsert is 2, and add then
				// remove(0) gives [20,25,30].
				if( iDel != -1 && iDel != iInsert )		//如果在insert后面，先i++，在i后面插
				{
					if( iDel > iInsert )
						iDel++;
					
					if( iInsert != -1 )
					{
						if( iInsert == iSize )
						{
							lsChat.add( chartDel );
						}
						else 
						{
							lsChat.add( iInsert, chartDel );
						}
					}
					else
					{
						lsChat.add( 0, chartDel );
					}
					
					lsChat.remove( iDel );
				}
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append( "update " ).append( sTable )
					.append( " set " ).append( 	CHAT_FILED_SEND_STATE ).append( "=" ).append( iState );

			// The date column is only written when a date was given, which matches the 4-argument
			// overload passing 0.
			if( iDateTime != 0 )
			{
				sBuilder.append( "," ).append( CHAT_FILED_DATE ).append( "=" ).append( iDateTime );
			}
			
			sBuilder.append( " where " ).append( CHAT_FIELD_ID ).append( "=" ).append( iId )		
					.append( " and " ).append(  CHAT_FILED_SEND_STATE ).append( "!=" ).append( 2 );
			dataConfig.sql.ExecNonQuery( sBuilder.toString() );	

		}
		catch( Exception e )
		{
			e.printStackTrace(); 
		}
	}
	
	public void UpdateSendStateByBrChatId( int iState, String sId, boolean bSearch, String sNumber )
	{
		UpdateSendStateByBrChatId( iState, sId, bSearch, sNumber, 0L );

	}
	
	/**
	 * 
	 * @param iState
	 * @param sId				记录ID
	 * @param bSearch		
	 * @param sNumber		该条聊天记录对象号码
	 * @param iDateTime
	 */
	public void UpdateSendStateByBrChatId( int iState, String sId, boolean bSearch, String sNumber, long iDateTime )
	{
		try
		{
			// Same reordering rules as UpdateSendState, but matched on br_id. Empty ids are
			// ignored. The SQL updates every row with that br_id that is not in state 2.
			if( ! open() || TextUtils.isEmpty( sId ) )
				return;
			
			String sTable = getChatTable( sNumber );
			if (IsCurrRecord( sNumber ) && bSearch && lsChat != null  )
			{
				int iSize = lsChat.size();
				int i = iSize-1;
				int iInsert = -1;
				int iDel = -1;
				ChatInfo chartDel = null;
				for( ; i>=0 ; --i )
				{
					ChatInfo c = lsChat.get( i );	//从最后开始判断
					if( c.iDate < iDateTime &&	iInsert == -1)
					{
						iInsert = i+1;
					}
					
					if( !TextUtils.isEmpty( c.sBrChatID ) && c.sBrChatID.equals( sId ) )
					{
						if( c.iSendState != 2 )
						{
							c.iSendState = iState;
						}
						
						if( iState != 1 )
						{
							break;
						}
						
						c.iDate = iDateTime;
						iDel = i;	
						chartDel = c;
					}
					
					if( iInsert != -1 && iDel != -1 )
					{
						break;
					}
				}

				if( iDel != -1 && iDel != iInsert )		//如果在insert后面，先i++，在i后面插
				{
					if( iDel > iInsert )
						iDel++;
					
					if( iInsert != -1 )
					{
						if( iInsert == iSize )					//已经回到末尾了
						{
							lsChat.add( chartDel );
						}
						else 
						{
							lsChat.add( iInsert, chartDel );
						}
					}
					else
					{
						lsChat.add( 0, chartDel );
					}
					
					lsChat.remove( iDel );
				}
			}
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append( "update " ).append( sTable )
					.append( " set " ).append( 	CHAT_FILED_SEND_STATE ).append( "=" ).append( iState );

			if( iDateTime != 0 )
			{
				sBuilder.append( "," ).append( CHAT_FILED_DATE ).append( "=" ).append( iDateTime );
			}
			
			// br_id is text, so it is quoted and escaped, unlike the numeric id.
			sBuilder.append( " where " ).append( CHAT_FILED_BR_ID ).append( "='" ).append( escapeSql( sId ) ).append( "'" )
					.append( " and " ).append(  CHAT_FILED_SEND_STATE ).append( "!=" ).append( 2 );
			dataConfig.sql.ExecNonQuery( sBuilder.toString() );	

		}
		catch( Exception e )
		{
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Writes only the database; lsChat keeps its old percent.
	 */
	public void UpdateSendPercent( int iId, int iPercent, String sNumber )
	{
		try
		{
			if( ! open() ) return;
			
			String sTable = getChatTable( sNumber );
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append( "update " ).append( sTable )
			.append( " set " ).append( CHAT_FILED_SEND_PERCENT ).append( "=" ).append( iPercent )
			.append( " where " ).append( CHAT_FIELD_ID ).append( "=" ).append( iId );
			dataConfig.sql.ExecNonQuery( sBuilder.toString() );	

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public void UpdateDownloadStateAndTask( int iState, long iTaskId, int iId, String sNumber )
	{
		if( ! open() )
			return;
		
		String sTable = getChatTable( sNumber );
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append( "update " ).append( sTable )
				.append( " set " ).append( 	CHAT_FILED_DOWNLOAD_STATE ).append( "=" ).append( iState ).append(", ")
				.append( CHAT_FILED_TASK_ID ).append( "=" ).append( iTaskId )
				.append( " where " ).append( CHAT_FIELD_ID ).append( "=" ).append( iId );
		
		try
		{
			dataConfig.sql.ExecNonQuery( sBuilder.toString() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public void UpdateTaskId( int iId, String sNumber, long iTaskId )
	{
		try
		{
			if( ! open() ) return;
			
			String sTable = getChatTable( sNumber );
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append( "update " ).append( sTable )
			.append( " set " ).append( CHAT_FILED_TASK_ID ).append( "=" ).append( iTaskId )
			.append( " where " ).append( CHAT_FIELD_ID ).append( "=" ).append( iId );
			dataConfig.sql.ExecNonQuery( sBuilder.toString() );	

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A null URL is stored as the text null, because escapeSql passes null through to append.
	 */
	public void UpdateSocketUrl( String sSocketUrl, String sHttpUrl, int iId, String sNumber )
	{
		try
		{
			if( ! open() ) return;
			
			String sTable = getChatTable( sNumber );
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append( "update " ).append( sTable ).append( " set " )
					.append(  CHAT_FILED_SOCKET_PIC_URL ).append( "='" ).append( escapeSql( sSocketUrl ) ).append( "'," )
					.append( CHAT_FILED_HTTP_PIC_URL ).append( "='" ).append( escapeSql( sHttpUrl ) ).append( "'" )
					.append( " where " ).append( CHAT_FIELD_ID ).append( "=" ).append( iId );
			dataConfig.sql.ExecNonQuery( sBuilder.toString() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}


	/**
	 * 删除当前聊天的所有记录
	 * @param sNumber		不是当前聊天的表，连同lsChat中的记录，都删除
	 */
	public void deleteAll( String sNumber )
	{
		try
		{
			if( ! open() ) return;
			
			String sTable = getChatTable( sNumber );
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append( "delete from " ).append( sTable );
			dataConfig.sql.ExecNonQuery( sBuilder.toString() );	
			
			if( lsChat != null )
				lsChat.clear();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除聊天记录
	 * @param chatInfo
	 * @param sNumber		聊天者号码，id是唯一的
	 */
	public void delete( ChatInfo chatInfo, String sNumber )
	{
		// Removes the newest lsChat entry with the record's id, then deletes that id from the
		// table.
		try
		{
			if( ! open() ) return;
			
			if( IsCurrRecord( sNumber ) && lsChat != null )
			{
				int iSize = lsChat.size();
				int i = iSize-1;
				for( ; i>=0 ; --i )
				{
					ChatInfo c = lsChat.get( i );	//从最后开始判断
					if( chatInfo.iId == c.iId )
					{
						lsChat.remove( i );
						break;
					}
					
				}
			}
			
			String sTable = getChatTable( sNumber );
			
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append( "delete from " ).append( sTable ).append( " where " )
					.append( CHAT_FIELD_ID ).append( "=" ).append( chatInfo.iId );
			dataConfig.sql.ExecNonQuery( sBuilder.toString() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * True if any stored row has this message id in the sId column. The LIMIT is applied after the
	 * WHERE, so an old match still counts. A null or empty id gives false.
	 */
	public boolean isExist( String sID, String sNumber )
	{
		boolean bExist = false;
		if( ! open() ) return bExist;
		
		Cursor cur = null;
		
		if( sID == null || sID.length() < 1 )
			return bExist;
		
		String sTable = getChatTable( sNumber );
		StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
		sBuilder.append( "select * from " ).append( sTable )
				.append( " where " ).append( CHAT_FIELD_SID ).append( "='" ).append( escapeSql( sID ) ).append( "'" )
				.append( " order by id desc " )
				.append( " limit 50" );
		try
		{
			if( ! open() ) return bExist;
			
			cur = dataConfig.sql.ExecQuery( sBuilder.toString() );
			
			if( cur != null && cur.getCount() >= 1 )
			{
				bExist = true;
			}
			if( cur != null )
				cur.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			if( cur != null )
				cur.close();
		}
		
		return bExist;
		
	}
	
	/**
	 * Inner class, so it reads and replaces the outer instance's folder, listener and database
	 * fields. FileObserver calls onEvent on its own thread, not on the caller's.
	 */
	public class SysDirListener extends FileObserver 
	{   
		public SysDirListener( String path )
		{
			// DELETE reports a removed child of the folder; DELETE_SELF reports that the watched
			// folder itself was removed.
			super(path,
					DELETE 
					| DELETE_SELF
			);	
			Common.LogEx( "SysDirListener create" );
		}

		@Override  
		public void onEvent(int event, String path)
		{  
			if( (event&FileObserver.DELETE) > 0 || 
					(event&FileObserver.DELETE_SELF) > 0 )
			{
				Common.LogEx( "SysDirListener onEvent path:" + path );
			}
			else
			{
				return;	
			}
			
			// 删除了该目录，应该重新创建目录
			File file = new File( sChatDirFull );
			// A removed folder is recreated and a new observer is started on it, because the old
			// watch does not follow a recreated folder.
			if( ! file.exists() )
			{
				file.mkdirs();
				sysDirListener = null;
				sysDirListener = new SysDirListener( sChatDirFull );
				sysDirListener.startWatching();
			}
			
			// 聊天记录数据库被删除了，就重新注册数据库
			if (event == FileObserver.DELETE)
			{
				// Removing Chat.db in non-channel mode reopens the database through OpenDB, which
				// recreates the file and its table for sCurrNumber.
				if( path.equals( DBNAME ) )
				{
					File newFile = new File( sChatDirFull, path );
					if( !newFile.exists() && channelDB == null )					//channel和私聊走的是两套数据库逻辑
					{
						OpenDB( null, sCurrNumber );
					}	
				}
			}
			else if( path != null )
			{
				// Any other removed name is recreated as an empty folder. Deleting .Image, for
				// example, brings it back empty.
				File newFile = new File( sChatDirFull, path );						//重新创建被删除的目录
				if( ! newFile.exists() )
				{
					newFile.mkdir();
				}
			}
		} 

	}
	
	
	/**
	 * This and the following friend, photo and recent helpers act only in channel mode. Otherwise
	 * they do nothing or return null or 0.
	 */
	public void replaceFriend( FriendInfo friendInfo, RecentInfo recentInfo, boolean isSaveRecent )
	{
		if( channelDB != null )
		{
			channelDB.replaceFriend( friendInfo, recentInfo, isSaveRecent );
		}
	}
	
	public void replaceFriend( FriendInfo friendInfo )
	{
		if( channelDB != null )
		{
			channelDB.replaceFriend( friendInfo );
		}
	}
	
	public ArrayList<FriendInfo> getFriends() 
	{
		return (channelDB == null ? null : channelDB.getFriends() );
	}
	
	public ArrayList<RecentInfo> getRecents()
	{
		return (channelDB == null ? null : channelDB.getRecents() );
	}
	
	/**
	 * Points the existing ChannelDB at another channel. dataConfig is not re-read here.
	 */
	public void OpenChannelDB( String sChannelId )
	{
		if( channelDB != null )
		{
			channelDB.OpenChannelDB( sChannelId );
		}
	}
	
	public void replaceFriendExtensionInfo( int id, FriendExtensionInfo friendExtensionInfo )
	{
		if( channelDB != null )
		{
			channelDB.replaceFriendExtensionInfo( id, friendExtensionInfo );
		}
	}
	
	
	public FriendExtensionInfo getFriendExtensionInfo( int id )
	{
		return  (channelDB == null ? null : channelDB.getFriendExtensionInfo( id ) );
	}
	
	public void deleteFriendExtensionInfo( int id )
	{
		if( channelDB != null )
		{
			channelDB.deleteFriendExtensionInfo( id );
		}
	}
	
	public void insertPhotoList( ArrayList<FriendExtensionInfo.PhotoInfo> lsPhotoInfos )
	{
		if( channelDB != null )
		{
			channelDB.insertPhotoList( lsPhotoInfos );
		}
	}
	
	public void insertPhoto( FriendExtensionInfo.PhotoInfo photoInfo )
	{
		if( channelDB != null )
		{
			channelDB.insertPhoto( photoInfo );
		}
	}
	
	public ArrayList<FriendExtensionInfo.PhotoInfo> getPhotoList( int id )
	{
		return (channelDB == null ? null : channelDB.getPhotoList( id ));
	}
	
	public void deletePhotosById( int id )
	{
		if( channelDB != null )
		{
			channelDB.deletePhotosById( id );
		}
	}
	
	public void deletePhotoByPhotoId( FriendExtensionInfo.PhotoInfo photoInfo )
	{
		if( channelDB != null )
		{
			channelDB.deletePhotoByPhotoId( photoInfo );
		}
	}
	
	/**
	 * Returns 0 in non-channel mode.
	 */
	public int updateRecentUnread( String sId, int iUnread )
	{
		return (channelDB == null ? 0 : channelDB.updateRecentUnread( sId, iUnread ) );
	}
	
	
	/**
	 * In non-channel mode both the database and the watcher are released and set to null. A later
	 * data call reopens Chat.db through open(), but the folder is no longer watched.
	 */
	public void Close()
	{
		if( channelDB != null ) 
			channelDB.CloseDb();
		else
		{
			if( dataConfig != null )
				dataConfig.close();
			dataConfig = null;
			
			if( sysDirListener != null )
				sysDirListener.stopWatching();
			sysDirListener = null;
			Common.LogEx( "SysDirListener close" );
		}
	}

}//end of class
