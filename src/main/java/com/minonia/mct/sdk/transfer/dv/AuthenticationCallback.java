package com.minonia.mct.sdk.transfer.dv;

/**
 * Supplies the credentials the cloud operations attach to every request.
 */
public interface AuthenticationCallback {
	/**
	 * Synchronously get an authentication token to be used for accessing the cloud.
	 * 
	 * @param forceNew
	 *            Force generating a new token (even if the current one is still valid)
	 * @return The authentication token to be used for accessing the cloud, or null in case of an error.
	 */
	public AuthenticationInfo getToken(boolean forceNew);
}
