/*
 * Keeps a list of events, each with an id, date, title, image, content, action and param, in
 * memory and in an SQLite database under the user's folder on external storage. It also tracks
 * "null" ranges, which are id spans known to hold no events, so paging can skip them. JSON from
 * the server goes through add(String, boolean), which records gaps with AddNull and stores each
 * event with replaceRecord and addToList. getLsEvent loads the null ranges first, then the events,
 * because getMoreEvents asks isInNull to decide whether a gap in stored ids is real. While
 * bUnsaveData is true, methods skip every database step and work on the in-memory lists only.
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

public class EventDB {
	private static final int DB_VERSION = 3;
	/**
	 * Name of the subfolder under the user's folder that holds the database file and the image
	 * folder.
	 */
	static String	Db_folder = "music";
	private static String	image_folder = ".image";
	Config			db;
	String 			DB_file = "event.db";
	
	private static	String sImageFolder = null;		// user image folder
	
	public	static final String	EVENT_TABLE = "Event";
	public	static final String	EVENT_TABLE_NULL = "Enull";
	
	public	static final String	EVENT_FILED_ID		= "id";
	public	static final String	EVENT_FILED_DATE	= "date";
	
	public	static final String	EVENT_FILED_TITLE	= "title";
	public	static final String	EVENT_FILED_IMAGE	= "image";
	public	static final String	EVENT_FILED_CONTENT	= "content";

	public	static final String	EVENT_FILED_PARAM	= "param";
	public	static final String	EVENT_FILED_ACTION	= "action";
	
	/**
	 * Column holding the low end of a null range; the high end is stored in the id column.
	 */
	public	static final String	EVENT_FILED_ID_END	= "end";
	
	/**
	 * When true, the constructor does not open the database, and the save, load and delete methods
	 * return before any SQL.
	 */
	static private boolean	bUnsaveData = true;
	/**
	 * Set by GetEventFolder; open() uses it to check whether the database file still exists.
	 */
	static private String	sRootDir=null;
	
	/**
	 * Events ordered by id, newest first; null until the first load or insert, and getMoreEvents
	 * loads only while it is null.
	 */
	ArrayList<EventInfo>	lsEvents = null;
	/**
	 * Null ranges ordered from the highest ids down; AddNull keeps this order and SaveNullAll
	 * writes it back on close.
	 */
	ArrayList<EventNull>	lsNulls = null;
	
	/**
	 * Status values returned by add(String, boolean): done when the array has items, none when it
	 * is empty, error when parsing throws.
	 */
	public final static int RESULT_GET_EVENT_DONE = 0;
	public final static int RESULT_GET_EVENT_NONE = 1;
	public final static int RESULT_GET_EVENT_ERROR = -1;
	
    /**
     * Builds the user folder first so GetEventFolder can create its subfolders inside it.
     */
    public EventDB() {
    	ChatRecord.buildUserFolder();
    	if (bUnsaveData==false) {
    		openDB(GetEventFolder());
    	}    	
    }

    /**
     * Returns <external storage>/imes/Users/<sNumber>/music, or null when there is no user. As a
     * side effect it creates that folder and its ".image" subfolder and caches both paths. mkdir
     * creates one level only, so the user folder must already exist.
     */
    static public String GetEventFolder() {
		String sRoot = null;
		User stUser = MeChatApp.mInstance.getUser_2();

		if (stUser==null) {
			sRoot = null;
		} else {
			StringBuilder	sbTmp = MeChatApp.mInstance.getBuilder();
			sbTmp.append(Environment.getExternalStorageDirectory().toString())
				.append("/").append("imes").append("/")
				.append("Users").append("/")
				.append(stUser.sNumber).append("/")
				.append(Db_folder);
	    	File dir = new File(sbTmp.toString());
	    	dir.mkdir();
	    	sRoot = sbTmp.toString();
	    	sbTmp.append("/").append(image_folder);
	    	sImageFolder = sbTmp.toString();
	    	dir = new File(sbTmp.toString());
	    	dir.mkdir();
			sRootDir = sRoot;
		}

		return sRoot;
    }
    
    /**
     * Lazily fills the image path through GetEventFolder, so it stays null while no user is set.
     */
    static public String getEventImageFolder() {
    	if (sImageFolder==null) GetEventFolder();
    	return sImageFolder;
    }
    
    /**
     * The Config is built at GetEventFolder()'s path, not at sPath. Each table is created only
     * when missing, and the id column is the key, so replaceMaps overwrites a row that has the
     * same id.
     */
    private void openDB(String sPath) {
    	db = new Config(GetEventFolder(), DB_file, true, DB_VERSION);
    	// create table if not exist
    	if (db.IsExistTable(EVENT_TABLE)==false) {
			HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
			FieldsAndTypes.put(EVENT_FILED_TITLE, "CHAR");
			FieldsAndTypes.put(EVENT_FILED_IMAGE, "CHAR");
			
			FieldsAndTypes.put(EVENT_FILED_ACTION, "CHAR");
			FieldsAndTypes.put(EVENT_FILED_CONTENT, "CHAR");
			FieldsAndTypes.put(EVENT_FILED_PARAM, "CHAR");
			
			FieldsAndTypes.put(EVENT_FILED_DATE, "INTEGER");
			FieldsAndTypes.put(EVENT_FILED_ID, "INTEGER");

			db.CreateTable(EVENT_TABLE, FieldsAndTypes, EVENT_FILED_ID, false);
    	}
    	    	
    	// Each row stores one null range: id is the high end and end is the low end.
    	if (db.IsExistTable(EVENT_TABLE_NULL)==false) {
			HashMap<Object, Object> FieldsAndTypes = new HashMap<Object, Object>();
			
			FieldsAndTypes.put(EVENT_FILED_ID, "INTEGER");
			FieldsAndTypes.put(EVENT_FILED_ID_END, "INTEGER");
			
			db.CreateTable(EVENT_TABLE_NULL, FieldsAndTypes, EVENT_FILED_ID, false);
    	}
    }
    
    //====================================
    //  get current event list
    //====================================
    public ArrayList<EventInfo> getLsEvent() {
    	// Loads the null ranges before the events, because getMoreEvents checks gaps against them.
    	getNullEvents(0);
    	return lsEvents != null ? lsEvents : getMoreEvents(0);
    }
    
    public void logNull() {
    	Common.LogDebug("logNull:");
    	if (lsNulls!=null)
    		for (EventNull p : lsNulls) {
    			Common.LogDebug(p.toString());
    		}
    }
    
    //====================================
    //  merge a range of missing ids into the null list
    //====================================
    public void AddNull(long iStart, long iEnd) {
    	// Walks the ranges from the top down and acts on the first one the new range [iEnd,
    	// iStart] touches. It may insert the new range above that one, raise that one's top,
    	// replace it, or lower its bottom. For example, with [(50,40)], AddNull(45,35) reaches the
    	// lower-end case and the range becomes (50,35). AddNull(60,55) is inserted before (50,40).
    	boolean bNew = false;
    
    	if (lsNulls==null) lsNulls = new ArrayList<EventNull>();
    	for (int i=0; i < lsNulls.size(); i++) {
    		EventNull p = lsNulls.get(i);
    		if (iEnd > p.iId) {
    			// range lies above this one
    			lsNulls.add(i,  new EventNull(iStart, iEnd));
    			bNew = true;
    			break;
    		}
    		if (iEnd<=p.iId && iEnd >= p.iIdEnd) {
    			// new event in same range
    			p.iId = Math.max(p.iId, iStart);
    			bNew = true;
    			break;
    		}
    		if (iEnd < p.iIdEnd) {
    			// new event in another range
    			if (iStart >= p.iId) {
    				// total cover, reset to new value
    				p.iId = iStart;
    				p.iIdEnd = iEnd; 
    				bNew = true;
    				break;
    			} else if (iStart >= p.iIdEnd) {
    				// same range, but big range
    				p.iIdEnd = iEnd; 
    				bNew = true;
    				break;
    			}
    		}
    	}
    	// Nothing matched, so the range lies below every stored one and goes at the end.
    	if (bNew==false) lsNulls.add(new EventNull(iStart, iEnd));
    	
    	logNull();
    }
    
    public void SaveNullOne(EventNull p) {
    	if (p==null || bUnsaveData==true) return;
		if (open())  {
			ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
			HashMap<String, Object> hash = new HashMap<String, Object>();
			// The range is keyed by its high end, so saving a range with the same top replaces the
			// old row.
			hash.put(EVENT_FILED_ID, p.iId);
			hash.put(EVENT_FILED_ID_END, p.iIdEnd);
			lsTmp.add(hash);
			db.replaceMaps(EVENT_TABLE_NULL, lsTmp);
		}    	
    }
    
    /**
     * Clears the table and then writes each in-memory range again, so the table ends up matching
     * lsNulls exactly.
     */
    public void SaveNullAll() {
    	if (bUnsaveData==true) return;
		if (open()) {
			try {
				StringBuilder   sBuilder = MeChatApp.mInstance.getBuilder();
				sBuilder.append("delete from ").append(EVENT_TABLE_NULL);
				db.sql.ExecNonQuery(sBuilder.toString());
			} catch (Exception e0) {
				e0.printStackTrace();
			}

			if (lsNulls!=null) {
				for (EventNull p : lsNulls) {
					SaveNullOne(p);
				}
			}
		}    	
    }
    
    //====================================
    //  fetch null event
    //====================================
    public ArrayList<EventNull> getNullEvents(int iStartId) {
		// Loads only once per instance, so later calls return the cached list, including ranges
		// added since.
		if (lsNulls!=null) return lsNulls;
		lsNulls = new ArrayList<EventNull>();
		
		if (bUnsaveData==true) return lsNulls;
		if (open() == false) return lsNulls;

		StringBuilder   sBuilder = new StringBuilder();
		sBuilder.append("select * from ").append(EVENT_TABLE_NULL)
			.append(" order by ").append(EVENT_FILED_ID)
			.append(" desc")
			.append(" limit 100");
		Cursor cur = null;
		try {
			cur = db.sql.ExecQuery(sBuilder.toString());
			// no stored ranges
			if (cur == null || cur.getCount()<1) return null;
			cur.moveToFirst();
			int iIdIndex = cur.getColumnIndex(EVENT_FILED_ID);
			int iIdIndexEnd = cur.getColumnIndex(EVENT_FILED_ID_END);
			do {
				// Rows come highest id first, so AddNull mostly appends them in the same order.
				AddNull(cur.getLong(iIdIndex), cur.getLong(iIdIndexEnd));
			} while (cur.moveToNext());
		} catch (Exception e) {			
		} finally {
			if (cur != null) cur.close();
		}
    	logNull();
		return lsNulls;
    }
    
    //====================================
    //  check a low Id, if it in Null, get other to fetch
    //====================================
    public long getLowId(long iFrom) {
		// Skips down past null ranges to find the next id worth fetching. With ranges (50,40) and
		// (30,20), a start of 45 gives 39, 35 is returned unchanged, and 25 gives 19.
		if (iFrom <= 0 || lsNulls == null) return iFrom;

		long iId = iFrom;
		for (EventNull p : lsNulls) {
			// The ranges are ordered downward, so an id above this range's top is above every
			// later range too.
			if (iId <0 || iId > p.iId) {
				return iId;
			}
			if (iId >= p.iIdEnd) {
				iId = p.iIdEnd -1;
			}
		}
		return iId;
    }
      
    /**
     * Inclusive check on both ends: with range (8,7), both 7 and 8 count as null.
     */
    public boolean isInNull(long iFrom) {
		if (lsNulls != null) {
			for (EventNull p : lsNulls) {
				if (iFrom <= p.iId && iFrom >= p.iIdEnd) return true;
			}
		}
		return false;
    }

    //====================================
    //  first fetch data from database
    //====================================
    public ArrayList<EventInfo> getMoreEvents(int iStartId) {
		// Reads at most the 100 newest rows and stops at the first gap in ids that no null range
		// explains. For ids 10, 9 and 6 with null range (8,7), all three are kept. Without that
		// range, loading stops before 6.
		if (lsEvents!=null) return lsEvents;
		lsEvents = new ArrayList<EventInfo>();
		
		if (bUnsaveData==true) return lsEvents;
		if (open() == false) return lsEvents;
		
		StringBuilder   sBuilder = new StringBuilder();
		sBuilder.append("select * from ").append(EVENT_TABLE)
			.append(" order by ").append(EVENT_FILED_ID)
			.append(" desc")
			.append(" limit 100");

		Cursor cur = null;
		try {
			cur = db.sql.ExecQuery(sBuilder.toString());
			// no stored events
			if (cur == null || cur.getCount()<1) return lsEvents;
			cur.moveToFirst();
			
			int iTitleIndex = cur.getColumnIndex(EVENT_FILED_TITLE);
			int iImage = cur.getColumnIndex(EVENT_FILED_IMAGE);

			int iActionIndex = cur.getColumnIndex(EVENT_FILED_ACTION);
			int iParamIndex = cur.getColumnIndex(EVENT_FILED_PARAM);
			
			int iDateIndex = cur.getColumnIndex(EVENT_FILED_DATE);
			int iIdIndex = cur.getColumnIndex(EVENT_FILED_ID);
			int iContenIndex = cur.getColumnIndex(EVENT_FILED_CONTENT);
			long iNextId = -1;

			do {
				EventInfo p = new EventInfo();
			
				p.setTitle(cur.getString(iTitleIndex));
				p.setImage(cur.getString(iImage));
				p.setAction(cur.getString(iActionIndex));
				p.setParam(cur.getString(iParamIndex));
				p.setContent(cur.getString(iContenIndex));
				p.setDate(cur.getLong(iDateIndex));
				p.setId(cur.getLong(iIdIndex));
				
				long iLastId = p.getId();
				// The first row only seeds iNextId; from then on each row is compared with the one
				// before it.
				if (iNextId<0) 
					iNextId = p.getId();
				else {
					if (iLastId != iNextId-1) {
						// make sure not in null
						long	iCheck = iNextId;
						// Checks every id strictly between the previous id and this one; any id
						// not covered by a null range drops this row and ends the load.
						while (--iCheck > iLastId) {
							if (isInNull(iCheck)==false) {
								p = null;
								break;
							}
						}
					}
				}
				if (p == null) break;
				iNextId = iLastId;
				lsEvents.add(p);
			} while (cur.moveToNext());
		} catch (Exception e) {
		} finally {
			if (cur != null) cur.close();
		}
		return lsEvents;
    }
    
    //====================================
    //  save one record in db
    //====================================
    public void replaceRecord(EventInfo p) {
    	// replaceMaps relies on the id key, so saving an event that already exists overwrites its
    	// row rather than adding a duplicate.
    	if (p==null || bUnsaveData==true) return;
		if (open())  {
			ArrayList<HashMap<String, Object>> lsTmp = new ArrayList<HashMap<String,Object>>();
			HashMap<String, Object> hash = new HashMap<String, Object>();
			hash.put(EVENT_FILED_TITLE, p.getTitle());
			hash.put(EVENT_FILED_IMAGE, p.getImage());
			hash.put(EVENT_FILED_ACTION, p.getAction());
			hash.put(EVENT_FILED_CONTENT, p.getContent());
			hash.put(EVENT_FILED_PARAM, p.getParam());
			hash.put(EVENT_FILED_DATE, p.getDate());
			hash.put(EVENT_FILED_ID, p.getId());

			lsTmp.add(hash);
			db.replaceMaps(EVENT_TABLE, lsTmp);	
    	}	
    }
    
    //====================================
    //  check member
    //====================================
    public boolean isMember(EventInfo p) {
    	// Matches by id only, so a different object with the same id counts as a member.
    	if (lsEvents!=null)
    		for (EventInfo item: lsEvents) {
    			if (item.getId()==p.getId()) return true;
    		}
		return false;    	
    }
    
    public boolean isMember(long id) {
    	if (lsEvents!=null)
    		for (EventInfo item: lsEvents) {
    			if (item.getId()==id) return true;
    		}
		return false;
    }
    
    //====================================
    //  add to array
    //====================================
    public void addToList(EventInfo p) {
    	// Inserts before the first event with a smaller id. An equal id goes after the existing
    	// one, and the smallest id goes at the end.
    	if (lsEvents==null) lsEvents = new ArrayList<EventInfo>(); 
		for (int i=0; i < lsEvents.size(); i++) {
			EventInfo pevent = lsEvents.get(i);
			if (p.getId() > pevent.getId()) {
				// keep list ordered by id, descending
				lsEvents.add(i,  p);
				return;
			}
		}
		lsEvents.add(p);
    }
    
    //====================================
    //  add from web message
    //====================================
    public void add(EventInfo p) {
    	// Always writes to the database, but adds to the list only when the id is new, so the list
    	// keeps a single entry per id.
    	replaceRecord(p);
    	if (isMember(p)==false) addToList(p);
    }
    
    //------------------------------------
    // parse event list json string
    // return ui status
    // 		0 = do normal
	//	  	1 = no new event
	//		-1= parse error
    //------------------------------------
    public int add(String sJson, boolean bResetId) {
    	// Starts as "no new event" and becomes 0 as soon as the data array has an entry.
    	int result = 1;
    	MeChatApp.OnUiSocketListen listener = MeChatApp.mInstance.getOnUiSocketListen();
		int	iMainPage = MeChatApp.mInstance.getOnUiSocketPage();

    	try {
    		JSONObject jsonOneMessage = new JSONObject(sJson);
    		JSONArray jArray = jsonOneMessage.getJSONArray("data");
    		// start is the id the request began from; it is used only to mark everything below it
    		// as empty when no data came back.
    		long iIdStart = jsonOneMessage.getLong("start");
    		DateTime dt = new DateTime();
    		List<EventInfo> lsNew = new ArrayList<EventInfo>();
    		
    		long	iId = -1;
    		long	iMinId =-1;
    		long	iMaxId =-1;
    		long	iLastId =-1;
    		
    		int len = jArray.length();
    		for (int i = 0; i<len; i++) {
    			result = 0;
    			JSONObject jMessage = jArray.getJSONObject(i);
    			iId = jMessage.getLong("id");
    			
    			String	sMsg = jMessage.getString("msg");
    			String	sImage = jMessage.getString("pic");
    			String	sTime = jMessage.getString("time");
    			String	sAction = "";
    			
        		if (jMessage.has("action")) {
        			sAction = jMessage.getString("action");
        		}
    			
    			if (iId>=0) {
    				EventInfo   info = new EventInfo();
    				info.setId(iId);
    				info.setContent(sMsg);
    				info.setImage(sImage);
    				info.setDate(dt.DateTimeEventParseUtc(sTime));
    				// The optional "action" field is stored in param, and action stays unset.
    				info.setParam(sAction);
    				
    				iMinId =iId;
    				// Items are expected newest first. If the ids 20 and 17 arrive one after the
    				// other, the gap is recorded as null range (19,18).
    				if (iLastId > 0 && (iLastId-1) != iId) {
    					// gap between this id and the previous one
    					AddNull(iLastId-1, iId+1);
    				}
    				iLastId = iId;
    				if (iId>iMaxId) iMaxId = iId;
    				lsNew.add(info);
    			}
    		}
    		// An empty page means no events exist from start down to 0. A page of fewer than 10
    		// items means none exist below the last id received.
    		if (len==0 && iIdStart!=0) {
    			// all message read
    			AddNull(iIdStart, 0);
    		} else if (len <10 && iLastId>0) {
    			// just fetch some message, no more
    			AddNull(iLastId-1, 0);
    		}
    		
    		// drop the current list if newer events arrived
    		if (iMinId > 0 && lsEvents.size()>0 && iMinId > lsEvents.get(0).getId()) {
				// The new batch is wholly newer than the list head, so the old list is dropped and
				// rebuilt from this batch.
				lsEvents.clear();
			}

    		// adding to ui system
    		int i;
        	for (i = 0; i < lsNew.size(); i++) {
        		EventInfo pNew = lsNew.get(i);
        		add(pNew);
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		result = RESULT_GET_EVENT_ERROR;
    	}
		// The tip is shown on page 4 whatever the result, including after a parse error.
		if (listener!=null && iMainPage ==4 ) {
			listener.showMessageTip(3, null);
		}

    	return result;
    }
    
    //====================================
    //  delete one record both UI and db
    //====================================
    public void remove(EventInfo p) {
		// List.remove uses equals, which EventInfo does not override, so only this exact instance
		// is removed from the list; the database delete goes by id.
		if (lsEvents != null) lsEvents.remove(p);
    	if (bUnsaveData==true) return;
    	if (open()) {
    		try {
    			StringBuilder   sBuilder = MeChatApp.mInstance.getBuilder();
    			sBuilder.append("delete from ").append(EVENT_TABLE)
    				.append(" where id = ").append(p.getId());
    			db.sql.ExecNonQuery(sBuilder.toString());
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    //====================================
    //  delete all data
    //====================================
	public void deleteAll() {
		// Only the event list and table are cleared; null ranges stay in memory and in their
		// table.
		if (lsEvents!=null) lsEvents = new ArrayList<EventInfo>();
    	if (bUnsaveData==true) return;
    	if (open()) {
    		try {
    			StringBuilder   sBuilder = MeChatApp.mInstance.getBuilder();
    			sBuilder.append("delete from ").append(EVENT_TABLE);
        		db.sql.ExecNonQuery(sBuilder.toString());
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
	}
    
    //====================================
    //  close
    //====================================
    public void Close() {
    	if (db!=null && db.isOpen()==true) {
    		// Null ranges are saved only here, so they must be written before the database closes
    		// or changes made since loading are lost.
    		SaveNullAll();
    		db.close();
    	}
    }
    
    //====================================
    //  make sure database open
    //====================================
    public boolean open() {
    	// Fails when external storage is not writable, so callers skip their database work.
    	if (Common.getExternalWritable()==false)
    		return false;
    	
    	boolean	bNew = false;
		if (sRootDir != null) {
	    	File f1 = new File(sRootDir, DB_file);
	    	// The database file is gone (for example the folder was removed), so the folders are
	    	// recreated and the database is forced to reopen.
	    	if (f1.exists()==false) {
	    		File dir = new File(sRootDir);
	    		dir.mkdirs();
	    		bNew = true;
	    	}
		}

    	if (bNew || db == null || db.isOpen()==false ) {
	    	try {
	    		openDB(sRootDir);
	    	} catch (Exception e0) {
	    		e0.printStackTrace();
				return false;
			}
    	}
    	return true;
    }
    
    //====================================
    //  NULL record
    //====================================
	class EventNull {
		long	iId = -1;
		long	iIdEnd =-1;
		
		public EventNull() {
		}
		
		public EventNull(long iStart, long iEnd) {
			iId = iStart;
			iIdEnd = iEnd;
		}
		boolean  isInNull(long iFrom) {
			// An unset low end (-1) makes the range match nothing.
			if (iFrom < 0 || iIdEnd <0) return false;
			if (iFrom <= iId && iFrom >= iIdEnd) return true;
			return false;
		}	
		public String toString() {
			return "EventNull(" + iId + "," + iIdEnd +")";
		}
	}
}
