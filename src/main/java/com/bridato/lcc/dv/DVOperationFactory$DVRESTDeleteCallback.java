package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;

/**
 * The callback of the deletes: the answer (normally 204, no body) is passed on as for the other
 * calls, with its status telling the outcome.
 */
class DVOperationFactory$DVRESTDeleteCallback extends DVOperationFactory$DVRESTCallback {

	public DVOperationFactory$DVRESTDeleteCallback(DVOperationFactory factory, LCCCallback callback) {
		super(factory, callback);
	}
}
