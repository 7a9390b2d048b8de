package com.minonia.storage.configuration;

import android.os.Build;

/**
 * Interface for the properties of the encapsulating hardware.
 */
public interface DeviceProperties {

	/**
	 * Picked once when the class loads, from the running API level: 2.42 from Honeycomb onwards,
	 * 2.52 below it.
	 */
	public static final float SCALE_FACTOR = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)?2.42f:2.52f;
	
}
