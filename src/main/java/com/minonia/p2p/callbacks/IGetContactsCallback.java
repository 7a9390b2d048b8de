package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.Contact;

/**
 * Contacts arrive already parsed into an array.
 */
public interface IGetContactsCallback extends IClientRequestCallback {
	/**
	 * Contacts from the server
	 * @param contacts received contacts
	 */
	void onContacts(Contact[] contacts);
}
