/*
 * Builds transport parameters from a class name by reflection, or returns a BBasicTransportParams
 * when no name is given.
 */
package com.vallevel.sync.client.http;

import android.util.Log;

import com.vallevel.app.CoreConfig;

public class BTransportParamsFactory {
	
	public static BBasicTransportParams create(final String transportParamsName) {

		BBasicTransportParams transportParams = null;
		// A null or empty name gives the basic defaults. A name whose class cannot be loaded or
		// instantiated is logged and yields null.
		if (transportParamsName != null && transportParamsName.length() > 0) {
			try {
				Class<?> pClass = Class.forName(transportParamsName);
				transportParams = (BBasicTransportParams) pClass.newInstance();
			} catch (IllegalAccessException e) {
				Log.e(CoreConfig.logTag,"BTransportParamsFactory - create() failed for "+ transportParamsName, e);
			} catch (InstantiationException e) {
				Log.e(CoreConfig.logTag,"BTransportParamsFactory - create() failed for "+ transportParamsName, e);
			} catch (ClassNotFoundException e) {
				Log.e(CoreConfig.logTag,"BTransportParamsFactory - create() failed for "+ transportParamsName, e);
			}
		} else {
			transportParams = new BBasicTransportParams();
		}
		return transportParams;
	}


	public static BBasicTransportParams createDefault() {
		// Passing null goes down the default branch of create.
		return BTransportParamsFactory.create(null);
	}

}
