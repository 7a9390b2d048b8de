package com.minonia.mct.android.ui.launcher.iosotg;

/**
 * Holds the listener that the shell's stream readers hand each line to.
 */
class StreamGobbler {

    /**
     * Receives each line read from a shell's stderr.
     */
    interface OnLineListener {
        void onLine(String line);
    }
}
