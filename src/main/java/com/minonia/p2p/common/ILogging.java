/*
 * Logging calls for plain messages, debug and warning text, and exceptions with or without a
 * message.
 */
package com.minonia.p2p.common;

public interface ILogging {

	void logException(Exception e);
	void logMessage(String message);
	void logMessageWithException(String string, Exception e);
	void logDebug(String string);
	public void logWarning(String message);
	
}
