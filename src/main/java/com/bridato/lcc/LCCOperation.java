package com.bridato.lcc;

/**
 * One library call; run() performs it and reports to the operation's LCCCallback.
 */
public interface LCCOperation {

	void run();
}
