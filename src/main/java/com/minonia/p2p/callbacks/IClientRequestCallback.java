package com.minonia.p2p.callbacks;

import com.minonia.p2p.common.P2PException;

/**
 * Base for client callbacks: every request ends with either onError or onComplete.
 */
interface IClientRequestCallback {
	/**
	 * Called on communication error or an error response from server
	 */
	void onError(P2PException e);

	/**
	 * Called when a server has completed the action
	 */
	void onComplete();
}
