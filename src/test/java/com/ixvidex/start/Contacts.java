package com.ixvidex.start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's contacts provider, as a device has one: raw contacts hold name and phone rows in
 * the data table (contact id = raw contact id); phones, phones/filter/<number> and data queries,
 * inserts, updates, and a change notice on Contacts.CONTENT_URI after each write.
 */
public final class Contacts extends ContentProvider {
	private static Contacts the;
	private SQLiteDatabase db;
	private long lastRaw;

	/** Registers a fresh provider under com.android.contacts. */
	public static void install() {
		the = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact as the person would in the phone's address book. */
	public static void add(String name, String number) {
		long raw = ContentUris.parseId(the.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", raw);
		v.put("mimetype", "vnd.android.cursor.item/name");
		v.put("data2", name);
		the.insert(ContactsContract.Data.CONTENT_URI, v);
		v.put("mimetype", "vnd.android.cursor.item/phone_v2");
		v.put("data1", number);
		the.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	/** Renames the contact saved for a number, as the person would in the phone's address book. */
	public static void rename(String number, String name) {
		ContentValues v = new ContentValues();
		v.put("data1", name);
		v.put("data2", name);
		the.db.update("data", v, "mimetype = 'vnd.android.cursor.item/name' and raw_contact_id in"
				+ " (select raw_contact_id from data where mimetype = 'vnd.android.cursor.item/phone_v2' and data1 = ?)", new String[] { number });
		the.changed();
	}

	/** The display name saved for a number, or null. */
	public static String name(String number) {
		try (Cursor c = the.query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, number), null, null, null, null)) {
			return c.moveToFirst() ? c.getString(c.getColumnIndex("display_name")) : null;
		}
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table data(_id integer primary key, raw_contact_id integer, mimetype text, data1 text, data2 text, data3 text)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String sql = "select p.raw_contact_id contact_id, p.raw_contact_id _id, p.data1 data1, n.data1 display_name, 0 photo_id"
				+ " from data p left join data n on n.raw_contact_id = p.raw_contact_id and n.mimetype = 'vnd.android.cursor.item/name'"
				+ " where p.mimetype = 'vnd.android.cursor.item/phone_v2'";
		String path = uri.getPath();
		if (path.startsWith("/data/phones/filter/") || path.startsWith("/phone_lookup/"))
			return db.rawQuery(sql + " and p.data1 = ?", new String[] { uri.getLastPathSegment() });
		return db.rawQuery(path.equals("/data/phones") ? sql : sql + " and 0", null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri r;
		if (uri.getPath().startsWith("/raw_contacts")) {
			r = ContentUris.withAppendedId(uri, ++lastRaw);
		} else {
			ContentValues v = new ContentValues(values);
			if ("vnd.android.cursor.item/name".equals(v.getAsString("mimetype")) && v.getAsString("data1") == null)
				v.put("data1", v.getAsString("data2"));
			r = ContentUris.withAppendedId(uri, db.insert("data", null, v));
		}
		changed();
		return r;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = db.update("data", values, selection.replace("contact_id", "raw_contact_id"), args);
		changed();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = db.delete("data", selection, args);
		changed();
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}
}
