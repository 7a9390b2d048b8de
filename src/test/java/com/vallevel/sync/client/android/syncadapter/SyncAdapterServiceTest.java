package com.vallevel.sync.client.android.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.minonia.syncdrive.android.nab.vox.R;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.service.CoreServiceRunner;
import com.vallevel.sync.server.SyncServer;
import com.vallevel.transfer.FakeContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's sync adapter service, as the system binds it in a process where the app has not
 * run: it creates the sync account named in its manifest meta-data, starts the SDK, and a sync the
 * system asks of its contacts sync adapter runs in the core service against the SyncML stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncAdapterServiceTest {

    @Test
    public void createsTheSyncAccountAndASystemSyncRequestSyncsTheContacts() throws Exception {
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        final SyncServer server = new SyncServer("user", "secret");
        try {
            // An earlier run of the app set up the sync server and the user's credentials; then
            // its process ended (the core service stopped, the SDK let go of it).
            CoreServiceRunner earlier = new CoreServiceRunner();
            ApiLauncherFactory.createInstance(earlier.app, R.xml.service_factory, R.xml.contact_account_config);
            SyncLauncher launcher = startedSyncLauncher(earlier);
            Map<SyncConfigKey, Object> params = new HashMap<SyncConfigKey, Object>();
            params.put(SyncConfigKey.SERVER_URL, server.getUrl());
            launcher.setSyncParameters(params);
            launcher.setAuthentication("user", "secret");
            earlier.step();
            earlier.controller.destroy();
            earlier.step();

            // A new process, in which the app has not run: the system binds the sync adapter.
            final CoreServiceRunner runner = new CoreServiceRunner();
            FakeContactsProvider.addContact(runner.app.getContentResolver(), "Ada", "Lovelace", "+441234567");

            SyncAdapterService service = Robolectric.buildService(SyncAdapterService.class).create().get();
            Account[] accounts = AccountManager.get(runner.app).getAccountsByType("com.bridato.syncdrive.android.ui.account");
            assertEquals(1, accounts.length);
            assertEquals("SyncDrive", accounts[0].name);
            assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
            // The service started the SDK in this process; the system's request comes once it is up.
            startedSyncLauncher(runner);

            // The system's sync request, through the adapter's binder (the adapter answers the system only).
            org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")))
                    .startSync(null, ContactsContract.AUTHORITY, accounts[0], extras);
            assertTrue(runner.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    synchronized (server) {
                        return server.store.get("./Address") != null && server.store.get("./Address").size() == 1;
                    }
                }
            }, 20000));
        } finally {
            server.stop();
        }
    }

    /** The SDK's sync launcher, once the core service that the SDK started told it the sync parameters. */
    private static SyncLauncher startedSyncLauncher(CoreServiceRunner runner) throws Exception {
        final SyncLauncher[] launcher = new SyncLauncher[1];
        assertTrue(runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    launcher[0] = (SyncLauncher) ApiLauncherFactory.getInstance(ApiInstanceKey.SYNC);
                    return launcher[0].getSyncParameters() != null;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 10000));
        return launcher[0];
    }
}
