package com.vallevel.sync.client.engine.parser;

/**
 * A data store of the device information.
 */
public class TDataStore {

	public String SourceRef;

	public String DisplayName;

	public int MaxGuidSize;

	public TEncodingInf EncodingPref;

	public TEncodingInf[] Encoding;

	public TEncodingInf DecodingPref;

	public TEncodingInf[] Decoding;

	public TEncodingInf[] FilterRx;

	public TSyncCapabilities[] SyncCapabilities;

	public TFilterCapabilities[] FilterCapabilities;

	public int[] SyncModes;

	public boolean SupportHierarchicalSync;

	public TDSMem Memory;
}
