package com.bridato.lcc;

/**
 * Receives the outcome of an LCCOperation. The operations report through a(LCCResponse) and
 * a(Throwable), and some through onResponse/onError; implementations give either
 * onResponse/onError (CsOperationResult) or onSuccess/onFailure (AtpHelper.LoginResult), and
 * each spelling forwards to the next.
 */
public interface LCCCallback {

	default void a(LCCResponse response) {
		onResponse(response);
	}

	default void a(Throwable error) {
		onError(error);
	}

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
