package com.minonia.p2p.callbacks;

import java.io.InputStream;

/**
 * The type argument tells how to interpret the card data in the stream.
 */
public interface IGetContactsCardsCallback extends IClientRequestCallback {
	/***
	 * Contact Cards response
	 * @param type type of the contact cards in the stream
	 * @param stream stream of binary data
	 */
	void onContactCards(int type, InputStream stream);
}
