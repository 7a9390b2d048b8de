package com.minonia.mct.android.ui.launcher.iosotg;

/**
 * Shell debug logging switch: a log type mask and whether it is on.
 */
class Debug {

    static int logTypes = 0;
    static boolean enabled = false;

    static void setLogTypeEnabled(int types, boolean enable) {
        logTypes = types;
        enabled = enable;
    }
}
