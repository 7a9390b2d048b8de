package com.vallevel.sync.client.connector;

/**
 * Pairs a database path with its connector name.
 */
class BConnectorFactory$TDbName
{
	String path;
	String name;

	public BConnectorFactory$TDbName(final String aPath, final String aName)
	{
		this.path = aPath;
		this.name = aName;
	}
}
