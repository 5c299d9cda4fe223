package com.ixvidex.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Plain statements on an open database. Callers pass finished SQL; ExecQuery2 binds its values.
 */
public class SQL {

	private SQLiteDatabase db;

	public SQL(SQLiteDatabase db) {
		this.db = db;
	}

	public void ExecNonQuery(String sSql) {
		db.execSQL(sSql);
	}

	public Cursor ExecQuery(String sSql) {
		return db.rawQuery(sSql, null);
	}

	public Cursor ExecQuery2(String sSql, String[] args) {
		return db.rawQuery(sSql, args);
	}

	public void BeginTransaction() {
		db.beginTransaction();
	}

	public void TransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void EndTransaction() {
		db.endTransaction();
	}
}
