/*
 * Listener for inventory changes and item size overflows per vertical.
 */
package com.minonia.mct.android.ui.launcher;

public interface ClientInventoryCallback {
    void onInventoryUpdated();
    void onItemsSizeExceeded(String vertical);
}
