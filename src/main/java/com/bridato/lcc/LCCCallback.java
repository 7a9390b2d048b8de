package com.bridato.lcc;

/**
 * Receives the outcome of an LCCOperation. The operations report through onResponse and onError;
 * implementations give either onResponse/onError (CsOperationResult) or onSuccess/onFailure
 * (AtpHelper.LoginResult), and onResponse/onError forward to onSuccess/onFailure.
 */
public interface LCCCallback {

	default void onResponse(LCCResponse response) {
		onSuccess(response);
	}

	default void onError(Throwable error) {
		onFailure(error);
	}

	default void onSuccess(LCCResponse response) {
	}

	default void onFailure(Throwable error) {
	}
}
