/*
 * Bound service that exposes a sync adapter, which copies the app's contact list into the raw
 * contacts of the given account. performSync reads this account's raw contacts. In an incremental
 * run it deletes rows flagged as deleted and indexes the others by SYNC1; when the "do_full_sync"
 * preference is set, it deletes every row. It then clears that flag. From the user DB it takes the
 * contacts that are not groups and not already indexed, and passes them to ContactManager to
 * insert along with their statuses. One adapter instance is created lazily and shared by all
 * binds.
 */
package com.ixvidex.mechat;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.platform.ContactManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsSyncAdapterService extends Service {
	private static SyncAdapterImpl sSyncAdapter = null;
	private static ContentResolver mContentResolver = null;
	public static final String[] PROJECTION = new String[] { RawContacts._ID,RawContacts.SOURCE_ID,RawContacts.DIRTY,RawContacts.DELETED,RawContacts.VERSION};
	public ContactsSyncAdapterService() {
		super();
	}

	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		private Context mContext;

		public SyncAdapterImpl(Context context) {
			// Passing true asks the framework to auto-initialize the adapter.
			super(context, true);
			mContext = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			try {
				Common.LogEx("onPerformSync");
				ContactsSyncAdapterService.performSync(mContext, account,
						extras, authority, provider, syncResult);
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		// The sync framework reaches the adapter through this binder.
		ret = getSyncAdapter().getSyncAdapterBinder();
		return ret;
	}

	private SyncAdapterImpl getSyncAdapter() {
		if (sSyncAdapter == null)
			sSyncAdapter = new SyncAdapterImpl(this);
		return sSyncAdapter;
	}

	/**
	 * Logs every column name of the raw contacts table, then the column values of each row after
	 * the first.
	 */
	private static void test(Context context) {
		Cursor c1 = null;
		try{
			ContentResolver cr = context.getContentResolver();
			Uri uri = ContactsContract.RawContacts.CONTENT_URI;
			c1 = cr.query(uri, null, null, null, null);
			c1.moveToFirst();
			int iLen = c1.getColumnCount();
			for(int i=0;i<iLen;i++)
			{
				Common.LogEx("Column name:"+c1.getColumnName(i));
			}
			iLen = c1.getColumnCount();
			while(c1.moveToNext())
			{
				for(int i=0;i<iLen;i++)
				{
					Common.LogEx(i+":"+"Column:"+c1.getColumnName(i)+" content:"+c1.getString(i));
				}
			}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(c1!=null)
			{
				c1.close();
				c1 = null;
			}
		}
	}
	private static void performSync(Context context, Account account,
			Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) throws OperationCanceledException {
		HashMap<String, Long> localContacts = new HashMap<String, Long>();
		mContentResolver = context.getContentResolver();
		ArrayList<String> zippiFriends = new ArrayList<String>();
		Common.LogEx("performSync: " + account.toString());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean is_full_sync = pref.getBoolean("do_full_sync", false);
		// The account name and type parameters limit the query to raw contacts that belong to this
		// account.
		Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon().
				               appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).
				               appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
		Cursor c1 = null;
		try{
			// Columns read below by index: 0 is _ID, 1 is SYNC1, 2 is DELETED.
			c1 = mContentResolver.query(rawContactUri, new String[] {BaseColumns._ID, RawContacts.SYNC1, ContactsContract.RawContacts.DELETED}, null, null, null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		if(c1!=null)
		{
			while(c1.moveToNext())
			{
				if(!is_full_sync)
				{
					int iFlag = c1.getInt(2);
					Common.LogEx("p0:"+c1.getString(0)+" p1:"+c1.getString(1)+" flag:"+iFlag);
					// DELETED is 1 for rows marked as removed; they are deleted, and only the
					// remaining rows go into localContacts.
					if(iFlag==1)
					{
						deleteContact(context,c1.getLong(0));
					}
					else
					{
						// Keyed by the SYNC1 value, which is compared later with each friend's
						// source number.
						localContacts.put(c1.getString(1), c1.getLong(0));
					}
				}
				else
				{
					Common.LogEx("p0:"+c1.getString(0)+" p1:"+c1.getString(1));
					// A full sync deletes every row and leaves localContacts empty, so every
					// non-group friend is inserted again below.
					deleteContact(context,c1.getLong(0));
				}
			}
			c1.close();
			pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor ed = pref.edit();
			// The flag is cleared only after the rows are processed, and only when the query
			// returned a cursor, so the next run is incremental unless the flag is set again.
			ed.remove("do_full_sync");
			ed.commit();
		
			try {
				if (MeChatApp.mInstance.isUserExist()) {
					MeChatApp.mInstance.OpenUserDB();
					ArrayList<FriendInfo> lsZippi;
					// The user DB is closed straight after reading the list, even if the
					// read throws.
					try {
						lsZippi = MeChatApp.mInstance.getZippiContactListFromDB();
					} finally {
						MeChatApp.mInstance.CloseUserDB();
					}
					// A null or empty list syncs nothing.
					if (lsZippi != null && lsZippi.size() >= 1) {
						ArrayList<FriendInfo> lsFriendInfos = new ArrayList<FriendInfo>();
						for (FriendInfo friendInfo : lsZippi) {
							if (friendInfo != null && !friendInfo.isGroup()) {
								Common.LogEx("number:" + friendInfo.getSrcNumber());
								zippiFriends.add(friendInfo.getSrcNumber());
								// A friend whose number already appears as some row's SYNC1 is
								// skipped, so existing contacts are not inserted twice.
								if (!localContacts.containsKey(friendInfo.getSrcNumber())) {
									lsFriendInfos.add(friendInfo);
								}
							}
						}
						ContactManager.syncContacts(context, account, lsFriendInfos);
						ContactManager.insertStatuses(context, account, lsFriendInfos);
					} else {
						Common.LogEx("null");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Counting an I/O exception in the sync result tells the framework that this run
				// hit an error.
				syncResult.stats.numIoExceptions++;
			}
		}
	}

	private static void deleteContact(Context context, long rowContactId) {
		// Builds the URI of the single raw contact and marks the caller as a sync adapter, so the
		// provider removes the row instead of only flagging it as deleted.
		Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,rowContactId);
		rawContactUri = rawContactUri.buildUpon().appendQueryParameter(
					ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
		try {
			client.delete(rawContactUri,null,null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// The client is released whether or not the delete threw a RemoteException.
		client.release();
	}
}
