/*
 * Serializable value object holding five device-description strings (manufacturer, model, OEM,
 * firmware, software). The constructor stores them unchecked, so any of them may be null, and
 * there are no setters to change them afterwards.
 */
package com.vallevel.api.sync.launcher;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	
	/**
	 * This is the same value as in SyncAccount. It only governs compatibility of serialized
	 * DeviceInfo instances.
	 */
	private static final long serialVersionUID = 818473106036560046L;
	private String _manufacturer = null;
	private String _model = null;
	private String _oem = null;
	private String _firmware = null;
	private String _software = null;
	
	public DeviceInfo(String manufacturer, String model, String oem, String firmware, String software) {
		_manufacturer = manufacturer;
		_model = model;
		_oem = oem;
		_firmware = firmware;
		_software = software;
	}

	public String getManufacturer() {
		return _manufacturer;
	}

	public String getModel() {
		return _model;
	}

	public String getOem() {
		return _oem;
	}

	public String getFirmware() {
		return _firmware;
	}

	public String getSoftware() {
		return _software;
	}

}
