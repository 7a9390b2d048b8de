/*
 * Writes log messages to Android's logcat. Each level method does nothing and returns 0 when
 * logging is disabled or the message is null. Otherwise it prefixes the current thread id, formats
 * the message with LogUtils.format and returns the android.util.Log result.
 */
package com.minonia.util;

@SuppressWarnings("UnusedDeclaration")
public class LogImpl implements Log {

    private static String threadPrefix() {
        // Thread id 12 gives "[12]\t ".
        return String.format("[%d]\t ", Thread.currentThread().getId());
    }

    /**
     * Starts false, so nothing is written until setEnabled(true) is called.
     */
    private boolean enabled;

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final int debug(String tag,
                           String message,
                           Object... args) {
        int value = 0;

        if (enabled && message != null) {
            // The returned value is whatever android.util.Log.d returns; 0 means nothing was
            // written here.
            value = android.util.Log.d(tag, threadPrefix() + LogUtils.format(message, args));
        }

        return value;
    }

    @Override
    public final int error(String tag,
                           String message,
                           Throwable throwable,
                           Object... args) {
        int value = 0;

        if (enabled && message != null) {
            value = android.util.Log.e(tag, threadPrefix() + LogUtils.format(message, args), throwable);
        }

        return value;
    }

    @Override
    public final int error(String tag, String message, Object... args) {
        // Passes a null throwable so the message is logged without a stack trace.
        return error(tag, message, null, args);
    }

    @Override
    public final int info(String tag,
                          String message,
                          Object... args) {
        int value = 0;

        if (enabled && message != null) {
            value = android.util.Log.i(tag, threadPrefix() + LogUtils.format(message, args));
        }

        return value;
    }

    @Override
    public final int verbose(String tag,
                             String message,
                             Object... args) {
        int value = 0;

        if (enabled && message != null) {
            value = android.util.Log.v(tag, threadPrefix() + LogUtils.format(message, args), null);
        }

        return value;
    }

    @Override
    public final int warning(String tag,
                             String message,
                             Object... args) {
        // Delegates with a null throwable, so the message null check happens in the full overload.
        return warning(tag, message, null, args);
    }

    @Override
    public final int warning(String tag, Throwable throwable) {
        int value = 0;

        if (enabled) {
            // No message is checked here; the thread prefix alone is the text and the throwable
            // carries the detail.
            value = android.util.Log.w(tag, threadPrefix(), throwable);
        }

        return value;
    }

    @Override
    public final int warning(String tag,
                             String message,
                             Throwable throwable,
                             Object... args) {
        int value = 0;

        if (enabled && message != null) {
            value = android.util.Log.w(tag, threadPrefix() + LogUtils.format(message, args), throwable);
        }

        return value;
    }

}
