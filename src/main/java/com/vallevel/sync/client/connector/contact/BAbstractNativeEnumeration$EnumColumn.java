package com.vallevel.sync.client.connector.contact;

/**
 * Logical columns that subclasses map to real projection indexes.
 */
public enum BAbstractNativeEnumeration$EnumColumn
{
	ID,
	DELETED,
	SYNC1,
	SYNC2,
	VERSION,
	SYNC3
}
