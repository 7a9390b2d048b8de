package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.FeedbackScore;

/**
 * Feedback score outcomes: onResult carries a score, and onNoResult reports that none was found.
 */
public interface IFeedbackScoreCallback extends IClientRequestCallback {
	/**
	 * Called when a requested feedback score is not found on the server
	 */
	void onNoResult();

	/***
	 * Result of the request
	 * @param feedbackScore feedback score returned by the server
	 */
	void onResult(FeedbackScore feedbackScore);
}
