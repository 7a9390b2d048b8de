package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.util.Log;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Template for one authenticated API call: authenticate, up to two attempts, then processResult.
 * It throws when there is no result or the call was cancelled.
 */
public abstract class CloudOperation<Params, OperationResult, Result> {
	protected final Log log;
	protected final DvConfiguration configuration;
	protected final CloudAuthHelper authHelper;
	protected final DvApi api;

	/**
	 * Only cancel and logAndCancel set this flag; CloudAuthHelper.cancel does not touch it.
	 */
	private boolean cancelled = false;

	public CloudOperation(Log log, DvConfiguration configuration, CloudAuthHelper authHecloudOperationlper, DvApi api) {
		this.log = log;
		this.configuration = configuration;
		this.authHelper = authHecloudOperationlper;
		this.api = api;
	}

	public final Result run(Params... params) throws RemoteStorageManager.RemoteStorageManagerException {
		log.debug("CloudOperation", "%s()", this.getClass().getSimpleName());
		OperationResult operationResult = null;
		if (!cancelled) {
			// Uses the cached-or-new token from the callback before the first attempt.
			authHelper.authenticate(false);

			if (!cancelled) {
				int i = 0;
				// At most two attempts, for example a 401 that renews the token then one retry.
				// The second failure ends the loop with a null result.
				while (i < 2 && !cancelled) {
					try {
						operationResult = performOperation(params);
						log.verbose("CloudOperation", "execute(), operationResult: %s", operationResult);
						break;
					} catch (RetrofitError e) {
						log.debugException("CloudOperation", "Error: executeOperation() %s", e, e);
						Response response = e.getResponse();
						if (response != null) {
							int status = response.getStatus();
							log.error("CloudOperation", "Error: executeOperation(), status: %d, reason: %s", status, response.getReason());

							// A 401 or 403 forces a fresh token before the retry. A failure of
							// that renewal propagates immediately.
							if ((status == 403 || status == 401) && !cancelled) {
								// in case of error 401/403, and if not cancelled yet, we try to renew the token
								authHelper.authenticate(true);
							}
						}

						// Only the first failure sleeps 5 s; after the last attempt there is
						// nothing to wait for.
						if (i <= 0) {
							try {
								// we still have a retry pending - this is only done when we fail the first try
								Thread.sleep(5000);
							} catch (InterruptedException ie2) {
								// nothing to do, we will retry
							}
						}
					}
					i++;
				}
			}
		}

		if (cancelled) {
			operationResult = null;
		}

		// Covers cancellation, both attempts failing, and a null returned by performOperation.
		if (operationResult == null) {
			throw new RemoteStorageManager.RemoteStorageManagerException("Got null result");
		}

		Result result = processResult(operationResult, params);
		// A null from processResult is reported the same way as a null operation result.
		if (result == null) {
			throw new RemoteStorageManager.RemoteStorageManagerException("Got null result");
		}
		log.debug("CloudOperation", "%s: %s", this.getClass().getSimpleName(), result.toString());
		return result;
	}

	/** Stops the operation: a run in progress gives up and later runs do nothing. */
	public final void cancel() {
		cancelled = true;
	}

	protected abstract OperationResult performOperation(Params... params);

	protected abstract Result processResult(OperationResult operationResult, Params... params);

	/**
	 * Cancels running, if any, operations with {@link DvApi}.
	 */
	public final void logAndCancel() {
		log.debug("CloudOperation", "cancel()");
		cancelled = true;
	}
}
