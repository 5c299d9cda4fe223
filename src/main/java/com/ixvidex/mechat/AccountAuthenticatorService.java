/*
 * Supplies the system authenticator for ACCOUNT_TYPE, plus static helpers that create the account
 * and turn on contact sync for it. onBind returns the binder of one Authenticator, created lazily.
 * When the system asks to add an account, Authenticator.addAccount answers with an intent that
 * opens MainActivity with the LOGIN action and the request's response object. The static
 * addAccount can later settle that same response with a result or an error.
 */
package com.ixvidex.mechat;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.ContactsContract;

/**
 * The account that the contacts sync adapter runs under (type as in xml/authenticator.xml).
 * Adding one from the system settings opens MainActivity with the LOGIN action.
 */
public class AccountAuthenticatorService extends Service {

	public static final String ACCOUNT_TYPE = "com.maxitech.zippi";

	public static final String ACTION_LOGIN = "com.maxitech.zippi.LOGIN";

	private static Authenticator authenticator = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Only the authenticator action gets the binder; a bind with any other action receives
		// null.
		if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
			return getAuthenticator().getIBinder();
		}
		return null;
	}

	private Authenticator getAuthenticator() {
		// The instance is static, so later binds reuse it, and it keeps the context of the service
		// that first created it.
		if (authenticator == null) {
			authenticator = new Authenticator(this);
		}
		return authenticator;
	}

	/**
	 * Adds the account and answers the settings screen that asked for it (response may be null).
	 */
	public static void addAccount(Context context, String sName, String sPassword, Parcelable response) {
		Account account = new Account(sName, ACCOUNT_TYPE);
		AccountManager accountManager = AccountManager.get(context);
		// Returns false when the account could not be added, for example because it already
		// exists; the waiting screen then gets ERROR_CODE_BAD_REQUEST.
		boolean bAdded = accountManager.addAccountExplicitly(account, sPassword, null);
		// A null response fails the instanceof test, so in that case only the account is added.
		if (response instanceof AccountAuthenticatorResponse) {
			AccountAuthenticatorResponse authResponse = (AccountAuthenticatorResponse) response;
			if (bAdded) {
				Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, sName);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
				authResponse.onResult(result);
			} else {
				authResponse.onError(AccountManager.ERROR_CODE_BAD_REQUEST, "account not added");
			}
		}
	}

	/**
	 * Adds the account when none of this type exists yet and turns on contact sync for it.
	 */
	public static void addAndSyncAccount(Context context, String sName, String sPassword, Parcelable response) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		Account account;
		// An existing account of this type is reused whatever its name. If account A exists and
		// the call passes B, sync is turned on for A and nothing is added.
		if (accounts.length > 0) {
			account = accounts[0];
		} else {
			addAccount(context, sName, sPassword, response);
			// This Account equals the one just added, since it has the same name and type. It is
			// built even when adding failed.
			account = new Account(sName, ACCOUNT_TYPE);
		}
		// Marks the account syncable for contacts, then lets sync run automatically.
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
	}

	private static class Authenticator extends AbstractAccountAuthenticator {

		private final Context context;

		public Authenticator(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) throws NetworkErrorException {
			Intent intent = new Intent(context, MainActivity.class);
			intent.setAction(ACTION_LOGIN);
			// The response goes along in the intent so the login screen can hand it to addAccount
			// and finish the system's request.
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
				throws NetworkErrorException {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) throws NetworkErrorException {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
				throws NetworkErrorException {
			Bundle result = new Bundle();
			// Every feature check is answered false, whatever features are asked for.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
