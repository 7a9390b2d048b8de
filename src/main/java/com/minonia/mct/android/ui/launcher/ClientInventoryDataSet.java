/*
 * Keeps a process-wide map from vertical name to MctSelection and tells registered
 * ClientInventoryCallback listeners when it changes. The map is created by the lazily built
 * singleton, so getInstance must run before getInventory returns anything but null.
 * updateInventory and putSelection write to the map and notify each listener once.
 * reportItemsSizeExceeded passes a size overflow for one vertical to the listeners and leaves the
 * map unchanged.
 */
package com.minonia.mct.android.ui.launcher;

import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClientInventoryDataSet {

    private static String TAG = "ClientInventoryDataSet";

    private static ClientInventoryDataSet instance = null;
    private Log log;
    private static HashMap<String, MctSelection> inventory = null;
    private static ArrayList<ClientInventoryCallback> callbacks = new ArrayList<ClientInventoryCallback>();
    private ClientInventoryDataSet() {
        log = new LogImpl();
        // The static map is replaced here, so it exists only after the singleton has been built.
        inventory = new HashMap<String, MctSelection>();
    }

    public static ClientInventoryDataSet getInstance() {
        if(instance == null) {
            instance = new ClientInventoryDataSet();
        }
        return instance;
    }

    public static HashMap<String, MctSelection> getInventory() {
        return inventory;
    }

    public final void updateInventory(final HashMap<String, MctSelection> item) {
        log.info(TAG,"updateInventoryDataSet(HashMap)");
        try {
            // Entries are merged: existing keys are overwritten and others kept; listeners are
            // notified once, after all entries are copied.
            for (Map.Entry<String, MctSelection> s : item.entrySet()) {
                inventory.put(s.getKey(), s.getValue());
            }
            notifyInventoryUpdated();
        } catch (Exception ex) {
            log.info(TAG,"updateInventoryDataSet: " + ex.toString());
        }
    }

    public final void putSelection(final String vertical, final MctSelection item) {
        log.info(TAG,"updateInventoryDataSet(String, MctSelection)");
        try {
            inventory.put(vertical, item);
            notifyInventoryUpdated();
        } catch (Exception ex) {
            log.info(TAG,"updateInventoryDataSet: " + ex.toString());
        }
    }

    public final void reportItemsSizeExceeded(final String vertical) {
        log.info(TAG,"reportItemsSizeExceeded()");
        try {
            for (ClientInventoryCallback s : callbacks) {
                s.onItemsSizeExceeded(vertical);
            }
        } catch (Exception ex) {
            log.info(TAG,"reportItemsSizeExceeded: " + ex.toString());
        }
    }

    private static void notifyInventoryUpdated() {
        for (ClientInventoryCallback s : callbacks) {
            s.onInventoryUpdated();
        }
    }


    public static synchronized void addCallback(ClientInventoryCallback callback) {
        // Duplicates, judged by equals, are ignored, so a listener is called once per event
        // however often it registers.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static synchronized void removeCallback(ClientInventoryCallback callback) {
        callbacks.remove(callback);
    }
}
