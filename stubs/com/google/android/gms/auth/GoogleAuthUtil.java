// Stand-in for Google Play services' GoogleAuthUtil (called by google-api-client-android): tokens from the platform AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * Asks AccountManager for the token with notifyAuthFailure false, so no notification is posted,
 * and wraps any consent intent in UserRecoverableAuthException.
 */
public class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		Bundle result;
		try {
			result = AccountManager.get(context).getAuthToken(new Account(accountName, GOOGLE_ACCOUNT_TYPE),
					scope, null, false, null, null).getResult();
		} catch (OperationCanceledException e) {
			throw new GoogleAuthException(e.toString());
		} catch (AuthenticatorException e) {
			throw new GoogleAuthException(e.toString());
		}
		Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
		if (intent != null) {
			throw new UserRecoverableAuthException("NeedPermission", intent);
		}
		return result.getString(AccountManager.KEY_AUTHTOKEN);
	}

	public static void invalidateToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
