package com.vallevel.api.userdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minonia.syncdrive.android.nab.vox.R;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.service.CoreServiceRunner;
import com.vallevel.userdir.server.UserDirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Account lifecycle through the UserDirectory API, the core service and its request queue,
 * against the user-directory stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserDirectoryLoginTest {

    private UserDirectoryServer server;
    private CoreServiceRunner runner;
    private UserDirectory directory;
    private final List<Object[]> states = new CopyOnWriteArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new UserDirectoryServer();
        server.start();
        runner = new CoreServiceRunner();
        ApiLauncherFactory.createInstance(runner.app, R.xml.service_factory, R.xml.contact_account_config);
        assertTrue(runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    directory = (UserDirectory) ApiLauncherFactory.getInstance(ApiInstanceKey.USER_DIRECTORY);
                } catch (Exception e) {
                    directory = null;
                }
                return directory != null;
            }
        }, 5000));
        directory.registerObserver(new UserDirectoryObserver() {
            public void onUserState(UserState state, Map<UserStateKey, Object> infos) {
                states.add(new Object[] { state, infos == null ? null : infos.get(UserStateKey.ERROR_CODE) });
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object waitFor(final UserState state) throws Exception {
        final Object[][] found = new Object[1][];
        runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (Object[] s : states) {
                    if (s[0] == state) {
                        found[0] = s;
                        return true;
                    }
                }
                return false;
            }
        }, 20000);
        return found[0] == null ? null : found[0][1];
    }

    private void authenticate(String login, String password) throws Exception {
        Map<AccountParameterKey, Object> auth = new HashMap<AccountParameterKey, Object>();
        auth.put(AccountParameterKey.LOGIN, login);
        auth.put(AccountParameterKey.PASSWORD, password);
        auth.put(AccountParameterKey.URL, server.getUrl());
        directory.setAuthentication(auth);
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.SET_AUTHENTICATION));
    }

    @Test
    public void loginRegistersThisDeviceThenStoragePushTokenLogout() throws Exception {
        UserDirectoryServer.Account alice = server.addAccount("alice", "secret");
        alice.contactCount = 42;
        alice.usedSpace = 4200;
        authenticate("alice", "secret");
        directory.login();
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.LOGIN));
        assertEquals(AuthenticationState.SUCCESS, directory.getAuthenticationState());
        // The first login declared this device on the server.
        assertEquals(1, alice.deviceAgents.size());
        assertEquals("IMEI.V:356938035643809", alice.deviceAgents.get(0).get("deviceId"));
        // The push token goes to the device agent that this login created.
        directory.setPushToken("push-token-1");
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.SET_PUSH_TOKEN));
        assertEquals("push-token-1", alice.deviceAgents.get(0).get("addressToken"));

        directory.retrieveStorage(true);
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.RETRIEVE_STORAGE));
        Storage storage = directory.retrieveStorage(false);
        assertEquals(4200L, storage._usedSpace);
        // The server counts no contact outside an account, so the row of those counts none.
        long noAccount = -1;
        for (Storage.Data data : storage._datas) {
            if (data._type == Storage.Type.CONTACT_NO_ACCOUNT) {
                noAccount = data._number;
            }
        }
        assertEquals(0L, noAccount);

        // The next login (validated credentials) reads the device list back from the server.
        states.clear();
        directory.login();
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.LOGIN));
        assertEquals(1, alice.deviceAgents.size());
        assertEquals(1, directory.getDevices().size());

        directory.logout();
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.LOGOUT));
    }

    @Test
    public void remoteAccountsAreReadFromTheAccountAddressOfTheLogin() throws Exception {
        server.addAccount("alice", "secret");
        authenticate("alice", "secret");
        directory.login();
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.LOGIN));

        directory.retrieveRemoteAccounts();
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.RETRIEVE_REMOTE_ACCOUNTS));
        assertTrue(String.valueOf(server.requests), server.requests.contains("GET /ud/users/alice/accounts?detail=true"));
    }

    @Test
    public void loginWithWrongPasswordIsRefused() throws Exception {
        server.addAccount("alice", "secret");
        authenticate("alice", "guess");
        directory.login();
        assertEquals(UserDirectoryRetCode.ERROR_AUTHENTICATION, waitFor(UserState.LOGIN));
        assertEquals(0, server.getAccount("alice").deviceAgents.size());
    }

    @Test
    public void lostConnectionIsRetried() throws Exception {
        server.addAccount("alice", "secret");
        authenticate("alice", "secret");
        server.dropNext(1);
        directory.login();
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.LOGIN));
        assertEquals(String.valueOf(server.requests), "GET /ud", server.requests.get(0));
        assertEquals(String.valueOf(server.requests), "GET /ud", server.requests.get(1));
    }

    @Test
    public void unavailableServerEndsTheLogin() throws Exception {
        server.addAccount("alice", "secret");
        authenticate("alice", "secret");
        server.failNext(5);
        directory.login();
        assertEquals(UserDirectoryRetCode.ERROR_SERVER_UNAVAILABLE, waitFor(UserState.LOGIN));
        assertEquals(AuthenticationState.FAILED, directory.getAuthenticationState());
    }

    @Test
    public void contactActivityIsCountedPerPeriod() throws Exception {
        UserDirectoryServer.Account alice = server.addAccount("alice", "secret");
        long now = System.currentTimeMillis();
        alice.contactChanges.add(now - 3600000L);            // today
        alice.contactChanges.add(now - 3 * 86400000L);       // this week
        alice.contactChanges.add(now - 20 * 86400000L);      // this month
        authenticate("alice", "secret");
        directory.login();
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.LOGIN));

        com.vallevel.api.remoteaccess.RemoteAccess remote =
                (com.vallevel.api.remoteaccess.RemoteAccess) ApiLauncherFactory.getInstance(ApiInstanceKey.REMOTE_ACCESS);
        final List<Map<com.vallevel.api.remoteaccess.RemoteAccessStateKey, Object>> results =
                new CopyOnWriteArrayList<Map<com.vallevel.api.remoteaccess.RemoteAccessStateKey, Object>>();
        remote.registerObserver(new com.vallevel.api.remoteaccess.RemoteAccessObserver() {
            public void onStateChanged(com.vallevel.api.remoteaccess.RemoteAccessState state,
                    Map<com.vallevel.api.remoteaccess.RemoteAccessStateKey, Object> data) {
                results.add(data);
            }
        });
        remote.refresh();
        assertTrue(runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        }, 20000));
        assertEquals(com.vallevel.api.remoteaccess.RemoteAccessRetCode.NO_ERROR,
                results.get(0).get(com.vallevel.api.remoteaccess.RemoteAccessStateKey.ERROR_CODE));
        List<?> periods = (List<?>) results.get(0).get(com.vallevel.api.remoteaccess.RemoteAccessStateKey.RESPONSE_VALUE);
        assertEquals(3, periods.size());
        assertEquals(1, ((com.vallevel.api.remoteaccess.IContactActivity) periods.get(0)).getActivityType());
        assertEquals(2, ((com.vallevel.api.remoteaccess.IContactActivity) periods.get(1)).getActivityType());
        assertEquals(3, ((com.vallevel.api.remoteaccess.IContactActivity) periods.get(2)).getActivityType());
    }

    @Test
    public void theUserDirectoryOfAVersion6InstallIsUpgraded() throws Exception {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);
        db.execSQL("create table users (_id INTEGER PRIMARY KEY, email STRING)");
        new com.vallevel.service.userdirectory.UserDirectoryProvider().onUpgrade(db, 6, 10);
        android.database.Cursor c = db.rawQuery("select authenticationstate, middlename from users", null);
        assertEquals(0, c.getCount());
        c.close();
        db.close();
    }

    @Test
    public void accountCreatedWithItsSmsCodeIsKeptAndCanAskForItsPassword() throws Exception {
        Map<AccountParameterKey, Object> account = new HashMap<AccountParameterKey, Object>();
        account.put(AccountParameterKey.LOGIN, "carol");
        account.put(AccountParameterKey.PASSWORD, "pw1");
        account.put(AccountParameterKey.EMAIL, "carol@example.org");
        account.put(AccountParameterKey.FIRSTNAME, "Carol");
        account.put(AccountParameterKey.LASTNAME, "King");
        account.put(AccountParameterKey.MSISDN, "+33611111111");
        account.put(AccountParameterKey.URL, server.getUrl());
        directory.createAccount(account);
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.CREATE_ACCOUNT));
        assertEquals(1, server.smsCodes.size());

        // The user types the code that the server sent by SMS.
        states.clear();
        directory.finalizeAccount(server.smsCodes.get(0));
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.FINALIZE_ACCOUNT));
        assertEquals("carol@example.org", server.getAccount("carol").email);
        assertEquals("pw1", server.getAccount("carol").password);
        assertEquals("+33611111111", server.getAccount("carol").msisdn);

        states.clear();
        directory.forgotPassword("carol@example.org");
        assertEquals(UserDirectoryRetCode.NO_ERROR, waitFor(UserState.FORGOT_PASSWORD));
        assertTrue(server.getAccount("carol").passwordResetRequested);
    }
}
