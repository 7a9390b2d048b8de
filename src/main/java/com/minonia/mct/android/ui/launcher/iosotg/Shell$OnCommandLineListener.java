package com.minonia.mct.android.ui.launcher.iosotg;

/**
 * Receives each stdout line of commands run in an interactive shell, then the exit code.
 */
interface Shell$OnCommandLineListener {
    void onLine(String line);

    void onCommandResult(int exitCode);
}
