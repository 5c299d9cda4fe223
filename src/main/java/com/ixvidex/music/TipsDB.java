/*
 * Keeps a per-user cache of tips in memory and, when persistence is enabled, in a local database
 * with two tables: tip records and "null" id ranges known to hold no tips. Server JSON enters
 * through add(String, boolean), which records the tips and any id gaps it sees. getLsTips loads
 * the null ranges before the tips, so the tip loader can tell real gaps from missing data. Close
 * writes every null range back before the database closes. While bUnsaveData stays true, the
 * constructor opens nothing and each persistence method returns early, so both lists live only in
 * memory.
 */
package com.ixvidex.music;

import android.database.Cursor;
import android.os.Environment;

import com.ixvidex.database.Config;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.DateTime;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.User;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipsDB{
	/**
	 * add(String, boolean) returns these same values: 0 when the data array had entries, 1 when it
	 * was empty, -1 when parsing threw.
	 */
	public final static int RESULT_GET_TIPS_DONE = 0;
	public final static int RESULT_GET_TIPS_NONE = 1;
	public final static int RESULT_GET_TIPS_ERROR = -1;
	
	private static final int DB_VERSION = 3;
	Config db; 
	String DB_file ="tips.db";
	static String Db_folder="Tips";
	private static String image_folder = ".image";
	//folder
	private static String sImageFolder = null;
	/**
	 * Nothing in this class assigns this flag, so it stays true and every open, read, write and
	 * delete path is skipped.
	 */
	private static boolean bUnsaveData = true;
	private static String sRootDir = null;
	
	public static final String TIPS_TABLE = "Tips";
	public static final String TIPS_TABLE_NULL = "Enull";
	public static final String TIPS_FILED_ID = "id";
	public static final String TIPS_FILED_TITLE = "title";
	public static final String TIPS_FILED_CONTENT = "content";
	public static final String TIPS_FILED_DATE = "date";
	public static final String TIPS_FILED_ACTION = "action";
	public static final String TIPS_FILED_IMAGE = "image";
	public static final String TIPS_FILED_PARAM = "param";
	public static final String TIPS_FILED_ID_END = "end";
	
	public TipsDB() {
		ChatRecord.buildUserFolder();
		if(bUnsaveData == false){
			openDB(GetEventFolder());
		}
	}
	
	/**
	 * Builds <external storage>/imes/Users/<user number>/Tips and its ".image" subfolder, creating
	 * both. It also caches the image folder and root for open() and getEventImageFolder. It
	 * returns null, leaving both caches untouched, when there is no current user.
	 */
	public static String GetEventFolder() {
		String str = null;
		User stUser = MeChatApp.mInstance.getUser_2();
		if(stUser != null){
			StringBuilder sbTmp = MeChatApp.mInstance.getBuilder();
			sbTmp.append(Environment.getExternalStorageDirectory().toString())
			.append("/").append("imes")
			.append("/").append("Users")
			.append("/").append(stUser.sNumber)
			.append("/").append(Db_folder);
			//create folder
			File file=new File(sbTmp.toString());
			file.mkdirs();
			str = sbTmp.toString();
			//folder of image
			sbTmp.append("/").append(image_folder);
			sImageFolder = sbTmp.toString();
			file=new File(sbTmp.toString());
			file.mkdir();
			//root folder
			sRootDir = str;
		}
		return str;
	}

	/**
	 * The first call fills the cache through GetEventFolder, so it can create folders on disk and
	 * still return null if no user is set.
	 */
	public static String getEventImageFolder(){
		if(sImageFolder == null){
			GetEventFolder();
		}
		return sImageFolder;
	}

	/**
	 * Creates each table only when it is missing; Tips is keyed by id, and the null table is keyed
	 * by the upper id with "end" as the lower bound.
	 */
	private void openDB(String sRootPath) {
		db = new Config(sRootPath, DB_file, true, DB_VERSION);
		if (!db.IsExistTable(TIPS_TABLE)) {
			HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
			FieldsAndTypes.put(TIPS_FILED_TITLE, "CHAR");
			FieldsAndTypes.put(TIPS_FILED_IMAGE, "CHAR");
			FieldsAndTypes.put(TIPS_FILED_ACTION, "CHAR");
			FieldsAndTypes.put(TIPS_FILED_CONTENT, "CHAR");
			FieldsAndTypes.put(TIPS_FILED_PARAM, "CHAR");
			FieldsAndTypes.put(TIPS_FILED_DATE, "INTEGER");
			FieldsAndTypes.put(TIPS_FILED_ID, "INTEGER");
			db.CreateTable(TIPS_TABLE, FieldsAndTypes, TIPS_FILED_ID, false);
		}
		if (!db.IsExistTable(TIPS_TABLE_NULL)) {
			HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
			FieldsAndTypes.put(TIPS_FILED_ID, "INTEGER");
			FieldsAndTypes.put(TIPS_FILED_ID_END, "INTEGER");
			db.CreateTable(TIPS_TABLE_NULL, FieldsAndTypes, TIPS_FILED_ID, false);
		}
	}
	
	/**
	 * Cached tips, kept in descending id order by addToList; null means not loaded yet.
	 */
	ArrayList<TipsInfo> lsTips = null;
	/**
	 * Cached empty ranges, ordered with the highest range first.
	 */
	ArrayList<TipsNull> lsNulls = null;
	/**
	 * An inclusive id range [iIdEnd, iId] with no tips; iId is the upper bound.
	 */
	class TipsNull{
		long iId = -1;
		long iIdEnd = -1;
		public TipsNull() {
		}
		public TipsNull(long iId,long iIdEnd) {
			this.iId = iId;
			this.iIdEnd = iIdEnd;
		}
		boolean isInNull(long iId){
			// Either bound still at its default of -1 means the range is unset, so it matches
			// nothing.
			if(iId < 0 || iIdEnd < 0){
				return false;
			}
			if(iId <= this.iId && iId >= this.iIdEnd){
				return true;
			}else{
				return false;
			}
		}
		@Override
		public String toString() {
			return "TipsNull("+iId+","+iIdEnd+")";
		}
	}
	public ArrayList<TipsInfo> getLsTips(){
		// Loads the null ranges first because getMoreEvents checks gaps between stored ids against
		// them.
		getNullEvents(0);
		if(lsTips != null){
			return lsTips;
		}
		return getMoreEvents(0);
	}
	public void logNull(){
		Common.LogDebug("logNull:");
		if(lsNulls != null){
			for(TipsNull stTmp:lsNulls){
				Common.LogDebug(stTmp.toString());
			}
		}
	}
	/**
	 * Merges the range [iEnd, iStart] into the descending list. It is inserted before the first
	 * range lying wholly below iEnd, or it widens a range it overlaps, else it is appended.
	 * Example: with [(50,40)], AddNull(45,35) reaches the last branch since 35<40 and 45>=40, so
	 * the range becomes (50,35).
	 */
	public void AddNull(long iStart,long iEnd){
		boolean bFind = false;
		if(lsNulls == null){
			lsNulls = new ArrayList<TipsNull>();
		}
		for(int ii = 0; ii < lsNulls.size(); ii++){
			TipsNull stTmp = lsNulls.get(ii);
			//insert into
			if(iEnd > stTmp.iId){
				lsNulls.add(ii, new TipsNull(iStart,iEnd));
				bFind = true;
				break;
			}
			//set iId
			if((iEnd <= stTmp.iId) && (iEnd >= stTmp.iIdEnd)){
				stTmp.iId = Math.max(stTmp.iId, iStart);
				bFind = true;
				break;
			}
			//set iId or end
			if(iEnd < stTmp.iIdEnd){
				if(iStart >= stTmp.iId){//iId 
					stTmp.iId = iStart;
					stTmp.iIdEnd = iEnd;
					bFind = true;
					break;
				}else if(iStart >= stTmp.iIdEnd){//just set end
					stTmp.iIdEnd = iEnd;
					bFind = true;
					break;
				}
			}
		}
		//if not find add into end
		if(!bFind){
			lsNulls.add(new TipsNull(iStart,iEnd));
		}
		logNull();
	}
	public void SaveNullOne(TipsNull tipsNull) {	
		if(tipsNull == null){
			return;
		}
		if(bUnsaveData || open() == false){
			return;
		}
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> one = new HashMap<String, Object>();
		one.put(TIPS_FILED_ID, tipsNull.iId);
		one.put(TIPS_FILED_ID_END, tipsNull.iIdEnd);
		lsTmp.add(one);
		db.replaceMaps(TIPS_TABLE_NULL,lsTmp);
	}
	
	/**
	 * Clears the stored table and rewrites it from the list, so removed or merged ranges do not
	 * survive as stale rows.
	 */
	public void SaveNullAll() {
		if(bUnsaveData || open() == false){
			return;
		}
		try {
			//delete
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("delete from ").append(TIPS_TABLE_NULL);
			db.sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(lsNulls != null){
			for(TipsNull tipsNull:lsNulls){
				SaveNullOne(tipsNull);
			}
		}
	}
	/**
	 * Reads at most 100 stored ranges, highest first, and rebuilds the list through AddNull so
	 * overlaps merge; a cached list is returned without rereading.
	 */
	public ArrayList<TipsNull> getNullEvents(int iStartId){
		if(lsNulls != null){
			return lsNulls;
		}
		lsNulls = new ArrayList<TipsNull>();
		if(bUnsaveData){
			return lsNulls;
		}
		if(open() == false){
			return lsNulls;
		}
		Cursor cur = null;
		StringBuilder builder = new StringBuilder();
		builder.append("select * from ").append(TIPS_TABLE_NULL);

		builder.append(" order by ").append(TIPS_FILED_ID).append(" desc");
		builder.append(" limit ").append(100);
		try {
			cur = db.sql.ExecQuery(builder.toString());
			if (cur == null || cur.getCount() < 1) {
				//no saved record: the list stays empty, null is returned
				return null;
			}
			cur.moveToFirst();
			int iIdIndex = cur.getColumnIndex(TIPS_FILED_ID);
			int iIdIndexEnd= cur.getColumnIndex(TIPS_FILED_ID_END);
			do {
				AddNull(cur.getLong(iIdIndex), cur.getLong(iIdIndexEnd));
			} while (cur.moveToNext());
		} catch (Exception e) {
		}finally{
			if(cur!=null){
				cur.close();
			}
		}
		logNull();
		return lsNulls;
	}
	/**
	 * Skips down through consecutive empty ranges to the next id that may hold a tip. Example:
	 * ranges (50,40),(39,30) and iFrom 45 give 39, then 29.
	 */
	public long getLowId(long iFrom){
		if(iFrom <=0 || lsNulls == null){
			return iFrom;
		}
		for(TipsNull stTmp:lsNulls){
			// The list is descending, so once iFrom is above a range no later range can contain
			// it.
			if(iFrom < 0 || iFrom > stTmp.iId){
				return iFrom;
			}else if(iFrom >= stTmp.iIdEnd){
				iFrom = stTmp.iIdEnd - 1;
			}
		}
		return iFrom;
	}
	public boolean isInNull(long iFrom){
		if(lsNulls == null){
			return false;
		}
		for(TipsNull stTmp:lsNulls){
			if(iFrom <= stTmp.iId && iFrom >= stTmp.iIdEnd){
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads up to 100 stored tips, newest id first, and stops at the first row whose gap from the
	 * previous id is not fully covered by null ranges. Example: ids 10, 9, 6 keep 6 only if 8 and
	 * 7 are both inside null ranges.
	 */
	public ArrayList<TipsInfo> getMoreEvents(int iStartId){
		if(lsTips != null){
			return lsTips;
		}
		lsTips = new ArrayList<TipsInfo>();
		if(bUnsaveData){
			return lsTips;
		}
		if(open() == false){
			return lsTips;
		}
		Cursor cur = null;
		StringBuilder builder = new StringBuilder();
		builder.append("select * from ").append(TIPS_TABLE);

		builder.append(" order by ").append(TIPS_FILED_ID).append(" desc");
		builder.append(" limit ").append(100);
		try {
			cur = db.sql.ExecQuery(builder.toString());
			if (cur == null || cur.getCount() < 1) {
				//no saved record: the list stays empty
				return lsTips;
			}
			cur.moveToFirst();
			//get title index...
			int iTitleIndex = cur.getColumnIndex(TIPS_FILED_TITLE);
			int iImage = cur.getColumnIndex(TIPS_FILED_IMAGE);
			int iActionIndex = cur.getColumnIndex(TIPS_FILED_ACTION);
			int iParamIndex = cur.getColumnIndex(TIPS_FILED_PARAM);
			int iDateIndex = cur.getColumnIndex(TIPS_FILED_DATE);
			int iIdIndex = cur.getColumnIndex(TIPS_FILED_ID);
			int iContenIndex = cur.getColumnIndex(TIPS_FILED_CONTENT);
			long lastOne = -1;
			do {
				TipsInfo tipsInfo = new TipsInfo();
				tipsInfo.setTitle(cur.getString(iTitleIndex));
				tipsInfo.setImage(cur.getString(iImage));
				tipsInfo.setAction(cur.getString(iActionIndex));
				tipsInfo.setParam(cur.getString(iParamIndex));
				tipsInfo.setContent(cur.getString(iContenIndex));
				tipsInfo.setDate(cur.getLong(iDateIndex));
				tipsInfo.setId(cur.getLong(iIdIndex));
				long currntOne = tipsInfo.getId();
				if(lastOne < 0){
					lastOne = tipsInfo.getId();
				}else if(currntOne!= (lastOne - 1)){
					for(long jj = (lastOne - 1);jj > currntOne;jj--){
						if(!isInNull(jj)){
							tipsInfo = null;
							break;
						}
					}
				}
				if(tipsInfo != null){
					this.lsTips.add(tipsInfo);
					lastOne = currntOne;
				}else{
					break;
				}
			} while (cur.moveToNext());
		} catch (Exception e) {
		}finally{
			if(cur!=null){
				cur.close();
			}
		}
		return lsTips;
	}
	
	/**
	 * The title and action written here are null for tips built in add(String, boolean), which
	 * sets neither.
	 */
	public void replaceRecord(TipsInfo stTips) {
		if(stTips == null){
			return;
		}
		if(bUnsaveData || open() == false){
			return;
		}
		ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> one = new HashMap<String, Object>();
		one.put(TIPS_FILED_TITLE, stTips.getTitle());
		one.put(TIPS_FILED_IMAGE, stTips.getImage());
		one.put(TIPS_FILED_ACTION, stTips.getAction());
		one.put(TIPS_FILED_CONTENT, stTips.getContent());
		one.put(TIPS_FILED_PARAM, stTips.getParam());
		one.put(TIPS_FILED_DATE, stTips.getDate());
		one.put(TIPS_FILED_ID, stTips.getId());
		lsTmp.add(one);
		db.replaceMaps(TIPS_TABLE,lsTmp);
	}
	public boolean isMember(TipsInfo stTips){
		if(lsTips != null){
			for(TipsInfo stTmp: lsTips){
				if(stTmp.getId() == stTips.getId()){
					return true;
				}
			}
		}
		return false;
	}
	public boolean isMember(long iId){
		if(lsTips != null){
			for(TipsInfo stTmp: lsTips){
				if(stTmp.getId() == iId){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Inserts before the first smaller id to keep the list descending. Example: [9,5] plus 7 gives
	 * [9,7,5].
	 */
	public void addToList(TipsInfo stTips){
		if(lsTips == null){
			lsTips = new ArrayList<TipsInfo>();
		}
		for(int ii = 0; ii < lsTips.size(); ii++){
			TipsInfo stTmp = lsTips.get(ii);
			if(stTips.getId() > stTmp.getId()){//insert into
				lsTips.add(ii,stTips);
				return;
			}
		}
		lsTips.add(stTips);
	}
	/**
	 * The record is replaced in storage even when its id is already in the list, but a duplicate
	 * id is not added to the list twice.
	 */
	public void add(TipsInfo stTips){
		//open db			
		replaceRecord(stTips);
		//add into list
		if(isMember(stTips) == false){//no this record
			addToList(stTips);
		}
	}
	/**
	 * Expects an object with a "start" id and a "data" array; each event supplies id, msg as
	 * content, pic as image, time as the date, and optionally link as param. Events with negative
	 * ids are skipped but still count as data for the result.
	 */
	public int add(String sJsonEvent,boolean bDelete){
		int iResult = 1;//nodata
		
		int iPage = MeChatApp.mInstance.getOnUiSocketPage();
		MeChatApp.OnUiSocketListen UiSocket = MeChatApp.mInstance.getOnUiSocketListen();
		try{
			JSONObject jObject = new JSONObject(sJsonEvent);
			JSONArray events =  jObject.getJSONArray("data");
			long iStart = jObject.getLong("start");
			
			DateTime dateTime = new DateTime();
			
			long iOld = -1;
			long iOld1 = -1;
			long iMaxId = -1;
			List<TipsInfo> lsTmp = new ArrayList<TipsInfo>();
			for(int ii =0; ii < events.length(); ii++){
				iResult = 0;
				JSONObject jObjectEvent = events.getJSONObject(ii);
				long iId = jObjectEvent.getLong("id");
				String stitle = jObjectEvent.getString("msg");
				String simage = jObjectEvent.getString("pic");
				String saction = jObjectEvent.getString("time");
				String sparam = "";

				if(jObjectEvent.has("link")){
					sparam = jObjectEvent.getString("link");
				}

				if(iId < 0){
					continue;
				}
				TipsInfo stTips = new TipsInfo();
				stTips.setId(iId);
				stTips.setContent(stitle);
				stTips.setImage(simage);
				stTips.setDate(dateTime.DateTimeEventParseUtc(saction));
				stTips.setParam(sparam);

				iOld = iId;

				// Assumes events arrive in descending id order; a jump from 20 to 17 records
				// (19,18) as empty.
				if(iOld1 > 0 && (iOld1 - 1) != iId){
					AddNull(iOld1 - 1,iId + 1);
				}
				iOld1 = iId;
				if(iOld1 > iMaxId){
					iMaxId = iOld1;
				}
				//add into
				lsTmp.add(stTips);
			}
			//fit with null
			if(events.length() == 0 && iStart != 0){
				AddNull(iStart,0);
			}else if((events.length() < 10)&&(iOld1 > 0)){
				AddNull(iOld1 - 1,0);
			}
			// iOld is the last event processed; if it is newer than the cached head, the cached
			// list is discarded before the new tips are added.
			if((iOld > 0) && (lsTips.size() > 0)){
				if(iOld > lsTips.get(0).getId()){
					lsTips.clear();
				}
			}
			//just add into
			for(int ii = 0; ii < lsTmp.size(); ii++){
				TipsInfo stTmp = lsTmp.get(ii);
				add(stTmp);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			iResult = -1;
		}
		
		// The UI is notified on page 4 whatever the result, including after a parse failure.
		if(UiSocket != null){
			if(iPage == 4){//tip page
				UiSocket.showMessageTip(3, null);
			}
		}
		
		return iResult;
	}
	/**
	 * TipsInfo does not override equals, so the in-memory removal matches only this same object,
	 * while the stored row is deleted by id.
	 */
	public void remove(TipsInfo stTips){
		if(lsTips != null){
			lsTips.remove(stTips);
		}
		if(bUnsaveData || open() == false){
			return;
		}
		try {
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("delete from ").append(TIPS_TABLE).append(" where id = ").append(stTips.getId());
			db.sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only the tips are cleared; the null ranges in memory and in storage are kept.
	 */
	public void deleteAll(){
		if(lsTips != null){
			lsTips = new ArrayList<TipsInfo>();;
		}
		if(bUnsaveData || open() == false){
			return;
		}
		try {
			StringBuilder sBuilder = MeChatApp.mInstance.getBuilder();
			sBuilder.append("delete from ").append(TIPS_TABLE);
			db.sql.ExecNonQuery(sBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * SaveNullAll must run before close because it writes through db.
	 */
	public void Close() {
		if (db != null && db.isOpen()) {
			SaveNullAll();
			db.close();
		}
	}



	/**
	 * Fails when external storage is not writable. A missing database file under sRootDir makes it
	 * recreate the folder and reopen, and so does a null or closed handle; sRootDir is set only by
	 * GetEventFolder.
	 */
	public boolean open() {
		if (Common.getExternalWritable() == false) {
			return false;
		}
		boolean bCreate = false;
		if (sRootDir != null) {
			File file = new File(sRootDir, DB_file);
			if (!file.exists()) {
				file = new File(sRootDir);
				file.mkdirs();
				bCreate = true;
			}
		}
		if (bCreate == true || this.db == null || this.db.isOpen() == false) {
			try {
				openDB(sRootDir);
			} catch (Exception localException) {
				localException.printStackTrace();
				return false;
			}
		}
		return true;
	}
}
