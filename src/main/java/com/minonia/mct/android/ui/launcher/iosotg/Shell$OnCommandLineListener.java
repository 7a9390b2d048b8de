package com.minonia.mct.android.ui.launcher.iosotg;

/**
 * Receives each stdout line of commands run in an interactive shell, then the exit code.
 */
interface Shell$OnCommandLineListener {
    void a(String line);

    void a(int exitCode);
}
