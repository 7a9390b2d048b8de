/*
 * Acts as the Android account authenticator for the sync account. Adding an account returns an
 * intent that opens a login screen and carries the caller's response, so that screen can answer
 * the AccountManager request. Confirming credentials, editing properties, fetching tokens, labels,
 * feature checks and updating credentials all return null. Account removal is allowed or refused
 * by the flag given at construction, and stored sync infos are reset when it is allowed.
 */
package com.vallevel.sync.client.android.syncadapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.sync.SyncCoreServices;

public class ABAccountAuthenticator extends AbstractAccountAuthenticator {
	private static final String TAG = "ABAccountAuthenticator - ";

	/**
	 * The removal flag is fixed here and decides every later getAccountRemovalAllowed answer.
	 */
	public ABAccountAuthenticator(Context mContext, boolean allowSyncAdapterRemoval) {
		super(mContext);

		this.mContext = mContext;
		mAllowSyncAdapterRemoval = allowSyncAdapterRemoval;
	}

	// Action key for login
	public static String ACTION_LOGIN = "action.LOGIN";

	private Context mContext;
	private boolean mAllowSyncAdapterRemoval;

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {
		Bundle result = new Bundle();

		// Create an Intent to launch the login activity. Attach the
		// AccountAuthenticatorResponse parameter supplied in the addAccount()
		// call to the intent to receive a reply.
		String actionLogin = DeviceServiceApi.getAction(mContext, ACTION_LOGIN);
		// The action is whatever DeviceServiceApi.getAction returns for the ACTION_LOGIN key in
		// this context.
		Intent intent = new Intent(actionLogin);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The intent is started outside any activity, and Android needs FLAG_ACTIVITY_NEW_TASK for
		// that.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The login activity uses this response object to send the account result back to the
		// AccountManager caller.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);

		// bundle the intent in the result intent
		result.putParcelable(AccountManager.KEY_INTENT, intent);

		// A result holding KEY_INTENT, not an account, tells AccountManager that the user must act
		// first.
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {
		if (CoreConfig.DEBUG) {
			Log.v(CoreConfig.logTag, TAG + "confirmCredentials");
		}
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		if (CoreConfig.DEBUG) {
			Log.v(CoreConfig.logTag, TAG + "editProperties");
		}
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		if (CoreConfig.DEBUG) {
			Log.v(CoreConfig.logTag, TAG + "getAuthToken");
		}
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		if (CoreConfig.DEBUG) {
			Log.v(CoreConfig.logTag, TAG + "getAuthTokenLabel");
		}
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		if (CoreConfig.DEBUG) {
			Log.v(CoreConfig.logTag, TAG + "updateCredentials");
		}
		return null;
	}

	/** @inheritDoc */
	@Override
	public Bundle getAccountRemovalAllowed(
			final AccountAuthenticatorResponse pResponse, final Account pAccount)
			throws NetworkErrorException {
		final Bundle result = new Bundle();

		// AccountManager reads KEY_BOOLEAN_RESULT. When it is false, the account is kept.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
				mAllowSyncAdapterRemoval);

		// The reset runs only when removal is allowed, and it runs before the result is returned.
		if (mAllowSyncAdapterRemoval) {
			SyncCoreServices.resetSyncInfos(mContext);
		}

		return result;
	}

}
