/*
 * Declares a tagged, printf-style logger with an on/off switch. Implementations supply the core
 * level methods and the enabled flag. Every default method is an alias that forwards to one of
 * them, so callers using older or short names reach the same output and the same switch.
 */
package com.minonia.util;

public interface Log {

    int debug(String tag, String message, Object... args);

    /**
     * When a Throwable follows the message directly, Java picks this overload over the Object...
     * one, so it is logged as the throwable, not as a format argument.
     */
    int error(String tag, String message, Throwable throwable, Object... args);

    int error(String tag, String message, Object... args);

    int info(String tag, String message, Object... args);

    int verbose(String tag, String message, Object... args);

    int warning(String tag, String message, Object... args);

    /**
     * Logs the throwable with no message text.
     */
    int warning(String tag, Throwable throwable);

    int warning(String tag, String message, Throwable throwable, Object... args);

    // Short names, as most callers spell them.
    default int d(String tag, String message, Object... args) {
        // Short names keep the level of the method they forward to.
        return debug(tag, message, args);
    }

    default int e(String tag, String message, Throwable throwable, Object... args) {
        return error(tag, message, throwable, args);
    }

    default int e(String tag, String message, Object... args) {
        return error(tag, message, args);
    }

    default int i(String tag, String message, Object... args) {
        return info(tag, message, args);
    }

    default int v(String tag, String message, Object... args) {
        return verbose(tag, message, args);
    }

    default int w(String tag, String message, Throwable throwable, Object... args) {
        return warning(tag, message, throwable, args);
    }

    default int w(String tag, String message, Object... args) {
        return warning(tag, message, args);
    }

    // Other spellings that callers use: older names.
    default int log(String tag, String message, Object... args) {
        // log, write and debugWithArgs all write at debug level.
        return debug(tag, message, args);
    }

    default int write(String tag, String message, Object... args) {
        return debug(tag, message, args);
    }

    default int debugWithArgs(String tag, String message, Object... args) {
        return debug(tag, message, args);
    }

    default int trace(String tag, String message, Object... args) {
        // trace maps to verbose, not debug.
        return verbose(tag, message, args);
    }

    default int warn(String tag, String message, Throwable throwable, Object... args) {
        return warning(tag, message, throwable, args);
    }

    default int warn(String tag, String message, Object... args) {
        return warning(tag, message, args);
    }

    default int debugException(String tag, String message, Throwable throwable, Object... args) {
        // the message's own arguments first, then the throwable for the appended ": %s"
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        // Example: message "load %s", args ["a"] and throwable t give all = ["a", t] and format
        // "load %s: %s"; the throwable reaches debug only as a format argument.
        all[args.length] = throwable;
        return debug(tag, message + ": %s", all);
    }

    default int logException(String tag, String message, Throwable throwable, Object... args) {
        // Unlike debugException, this passes the throwable through as a throwable at error level.
        return error(tag, message, throwable, args);
    }

    default boolean isDebugEnabled() {
        // Both isDebugEnabled and isLogEnabled read the one flag behind isEnabled.
        return isEnabled();
    }

    default boolean isLogEnabled() {
        return isEnabled();
    }

    default void setDebugEnabled(boolean enabled) {
        // All four setters change the same flag, so enabling through any of them enables every
        // level.
        setEnabled(enabled);
    }

    default void setLoggingEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    default void setDebuggable(boolean enabled) {
        setEnabled(enabled);
    }

    default void setDebug(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * The android.util.Log priority written from: VERBOSE when enabled, above ASSERT (nothing) when not.
     */
    default int getLevel() {
        return isEnabled() ? android.util.Log.VERBOSE : android.util.Log.ASSERT + 1;
    }

    void setEnabled(boolean enabled);

    boolean isEnabled();

}
