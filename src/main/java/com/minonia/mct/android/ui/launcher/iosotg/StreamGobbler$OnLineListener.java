package com.minonia.mct.android.ui.launcher.iosotg;

/**
 * Receives each line read from a shell's stderr.
 */
interface StreamGobbler$OnLineListener {
    void onLine(String line);
}
