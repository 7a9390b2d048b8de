package com.minonia.syncdrive.android.nab.vox;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.content.SyncResult;

/**
 * Authenticator and contacts sync adapter of the default contacts account that the NAB creates when the device has no
 * writable contacts account. Disabled in the manifest; SdkAccess enables it when needed.
 */
public class NabDefAccountService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if ("android.content.SyncAdapter".equals(intent.getAction())) {
            // the account's contacts stay on the phone: a sync has nothing to do
            return new AbstractThreadedSyncAdapter(this, true) {
                @Override
                public void onPerformSync(Account account, Bundle extras, String authority,
                        ContentProviderClient provider, SyncResult syncResult) {
                }
            }.getSyncAdapterBinder();
        }
        return authenticator.getIBinder();
    }

    /**
     * A local account with no credentials: adding it needs no screen and it has no token.
     */
    static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            return result;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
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
                Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
