package com.bridato.lcc.platform;

/**
 * Library logging; priorities are the android.util.Log numbers.
 */
public interface Log {

	int verbose(String tag, String message);

	int debug(String tag, String message);

	int error(String tag, String message);

	int errorWithThrowable(String tag, String message, Throwable throwable);

	boolean isLoggable(int priority);

	default int error(String tag, String message, Throwable throwable) {
		return errorWithThrowable(tag, message, throwable);
	}
}
