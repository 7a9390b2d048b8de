package com.minonia.mct.android.ui.launcher.iosotg;

import java.util.List;

/**
 * Commands through the normal shell ("sh").
 */
class Shell$SH {

    /** True when sh runs. */
    static boolean available() {
        return Shell$Builder.run("sh", new String[]{"echo -BOC-"}, null) != null;
    }

    /** Runs the commands in one sh session; stdout lines, or null when sh could not run. */
    static List<String> run(String[] commands) {
        return Shell$Builder.run("sh", commands, null);
    }
}
