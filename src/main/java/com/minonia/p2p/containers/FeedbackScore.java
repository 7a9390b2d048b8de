/*
 * Starts with score 0 and crash flag false; putBoolean stores the flag as 0 or 1, which
 * isAppCrashed reads back through getInt.
 */
package com.minonia.p2p.containers;

public class FeedbackScore extends NpValues {

	int score;
	boolean appCrashed;

	public FeedbackScore() {
		score = 0;
		appCrashed = false;
		putInt("score", score);
		putBoolean("isAppCrashed", appCrashed);
	}

	public final boolean isAppCrashed() {
		return getInt("isAppCrashed") != 0;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
