/*
 * Writes one warning-level log line that names an SQL call, its query type and the code that made
 * it.
 */
package com.vallevel.tools.systrace;

import android.util.Log;

import com.vallevel.app.CoreConfig;

public class SqlTools {

    public static void logCall(String querytype, String call, String caller) {
        Log.w(CoreConfig.logTag, "SqlTools - , " + querytype + "CALL=" + call + ", CALLER=" + caller);
    }
}
