package com.vallevel.sync.client.engine.parser;

public class TItem {

	public TSourceTarget sourceTarget;

	public TSourceTarget targetTarget;

	public TSourceTarget sourceParentTarget;

	public TSourceTarget targetParentTarget;

	// specifies the meta data type, format, and version of the data
	public TMetaInf metaInf;

	// specifies the list of alternate meta data type, format, and version of
	// the data
	public TMetaInf altMetaInf;

	// data element
	public byte[] data;

	/**
	 * Used alongside data for this item's content; it may be null.
	 */
	public IEncoderWriter encoder;;

	public TDevInf devInf;
	
	public TProperty[] properties;

	/**
	 * When true on the first item, TCmd.toMetaInf also copies the size values.
	 */
	public boolean hasMoreData;

}
