package com.minonia.syncdrive.android.nab.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.NabManager;
import com.minonia.syncdrive.android.nab.NabProxy;
import com.minonia.syncdrive.android.nab.WsgServiceAsyncTask;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.NabServiceApi;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;
import android.provider.ContactsContract;

import com.vallevel.service.CoreServiceRunner;
import com.vallevel.sync.server.SyncServer;
import com.vallevel.transfer.FakeContactsProvider;
import com.vallevel.userdir.server.UserDirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/**
 * The NAB facade as the app calls it: connect starts the SDK and its core service, login
 * with an authentication token goes to the user directory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NabServiceImplTest {

    /** Android's log under the facade's Log interface. */
    static final Log LOG = new Log() {
        public int debug(String tag, String message, Object... args) { return android.util.Log.d(tag, message); }
        public int error(String tag, String message, Throwable t, Object... args) { return android.util.Log.e(tag, message, t); }
        public int error(String tag, String message, Object... args) { return android.util.Log.e(tag, message); }
        public int info(String tag, String message, Object... args) { return android.util.Log.i(tag, message); }
        public int verbose(String tag, String message, Object... args) { return android.util.Log.v(tag, message); }
        public int warning(String tag, String message, Object... args) { return android.util.Log.w(tag, message); }
        public int warning(String tag, Throwable t) { return android.util.Log.w(tag, t); }
        public int warning(String tag, String message, Throwable t, Object... args) { return android.util.Log.w(tag, message, t); }
        public void setEnabled(boolean enabled) { }
        public boolean isEnabled() { return true; }
    };

    private UserDirectoryServer server;
    private CoreServiceRunner runner;
    private NabServiceImpl nab;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        server = new UserDirectoryServer();
        server.start();
        runner = new CoreServiceRunner();
        nab = new NabServiceImpl(runner.app, LOG);
        final List<OperationResult> connected = new CopyOnWriteArrayList<OperationResult>();
        nab.connect(collect(connected));
        assertEquals(0, waitFor(connected).getResultCode());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static IOperationObserver collect(final List<OperationResult> results) {
        return new IOperationObserver() {
            public void onEnd(OperationResult result) {
                results.add(result);
            }
        };
    }

    private OperationResult waitFor(final List<OperationResult> results) throws Exception {
        assertTrue(runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        }, 20000));
        return results.get(0);
    }

    private OperationResult login(String token) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("nab_auth_token", token);
        params.put("nab_url", server.getUrl());
        List<OperationResult> results = new CopyOnWriteArrayList<OperationResult>();
        nab.login(params, collect(results));
        return waitFor(results);
    }

    @Test
    public void loginWithTokenOfKnownAccount() throws Exception {
        server.addAccount("bob", "pw").token = "tok-bob";
        assertEquals(0, login("tok-bob").getResultCode());
        assertEquals(1, server.getAccount("bob").deviceAgents.size());
    }

    @Test
    public void loginWithUnknownTokenFails() throws Exception {
        server.addAccount("bob", "pw").token = "tok-bob";
        assertEquals(3, login("tok-other").getResultCode());
        // The user types the right token next.
        assertEquals(0, login("tok-bob").getResultCode());
        // Signed in, an unknown token is refused all the same.
        assertEquals(3, login("tok-other").getResultCode());
    }

    @Test
    public void syncNowAfterLoginSendsTheContactsToTheDeploymentsSyncServer() throws Exception {
        FakeContactsProvider.addContact(runner.app.getContentResolver(), "Ada", "Lovelace", "+441234567");
        SyncServer sync = new SyncServer("bob", "pw");
        try {
            server.syncMlService = sync.getUrl();
            server.addAccount("bob", "pw").token = "tok-bob";
            assertEquals(0, login("tok-bob").getResultCode());

            // The sync server does not know the token yet: it refuses the sync, a failed sign-in (7).
            assertEquals(7, syncNow().getResultCode());
            assertTrue(sync.store.isEmpty());
            sync.token = "tok-bob";
            // The engine reports the first sync's end before its thread is done with it; ask once it is.
            assertTrue(runner.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !(Boolean) ReflectionHelpers.callInstanceMethod(runner.component("SyncManager"), "isSyncOngoing");
                }
            }, 20000));
            assertEquals(0, syncNow().getResultCode());
            assertEquals(String.valueOf(sync.received), 1, sync.store.get("./Address").size());
        } finally {
            sync.stop();
        }
    }

    /** Asked without the pending count, the sync informations come back with the storage alone. */
    @Test
    public void syncInformationsWithoutThePendingCountAreReported() throws Exception {
        server.addAccount("bob", "pw").token = "tok-bob";
        assertEquals(0, login("tok-bob").getResultCode());
        List<OperationResult> results = new CopyOnWriteArrayList<OperationResult>();
        nab.getSynchronization().retrieveSyncInformations(collect(results), false);
        assertEquals(0, waitFor(results).getResultCode());
    }

    /** Once connected, asking whether the core service runs is answered at once. */
    @Test
    public void tryToConnectAnswersAtOnceWhenTheServiceRuns() throws Exception {
        long start = System.currentTimeMillis();
        assertTrue(nab.getSynchronization().tryToConnect());
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    /** A service whose connect and login succeed at once, or connectMs later on a thread of their own. */
    private NabServiceApi answering(final long connectMs) {
        return (NabServiceApi) Proxy.newProxyInstance(NabServiceApi.class.getClassLoader(), new Class<?>[] {NabServiceApi.class},
                (service, method, args) -> {
                    if (method.getName().equals("getSynchronization")) {
                        return nab.getSynchronization();
                    }
                    if (method.getName().equals("connect") || method.getName().equals("login")) {
                        final IOperationObserver observer = (IOperationObserver) args[args.length - 1];
                        Thread end = new Thread(() -> {
                            LockSupport.parkNanos(connectMs * 1000000L);
                            observer.onEnd(new OperationResult(0));
                        });
                        if (connectMs > 0) end.start(); else end.run();
                    }
                    return null;
                });
    }

    /** Connects and a login that end at once are seen at once, not after the 10 and 30 second waits. */
    @Test
    public void managerSeesALoginThatEndsAtOnce() throws Exception {
        NabManager manager = new NabManager(runner.app, LOG, () -> answering(0), null, null, null);
        long start = System.currentTimeMillis();
        ReflectionHelpers.callInstanceMethod(manager, "doAuth", ClassParameter.from(Map.class, new HashMap<String, Object>()),
                ClassParameter.from(boolean.class, false));
        assertTrue(manager.isAuthenticated());
        // So is the connect of a task that then runs on the signed-in service.
        WsgServiceAsyncTask task = new WsgServiceAsyncTask(LOG, NabActions.GET_APP_TOKENS, null, null, manager);
        assertNull(ReflectionHelpers.callInstanceMethod(task, "tryAuthenticate", ClassParameter.from(boolean.class, true)));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    /** Asked for the service before it is connected, the proxy gives it once the connect ends shortly after. */
    @Test
    public void proxyGivesTheServiceOnceTheConnectEnds() throws Exception {
        NabServiceApi service = answering(300);
        assertSame(service, new NabProxy(runner.app, LOG, service).getService());
    }

    private OperationResult syncNow() throws Exception {
        List<OperationResult> results = new CopyOnWriteArrayList<OperationResult>();
        assertNull(nab.getSynchronization().initiateSyncNow(null, null, collect(results)));
        return waitFor(results);
    }
}
