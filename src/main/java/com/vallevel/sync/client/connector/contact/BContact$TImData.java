package com.vallevel.sync.client.connector.contact;

/**
 * One instant-messaging entry of a contact: service, address and type.
 */
class BContact$TImData
{
	final BContact contact;
	String service;
	String address;
	int type;

	BContact$TImData(final BContact owner, final String aService)
	{
		this.contact = owner;
		this.service = aService;
	}
}
