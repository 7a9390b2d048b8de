package ly.count.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Countly analytics client (ly.count.android.api.Countly) with the members this
 * project's callers use; no served version has them. Nothing is sent anywhere: recorded events
 * are kept in memory.
 */
public class Countly {

    private static final Countly instance = new Countly();

    private String serverUrl;
    private String appKey;
    private boolean started;
    private boolean updateSessionRequestsDisabled;
    private final List<String> events = new ArrayList<String>();

    public static Countly sharedInstance() {
        return instance;
    }

    public synchronized void init(Context context, String serverUrl, String appKey, String deviceId, Object idMode) {
        if (serverUrl == null || appKey == null) {
            throw new IllegalArgumentException("server URL and app key are required");
        }
        this.serverUrl = serverUrl;
        this.appKey = appKey;
    }

    /** Starts the session (an obfuscated name in the callers). */
    public synchronized void b() {
        if (serverUrl == null) {
            throw new IllegalStateException("init must be called first");
        }
        started = true;
    }

    /** Turns the periodic session update requests off (an obfuscated name in the callers). */
    public synchronized void a(boolean disableUpdateSessionRequests) {
        updateSessionRequestsDisabled = disableUpdateSessionRequests;
    }

    public synchronized void setDisableUpdateSessionRequests(boolean disable) {
        a(disable);
    }

    public synchronized void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
        if (serverUrl == null) {
            throw new IllegalStateException("init must be called first");
        }
        events.add(key + (segmentation == null ? new HashMap<String, String>() : segmentation));
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized List<String> getRecordedEvents() {
        return Collections.unmodifiableList(new ArrayList<String>(events));
    }
}
