package com.vallevel.sync.client.engine.parser;

/**
 * Content type capabilities (CTCap) of a data store.
 */
public class TSyncCapabilities {

	public String ContentType;

	public String Version;

	public boolean FieldLevel;

	public boolean SupportStreamHash;

	public boolean SupportSyncAccount;

	public TProperty[] Properties;
}
