/*
 * Checks that the contacts sync adapter writes the app's friends into the device Contacts provider
 * as raw contacts. A local provider, registered under the Contacts authority, answers phone
 * queries with one contact and records each inserted ContentValues in the shared rows list, which
 * setUp clears before each test. The test registers a peer with that contact's number, signs up
 * and waits for the friend list. It then binds the service, calls onPerformSync directly, and
 * checks the recorded inserts.
 */
package com.ixvidex.mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.ixvidex.start.App;
import com.ixvidex.start.Peer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterServiceTest {
	/** What the device's Contacts provider was given. */
	static final List<ContentValues> rows = new ArrayList<ContentValues>();
	/**
	 * Kept in a field so tearDown closes the peer even when an assertion fails.
	 */
	private Peer bob;

	/** The device's Contacts provider: one phone contact, Bob; it keeps what is inserted. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Only the Phone content URI gets a row; any other URI gets an empty cursor with the
		 * requested columns, or a single _id column when none are given.
		 */
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols != null ? cols : new String[] { "_id" });
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				Object[] row = new Object[c.getColumnCount()];
				// Each requested column is filled by name: NUMBER gets the number, DISPLAY_NAME
				// gets "Bob", and every other column gets "1".
				for (int i = 0; i < row.length; i++)
					row[i] = cols[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "+6213800002237"
							: cols[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? "Bob" : "1";
				c.addRow(row);
			}
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			rows.add(v);
			// The returned id is the list size after the add, so the first insert gets id 1 and
			// the second id 2, and no two ids repeat.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		App.boot();
		// Cleared after boot so the assertions below see only this test's inserts.
		rows.clear();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		if (bob != null)
			bob.close();
		App.shutdown();
	}

	@Test
	public void syncWritesAppFriendsAsRawContactsWithTheProfileRow() throws Exception {
		// The peer's number is the provider contact's number without the leading plus sign.
		bob = Peer.register("6213800002237", "Bob");
		App.signUp("13800002236", "Syd");
		// Polls for up to 10 seconds until the app's friend list is loaded and non-empty, and only
		// then runs the sync.
		assertTrue(App.waitFor(() -> MeChatApp.mInstance.getZippiList() != null && !MeChatApp.mInstance.getZippiList().isEmpty(), 10000));
		// The account the service added after registration; the SyncManager binds the adapter
		// service and runs a sync for it.
		Account account = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE)[0];
		ContactsSyncAdapterService s = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
		s.onBind(new Intent("android.content.SyncAdapter"));
		// The adapter is read from the service's static sSyncAdapter field after onBind, and no
		// provider client is passed to it.
		AbstractThreadedSyncAdapter adapter = ReflectionHelpers.getStaticField(ContactsSyncAdapterService.class, "sSyncAdapter");
		adapter.onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
		// The first insert must be the raw contact for the account, with the plus-form number in
		// SYNC1; the profile data row may come at any position.
		assertEquals(account.name, rows.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
		assertEquals("+6213800002237", rows.get(0).getAsString(ContactsContract.RawContacts.SYNC1));
		assertTrue(rows.stream().anyMatch(r -> "vnd.android.cursor.item/vnd.com.maxitech.zippi.profile".equals(r.getAsString(ContactsContract.Data.MIMETYPE))));
	}
}
