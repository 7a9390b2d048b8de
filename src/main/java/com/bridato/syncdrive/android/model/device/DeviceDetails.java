/*
 * Injectable singleton that implements DeviceMccProvider and keeps the Context, Log and
 * DebugProperties it is constructed with in final fields. No other behaviour is present in this
 * class.
 */
package com.bridato.syncdrive.android.model.device;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.minonia.auth.DeviceMccProvider;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceDetails implements DeviceMccProvider {
	
	private final Context context;
	private final Log log;
	private final DebugProperties debugProperties;	

	@Inject
	public DeviceDetails(Context context, Log log, DebugProperties debugProperties) {
		this.context = context;
		this.log = log;
		this.debugProperties = debugProperties;
	}
}
