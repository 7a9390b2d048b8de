package com.minonia.mct.sdk.otg;

/**
 * Log level of the OTG code (shell and MTP helpers), taken from the SDK log.
 */
public final class Debug {

    private static volatile int level;

    private Debug() {
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static int getLevel() {
        return level;
    }
}
