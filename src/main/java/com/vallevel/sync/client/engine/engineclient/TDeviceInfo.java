package com.vallevel.sync.client.engine.engineclient;

/**
 * Device description sent to the server in the device information.
 */
public class TDeviceInfo {

	public String manufacturer;

	public String model;

	public String oem;

	public String firmware;

	public String software;

	public String hardwareVersion;
}
