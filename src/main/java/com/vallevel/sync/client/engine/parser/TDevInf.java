package com.vallevel.sync.client.engine.parser;

/**
 * SyncML device information (DevInf).
 */
public class TDevInf {

	public String verDtd = "1.2";

	public String manufacturer;

	public String model;

	public String oem;

	public String firmwareVersion;

	public String softwareVersion;

	public String hardwareVersion;

	public String devId;

	public String devType;

	public boolean utc;

	public boolean supportLargeObjs;

	public boolean supportNumberOfChanges;

	public TDataStore[] dataStores;

	public TDevInfExt[] extensions;
}
