package com.vallevel.sync.client.engine.engineclient;

/**
 * What a data connector supports, read by the sync engine.
 */
public class TConnectorCapabilities {

	public String ContentType;

	public String FolderContentType;

	public boolean IsHierarchical;

	public boolean UseMapping;

	public boolean UseHashCode;

	public boolean SendMapping;

	public boolean UseBatchMode;

	public boolean UseSoftDelete;

	public boolean OneItemPerPackage;

	public boolean ServerIdForAllCmds;

	public boolean ServerIdForDelete;

	public boolean SupportTruncatedItem;

	public boolean FieldLevel;

	public boolean SupportStreamHash;

	public boolean SupportSyncAccount;
}
