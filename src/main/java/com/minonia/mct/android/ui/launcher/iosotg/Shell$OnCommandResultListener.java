package com.minonia.mct.android.ui.launcher.iosotg;

import java.util.List;

/**
 * Told when an interactive shell has opened (exit code 0) or failed to open.
 */
interface Shell$OnCommandResultListener {
    void onCommandResult(int exitCode, List<String> output);
}
