package com.bridato.lcc.platform;

/**
 * One prepared HTTP exchange: run() performs it and reports to its HttpCallback.
 */
public interface HttpOperation {

	void run();

	void cancel();
}
