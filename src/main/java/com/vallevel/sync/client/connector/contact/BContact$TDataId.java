package com.vallevel.sync.client.connector.contact;

/**
 * Holds one data row's id, type and preferred flag for the owning contact.
 */
class BContact$TDataId
{
	final BContact owner;
	public long dataId;
	public int dataType;
	public boolean preferred;

	public BContact$TDataId(final BContact owner,
		final long dataId, final int dataType,
		final boolean preferred)
	{
		this.owner = owner;
		this.dataId = dataId;
		this.dataType = dataType;
		this.preferred = preferred;
	}
}
