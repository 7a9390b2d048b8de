package com.minonia.p2p.containers;

import com.minonia.p2p.HttpConstants;

/**
 * Identity of an application instance: its OS, instance id and instance token.
 */
public interface IInstanceIdentity extends HttpConstants {

	/**
	 * Implementations also inherit the HttpConstants members through this interface.
	 */
	Os getOs();

	String getInstanceId();

	public String getInstanceToken();
	
	

}
