package com.vallevel.sync.client.android.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * C8: the app's sync adapter service, as the system binds it: it creates the sync account named in
 * its manifest meta-data and serves the account authenticator and the contacts sync adapter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncAdapterServiceTest {

    @Test
    public void createsTheSyncAccountAndServesAuthenticatorAndAdapter() {
        SyncAdapterService service = Robolectric.buildService(SyncAdapterService.class).create().get();

        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType("com.bridato.syncdrive.android.ui.account");
        assertEquals(1, accounts.length);
        assertEquals("SyncDrive", accounts[0].name);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));

        IBinder authenticator = service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        assertNotNull(authenticator);
        IBinder adapter = service.onBind(new Intent("android.content.SyncAdapter"));
        assertNotNull(adapter);
    }
}
