package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.dv.AuthenticationCallback;
import com.minonia.mct.sdk.transfer.dv.AuthenticationInfo;
import com.minonia.util.Log;

/**
 * Helper class that handles authentication with the cloud service.
 * 
 * {@link #authenticate(boolean)} must be run before attempting to access the cloud.
 * 
 * In addition, it holds a cache of the currently valid token
 * 
 */
public class CloudAuthHelper {
	/**
	 * The logging context
	 */
	private final Log log;

	/**
	 * Used to check whether we need to cancel
	 */
	private final TransferStatus transferStatus;

	/**
	 * The callback that is used to provide the token.
	 */
	private final AuthenticationCallback callback;

	/**
	 * Holds the authentication token when it is ready.
	 */
	private AuthenticationInfo token;

	/**
	 * Create a CloudAuthHelper.
	 * 
	 * @param log
	 *            The logging context.
	 * @param transferStatus
	 *            Used to check whether we need to cancel.
	 * @param callback
	 *            The callback that is used to provide the token.
	 */
	public CloudAuthHelper(final Log log, final TransferStatus transferStatus, final AuthenticationCallback callback) {
		// The token stays null until authenticate succeeds.
		this.log = log;
		this.transferStatus = transferStatus;
		this.callback = callback;
	}

	/**
	 * Run the authentication process with the valid token. After the call returns, the {@link #getToken()} function
	 * would return a valid {@link AuthenticationInfo} bean.
	 * 
	 * @param forceNew
	 *            Force generating a new token (even if the current one is still valid)
	 * @throws RemoteStorageManager.RemoteStorageManagerException
	 *             If no token was provided.
	 */
	final AuthenticationInfo authenticate(boolean forceNew) throws RemoteStorageManager.RemoteStorageManagerException {
		log.debug("CloudAuthHelper", "init()");
		// Each authentication clears any earlier cancel, so a cancel issued before this point is
		// lost.
		transferStatus.setCancelled(false);

		token = callback.getToken(forceNew);
		if (token == null) {
			// Reached for a null token whatever forceNew was; the message names false but covers
			// both cases.
			throw new RemoteStorageManager.RemoteStorageManagerException("AuthenticationCallback.getToken(false) returned an empty token");
		}
		log.debug("CloudAuthHelper", "mToken set");

		return token;
	}

	/**
	 * @return The {@link AuthenticationInfo} previously obtain within {@link #authenticate(boolean)}.
	 */
	public final AuthenticationInfo getToken() {
		// Null before the first successful authenticate.
		return token;
	}

	/**
	 * Marks the transfer status as cancelled.
	 */
	public final void cancel() {
		transferStatus.setCancelled(true);
	}
}
