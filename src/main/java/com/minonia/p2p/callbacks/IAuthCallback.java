package com.minonia.p2p.callbacks;

/**
 * Callback for auth requests; onAuthenticated is the success outcome.
 */
public interface IAuthCallback extends IClientRequestCallback {
	/**
	 * Called on successful authentication on the server
	 */
	void onAuthenticated();
}
