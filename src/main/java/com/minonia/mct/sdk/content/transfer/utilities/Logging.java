/*
 * Forwards tagged messages to one process-wide Log set through setLogger. Until a logger is set,
 * or after it is set to null, every call is silently dropped.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.util.Log;

public class Logging {
    /**
     * Public and static, so it can also be replaced directly. Every forwarding method reads it
     * afresh on each call.
     */
    public static Log logger;

    public static void setLogger(Log loggerA) {
        logger = loggerA;
    }

    public static void logInfo(String tag, String message) {
        if (logger != null) {
            logger.info(tag, message);
        }
    }

    public static void logDebug(String tag, String message) {
        if (logger != null) {
            logger.debug(tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (logger != null) {
            logger.warning(tag, message);
        }
    }

    public static void logError(String tag, Throwable throwable) {
        // Passes an empty message so that only the throwable carries the detail.
        logError(tag, "", throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        if (logger != null) {
            logger.error(tag, message, throwable);
        }
    }
}
