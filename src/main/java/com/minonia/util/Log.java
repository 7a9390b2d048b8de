package com.minonia.util;

/**
 * Every call returns an int; zero means nothing was written.
 */
public interface Log {

    int debug(String tag, String message, Object... args);

    int error(String tag, String message, Throwable throwable, Object... args);

    int error(String tag, String message, Object... args);

    int info(String tag, String message, Object... args);

    int verbose(String tag, String message, Object... args);

    int warning(String tag, String message, Object... args);

    int warning(String tag, Throwable throwable);

    int warning(String tag, String message, Throwable throwable, Object... args);

    void setEnabled(boolean enabled);

    boolean isEnabled();

}
