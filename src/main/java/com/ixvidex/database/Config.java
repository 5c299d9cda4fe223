package com.ixvidex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One SQLite file. The schema version is kept in the file (PRAGMA user_version): when it is lower
 * than the version asked for, isNeedUpdate() stays true for this opening so that callers add the
 * columns their tables lack, and getPreVersion() tells the version found.
 */
public class Config {

	public SQL sql;

	private SQLiteDatabase db;

	private int iPreVersion = 0;

	private boolean bNeedUpdate = false;

	/**
	 * bCreate makes the file when it does not exist yet.
	 */
	public Config(String sDir, String sName, boolean bCreate, int iVersion) {
		String sPath = new File(sDir, sName).toString();
		int iFlags = SQLiteDatabase.OPEN_READWRITE;
		if (bCreate) {
			iFlags |= SQLiteDatabase.CREATE_IF_NECESSARY;
		}
		db = SQLiteDatabase.openDatabase(sPath, null, iFlags);
		sql = new SQL(db);
		iPreVersion = db.getVersion();
		if (iPreVersion < iVersion) {
			bNeedUpdate = true;
			db.setVersion(iVersion);
		}
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	public void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	public boolean isNeedUpdate() {
		return bNeedUpdate;
	}

	public int getPreVersion() {
		return iPreVersion;
	}

	public boolean IsExistTable(String sTable) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select name from sqlite_master where type='table' and name=?", new String[] { sTable });
			return cursor.moveToFirst();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Field name to column type. sKey, when given, is the primary key; with bAutoIncrement it is
	 * numbered by SQLite.
	 */
	public void CreateTable(String sTable, HashMap<Object, Object> fieldsAndTypes, String sKey, boolean bAutoIncrement) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("create table if not exists ").append(sTable).append(" (");
		boolean bFirst = true;
		for (Map.Entry<Object, Object> entry : fieldsAndTypes.entrySet()) {
			String sField = String.valueOf(entry.getKey());
			if (!bFirst) {
				sBuilder.append(", ");
			}
			bFirst = false;
			// Quoted: ChatRecord has a column named "from", a keyword of SQL.
			sBuilder.append('"').append(sField).append("\" ").append(entry.getValue());
			if (sField.equals(sKey)) {
				sBuilder.append(" primary key");
				if (bAutoIncrement) {
					sBuilder.append(" autoincrement");
				}
			}
		}
		sBuilder.append(")");
		db.execSQL(sBuilder.toString());
	}

	public void DropTable(String sTable) {
		db.execSQL("drop table if exists " + sTable);
	}

	private static ContentValues toValues(Map<String, Object> hashMap) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
			Object value = entry.getValue();
			String sKey = '"' + entry.getKey() + '"';
			if (value == null) {
				values.putNull(sKey);
			} else if (value instanceof Integer) {
				values.put(sKey, (Integer) value);
			} else if (value instanceof Long) {
				values.put(sKey, (Long) value);
			} else if (value instanceof Boolean) {
				values.put(sKey, ((Boolean) value) ? 1 : 0);
			} else if (value instanceof Float) {
				values.put(sKey, (Float) value);
			} else if (value instanceof Double) {
				values.put(sKey, (Double) value);
			} else if (value instanceof byte[]) {
				values.put(sKey, (byte[]) value);
			} else {
				values.put(sKey, value.toString());
			}
		}
		return values;
	}

	private void writeMaps(String sTable, ArrayList<HashMap<String, Object>> lsMaps, int iConflict) {
		db.beginTransaction();
		try {
			for (HashMap<String, Object> hashMap : lsMaps) {
				db.insertWithOnConflict(sTable, null, toValues(hashMap), iConflict);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * One row per map, column name to value.
	 */
	public void InsertMaps(String sTable, ArrayList<HashMap<String, Object>> lsMaps) {
		writeMaps(sTable, lsMaps, SQLiteDatabase.CONFLICT_NONE);
	}

	/**
	 * Like InsertMaps, but a row with the same primary key is replaced.
	 */
	public void replaceMaps(String sTable, ArrayList<HashMap<String, Object>> lsMaps) {
		writeMaps(sTable, lsMaps, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void DeleteRecord(String sTable) {
		db.delete(sTable, null, null);
	}

	/**
	 * sWhere is the condition as the caller wrote it, without "where".
	 */
	public void DeleteRecord(String sTable, String sWhere) {
		db.delete(sTable, sWhere, null);
	}

	/**
	 * Runs the query and copies its rows into memory, so the result no longer holds the database.
	 */
	public Cursor ExecuteMemoryTable(String sSql, String[] args) {
		Cursor cursor = db.rawQuery(sSql, args);
		try {
			String[] columns = cursor.getColumnNames();
			MatrixCursor matrixCursor = new MatrixCursor(columns, cursor.getCount());
			while (cursor.moveToNext()) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						row[i] = cursor.getLong(i);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row[i] = cursor.getDouble(i);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						row[i] = cursor.getBlob(i);
						break;
					case Cursor.FIELD_TYPE_NULL:
						row[i] = null;
						break;
					default:
						row[i] = cursor.getString(i);
						break;
					}
				}
				matrixCursor.addRow(row);
			}
			return matrixCursor;
		} finally {
			cursor.close();
		}
	}
}
