package com.minonia.mct.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.minonia.mct.android.ui.launcher.DvRemoteStorageManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.sdk.transfer.dv.AuthenticationInfo;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the MCT tests: the SDK session initialized as the launcher does it, with the
 * cloud storage manager pointed at a given vault address.
 */
public final class MctTestSupport {

    private MctTestSupport() {
    }

    public static Log log() {
        LogImpl log = new LogImpl();
        log.setEnabled(true);
        return log;
    }

    /** The vault settings: endpoint (the userUid slot of DvConfiguration holds it) and token. */
    public static DvConfiguration dvConfiguration(final String endpoint, final File tempDir) {
        return new DvConfiguration() {
            @Override
            public String buildAuthorization(String accessToken) {
                return "Bearer " + accessToken;
            }

            @Override
            public String getEndpoint() {
                return endpoint;
            }

            @Override
            public String getRepositoryName() {
                return "MCT";
            }

            @Override
            public Map<String, String> getHeaders() {
                return new HashMap<String, String>();
            }

            @Override
            public File getTempDir() {
                return tempDir;
            }
        };
    }

    public static RemoteStorageManager cloud(Log log, String endpoint, File tempDir) {
        return new DvRemoteStorageManager(log, dvConfiguration(endpoint, tempDir), forceNew -> new AuthenticationInfo("token-1", "secret"));
    }

    /** Mct.initialize as the launcher calls it: cloud storage, no OTG, no Nearby. */
    public static Mct initializedMct(Context context, Log log) {
        return initializedMct(context, log, "http://127.0.0.1:9/");
    }

    public static Mct initializedMct(Context context, Log log, String vaultEndpoint) {
        Map<String, RemoteStorageManager> storage = new HashMap<String, RemoteStorageManager>();
        storage.put("cloud", cloud(log, vaultEndpoint, context.getCacheDir()));
        Mct mct = Mct.getInstance();
        mct.initialize(context, log, storage, null, "cloud", null, false, false, false, false, false,
                Collections.<String>emptyList());
        return mct;
    }

    /** A phone's transfer service, bound as the app binds it. */
    public static TransferServiceRemoteInterface transferService(Context context) {
        return TransferServiceRemoteInterface.Stub.asInterface(
                Robolectric.setupService(TransferService.class).onBind(new Intent(context, TransferService.class)));
    }

    /**
     * The sending phone as the launcher and gatherContent start it: Mct (a cloud and a p2p storage
     * manager; the app's setting of app shortcuts, R.bool.g, is its ninth argument) scans the call
     * log, and the transfer service serves it and shows a PIN, which lands in pin[0].
     */
    public static TransferServiceRemoteInterface sendingPhone(Context context, final String[] pin)
            throws Exception {
        boolean appShortcuts = context.getResources().getBoolean(com.bridato.syncdrive.android.launcher.R.bool.g);
        Mct mct = sendingPhonesEngine(context, appShortcuts);
        TransferServiceRemoteInterface source = transferService(context);
        source.reset();
        if (!source.startServer(0, false)) {
            throw new AssertionError("the sending phone's server did not start");
        }
        source.registerPeer("p2p", "", 0, false);
        MCTBroadcastManager.getInstance(context);
        MCTBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                pin[0] = intent.getStringExtra("PIN");
            }
        }, new IntentFilter("test.SHOW_PIN"));
        source.startPairing(4, "", "test.SHOW_PIN");
        shadowOf(Looper.getMainLooper()).idle();
        mct.getItemCollection("p2p", new ContentProgress() {
            @Override
            public boolean hasPermission() {
                return true;
            }
        });
        return source;
    }

    /** The sending phone's engine, set to scan the call log. */
    public static Mct sendingPhonesEngine(Context context, boolean appShortcuts) {
        Log log = log();
        Map<String, RemoteStorageManager> storage = new HashMap<String, RemoteStorageManager>();
        storage.put("cloud", cloud(log, "http://127.0.0.1:9/", context.getCacheDir()));
        storage.put("p2p", new PeerToPeerRemoteStorageManager(log));
        Mct mct = Mct.getInstance();
        mct.initialize(context, log, storage, null, "p2p", null, false, false, appShortcuts, false, false,
                Collections.<String>emptyList());
        mct.startTransfer("p2p", false, 0, Collections.singletonList("calllogs.sync"));
        return mct;
    }
}
