package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.VCard;

/**
 * Result of a vCards request.
 */
public interface IGetVCardsCallback extends IClientRequestCallback {
	/**
	 * vCards from the server
	 * @param vCards received vCards
	 */
	void onVCards(VCard[] vCards);
}
