/*
 * syncContacts queues four inserts for each friend that has a source number (raw contact, name,
 * mobile phone, profile row) and sends them to the contacts provider in batches. insertStatuses
 * finds each friend's profile row by MIME type and number, then inserts a status update pointing
 * at it. So it only reaches friends whose profile rows already exist. Every write URI is marked as
 * coming from a sync adapter.
 */
package com.ixvidex.platform;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.text.TextUtils;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the app's friends into the address book as raw contacts of the sync account: a name, a
 * phone number and a profile row (SampleSyncAdapterColumns) that opens a chat, keyed by the
 * friend's source number in RawContacts.SYNC1.
 */
public class ContactManager {
	/** Operations sent to the provider in one batch. */
	private static final int BATCH_SIZE = 100;

	/**
	 * Adds one raw contact per friend.
	 */
	public static void syncContacts(Context context, Account account, List<FriendInfo> lsFriends)
			throws RemoteException, OperationApplicationException {
		ContentResolver resolver = context.getContentResolver();
		String sLabel = context.getString(R.string.app_name);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (FriendInfo friend : lsFriends) {
			String sNumber = friend.getSrcNumber();
			// A friend without a source number is skipped, since it would have no key for SYNC1 or
			// the profile row.
			if (TextUtils.isEmpty(sNumber))
				continue;
			// This is the position of the raw-contact insert within ops, taken before the add. The
			// three data rows receive the new raw contact's id through withValueBackReference at
			// this index, so they must be in the same batch.
			int iBack = ops.size();
			ops.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
					.withValue(RawContacts.ACCOUNT_NAME, account.name)
					.withValue(RawContacts.ACCOUNT_TYPE, account.type)
					.withValue(RawContacts.SYNC1, sNumber)
					.build());
			ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
					.withValueBackReference(Data.RAW_CONTACT_ID, iBack)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, friend.getName())
					.build());
			ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
					.withValueBackReference(Data.RAW_CONTACT_ID, iBack)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, sNumber)
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
					.build());
			// MainActivity opens the chat with the number read from this row's DATA1.
			ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
					.withValueBackReference(Data.RAW_CONTACT_ID, iBack)
					.withValue(Data.MIMETYPE, SampleSyncAdapterColumns.MIME_PROFILE)
					.withValue(SampleSyncAdapterColumns.DATA_PID, sNumber)
					.withValue(SampleSyncAdapterColumns.DATA_SUMMARY, sLabel)
					.withValue(SampleSyncAdapterColumns.DATA_DETAIL, sNumber)
					.build());
			// a batch must not split one contact's back references
			if (ops.size() >= BATCH_SIZE) {
				// ops grows by four per friend and 100 is a multiple of four, so a batch is sent
				// at exactly 100 operations, that is, every 25 friends.
				resolver.applyBatch(ContactsContract.AUTHORITY, ops);
				// Clearing restarts the back-reference positions at 0 for the next friend.
				ops.clear();
			}
		}
		// Sends what is left. For example, 30 friends give one batch of 100 operations and one of
		// 20.
		if (ops.size() > 0)
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/**
	 * Shows each friend's signature as the status of its profile row.
	 */
	public static void insertStatuses(Context context, Account account, List<FriendInfo> lsFriends)
			throws RemoteException, OperationApplicationException {
		ContentResolver resolver = context.getContentResolver();
		String sLabel = context.getString(R.string.app_name);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (FriendInfo friend : lsFriends) {
			String sNumber = friend.getSrcNumber();
			String sStatus = friend.getSignature();
			// There is nothing to show without a number or a non-empty signature.
			if (TextUtils.isEmpty(sNumber) || TextUtils.isEmpty(sStatus))
				continue;
			// This makes one provider query per friend, and a friend with no profile row is
			// skipped.
			long iDataId = getProfileDataId(resolver, sNumber);
			if (iDataId < 0)
				continue;
			// The status is tied to the profile row by its data id. The label and icon are
			// resource ids that the provider reads from this package.
			ops.add(ContentProviderOperation.newInsert(asSyncAdapter(StatusUpdates.CONTENT_URI))
					.withValue(StatusUpdates.DATA_ID, iDataId)
					.withValue(StatusUpdates.STATUS, sStatus)
					.withValue(StatusUpdates.PROTOCOL, Im.PROTOCOL_CUSTOM)
					.withValue(StatusUpdates.CUSTOM_PROTOCOL, sLabel)
					.withValue(StatusUpdates.IM_ACCOUNT, account.name)
					.withValue(StatusUpdates.IM_HANDLE, sNumber)
					.withValue(StatusUpdates.STATUS_RES_PACKAGE, context.getPackageName())
					.withValue(StatusUpdates.STATUS_LABEL, R.string.app_name)
					.withValue(StatusUpdates.STATUS_ICON, R.drawable.ic_launcher)
					.build());
			// Each friend adds one operation here, so batches hold 100 status updates.
			if (ops.size() >= BATCH_SIZE) {
				resolver.applyBatch(ContactsContract.AUTHORITY, ops);
				ops.clear();
			}
		}
		if (ops.size() > 0)
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** The id of the profile row for the number, -1 if there is none. */
	private static long getProfileDataId(ContentResolver resolver, String sNumber) {
		// The row must match both the profile MIME type and the number in DATA_PID. If several
		// rows match, the first one the cursor returns is used.
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data._ID },
				Data.MIMETYPE + "=? AND " + SampleSyncAdapterColumns.DATA_PID + "=?",
				new String[] { SampleSyncAdapterColumns.MIME_PROFILE, sNumber }, null);
		// A null cursor is treated the same as no matching row.
		if (c == null)
			return -1;
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			// Closing in finally releases the cursor even if reading it throws.
			c.close();
		}
	}

	private static Uri asSyncAdapter(Uri uri) {
		// Setting CALLER_IS_SYNCADAPTER to true tells the provider the change comes from the
		// account's sync adapter, so the rows are not marked dirty for upload.
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build();
	}
}
