/*
 * Reads the SDK version string by reflection: it loads a class by name and calls its static
 * no-argument method. If the class or method is missing or the call fails, it returns "0.00".
 */
package com.vallevel.api.sync.launcher.impl;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.lang.reflect.Method;

public class SDKVersionTools {
	
	
	private final static String PKG_VERSION_CLASS="com.vallevel.api.sync.launcher.impl.SDKPkgVersion";
	private final static String PKG_VERSION_METHOD="getPkgVersion";
	
	public static String readPkgVersion ()
	{
		Class objectClass;
		try{
			objectClass=Class.forName(PKG_VERSION_CLASS);
			if (objectClass!=null)
			{
				Method mtd=objectClass.getDeclaredMethod(PKG_VERSION_METHOD);
				if (mtd!=null)
				{
					// invoke(null) needs a static method. A non-static method or a non-String
					// result throws, is caught, and leads to "0.00".
					return (String)mtd.invoke(null);
				}
				
			}
		}
		catch (Exception e) {
		}
		return "0.00";
	}
	
	/**
	 * Get information of current SDK version.
	 * 
	 * @return the string format of the SDK Version
	 */
	public static String getSDKVersionNumber() {
		String sdkVer=readPkgVersion();
        if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "SDKVersionTools - getSDKVersionNumber: "+sdkVer);
		return sdkVer;
	}

}
