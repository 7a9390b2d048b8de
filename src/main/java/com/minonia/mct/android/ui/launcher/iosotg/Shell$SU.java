package com.minonia.mct.android.ui.launcher.iosotg;

import java.util.List;

/**
 * Commands through the superuser shell ("su"), where the device has one.
 */
class Shell$SU {

    /** True when su runs and gives uid 0. */
    static boolean available() {
        List<String> out = Shell$Builder.run("su", new String[]{"id"}, null);
        if (out == null) {
            return false;
        }
        for (String line : out) {
            if (line.contains("uid=0")) {
                return true;
            }
        }
        return false;
    }

    /** Version of su (-V: internal number, -v: display version), or null. */
    static String version(boolean internal) {
        List<String> out = Shell$Builder.run("su", new String[0], internal ? "-V" : "-v");
        return out == null || out.isEmpty() ? null : out.get(0);
    }

    static List<String> run(String[] commands) {
        return Shell$Builder.run("su", commands, null);
    }
}
