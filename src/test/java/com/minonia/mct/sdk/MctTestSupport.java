package com.minonia.mct.sdk;

import android.content.Context;

import com.minonia.mct.android.ui.launcher.DvRemoteStorageManager;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.dv.AuthenticationInfo;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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
            public String getUserUid() {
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
}
