/*
 * Keeps a map of activity periods in memory and in a private app file using Java serialization,
 * and starts remote calls for the account. The constructor loads the map once from the file. Each
 * public call builds its parameters and hands this object to a new WsgRemoteServiceAsyncTask. That
 * task later writes back into the package-visible activities and tokenRetryCount fields and calls
 * saveOperations. It also reuses log and nabManager, so every task started from one instance
 * shares this state.
 */
package com.minonia.syncdrive.android.nab;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.ENabActivityPeriod;
import com.minonia.syncdrive.android.nab.api.INabActivityPeriod;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Internal implementation class to access remote services
 * 
 */

@SuppressWarnings("unchecked")
public class NabRemoteAccess {

    /*
     * Logger tag
     */
    static final String TAG = NabRemoteAccess.class.getSimpleName();

    /*
     * Internal file name for storing data
     */
    private static final String ACTIVITIES_STORE_FILE = "ACTIVITIES_STORE_FILE";

    /*
     * Android application context
     */
    private final Context context;

    /**
     * Counts token-expired results in a row across all tasks from this instance.
     * WsgRemoteServiceAsyncTask raises it on each expiry and sets it back to zero on any other
     * result or when its retry limit is passed.
     */
    int tokenRetryCount = 0;

    /*
     * Tool to log
     */
    final Log log;

    /**
     * Stays null until it is read from the file or set by a successful REFRESH_ACTIVITY result, so
     * any code that reads it must handle null.
     */
    Map<ENabActivityPeriod, INabActivityPeriod> activities;

    /**
     * Each task uses this to authenticate again after a token expires.
     */
    final NabManager nabManager;

    /**
     * Reads the file right away, so creating this object does file I/O on the calling thread.
     */
    public NabRemoteAccess(Context context, Log log, NabManager nabManager) {
        this.context = context;
        this.log = log;
        this.nabManager = nabManager;
        loadActivities();
    }

    @SuppressWarnings("unchecked")
    private void loadActivities() {
        if (context != null) {
            File f = context.getFileStreamPath(ACTIVITIES_STORE_FILE);
            ObjectInputStream is = null;
            FileInputStream fileInputStream = null;
            try {
                // When the file does not exist, activities is left null rather than set to an
                // empty map.
                if (null != f && f.exists()) {
                    fileInputStream = context.openFileInput(ACTIVITIES_STORE_FILE);
                    is = new ObjectInputStream(fileInputStream);
                    // Only the erased Map type is checked by this cast, so wrong key or value
                    // types show up later where entries are used, not in the catch below.
                    activities = (Map<ENabActivityPeriod, INabActivityPeriod>) is.readObject();
                }
            } catch (IOException e) {
                // Each read failure is only logged, and activities keeps its previous value.
                log.debug(TAG, "NabRemoteAccess loadActivities ", e);
            } catch (ClassNotFoundException e) {
                log.debug(TAG, "loadActivities ClassNotFoundException ", e);
            } catch (ClassCastException e) {
                log.debug(TAG, "loadActivities ClassCastException", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        log.debug(TAG, "NabRemoteAccess loadActivities ", e);
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        log.debug(TAG, "NabRemoteAccess loadActivities ", e);
                    }
                }
            }
        } else {
            // With no context nothing is loaded, and activities stays null.
            log.error(TAG, "loadActivities mContext invalid");
        }
    }

    /**
     * Writes the whole map and replaces the file's contents. A null map is written as a null
     * object, and loadActivities reads it back as null.
     */
    void saveOperations() throws IOException {
        if (context != null) {
            File f = context.getFileStreamPath(ACTIVITIES_STORE_FILE);
            if (f != null) {
                if (!f.exists()) {
                    f.createNewFile();
                }
                ObjectOutputStream os = null;
                try {
                    os = new ObjectOutputStream(context.openFileOutput(ACTIVITIES_STORE_FILE, Context.MODE_PRIVATE));
                    os.reset();
                    os.writeObject(activities);
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
            } else {
                log.debug(TAG, "saveOperations - file is null");
            }
        } else {
            log.error(TAG, "saveOperations mContext invalid");
        }
    }

    /**
     * Clear activities cache.
     */
    public final void clearActivities() {
        // If nothing was ever loaded or stored, there is nothing to clear and the file is left as
        // it is.
        if (activities != null) {
            activities.clear();
            try {
                // Stores the now-empty map so the next load does not bring back the old entries. A
                // failed save is only logged.
                saveOperations();
            } catch (IOException e) {
                log.debug(TAG, "clear - saveOperations failed", e);
            }
        }
    }

    /**
     * Associates a push token to the account.
     */
    public final void setPushToken(final String pushToken, final NabResultHandler handler) throws NabException {
        log.debug(TAG, "setPushToken");
        Map<String, Object> params = new HashMap<String, Object>();
        // WsgRemoteServiceAsyncTask reads the token back under this same key for SET_PUSH_TOKEN,
        // so both sides must change together.
        params.put("token", pushToken);
        makeServiceCall(NabActions.SET_PUSH_TOKEN, params, handler);
    }

    protected final void refreshActivity() {
        log.debug(TAG, "refreshActivity protected: ");
        NabActions action = NabActions.REFRESH_ACTIVITY;
        log.debug(TAG, "makeServiceCall : " + action);
        // Passes no params and no handler, so the task has no caller to notify.
        new WsgRemoteServiceAsyncTask(this, action, null, null).dispatch();
    }

    public final void makeServiceCall(final NabActions action, final Map<String, Object> params,
            final NabResultHandler handler) {
        log.debug(TAG, "makeServiceCall : " + action);
        // Returns once the task is started, and the outcome reaches the handler later. The
        // token-expiry retry in WsgRemoteServiceAsyncTask also comes back through this method,
        // which creates a new task for it.
        new WsgRemoteServiceAsyncTask(this, action, params, handler).dispatch();
    }

}
