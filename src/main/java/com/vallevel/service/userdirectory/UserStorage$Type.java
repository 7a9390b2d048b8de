package com.vallevel.service.userdirectory;

/**
 * Storage categories; ALL and MULTIMEDIA cover several of the other kinds.
 */
public enum UserStorage$Type {
		ALL, AUDIO, CALLLOG, CONTACT, EVENT, IMAGE, MMS, SMS, VIDEO, DOC, MULTIMEDIA, TRASH, CONTACT_NO_ACCOUNT;
	}
