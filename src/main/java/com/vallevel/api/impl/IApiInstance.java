package com.vallevel.api.impl;

import android.content.Context;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstanceKey;

/**
 * Each API implemented must implement this Interface.
 * Guaranty that each API returned by the device service
 * will have following function :
 * <br>-init API intance
 * <br>-get a key to retrieve the API instance
 */
public interface IApiInstance {

	/**
	 * init the API instance
	 * 
	 * @param a_Context         
	 * @param a_eServiceMode    Mode of service initialization
	 * @throws ApiException     
	 */
    void initialize(Context a_Context, int a_eServiceMode) throws ApiException;
	
	/**
	 * get the key to access the device service API
	 * @return the key of the instance
	 */
    ApiInstanceKey getKey();

}
