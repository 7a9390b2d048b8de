package com.bridato.lcc.atp;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.rest.RESTOperation;

/**
 * Defers building the REST operation until run, so failures in building it also reach the
 * callback.
 */
abstract class ATPOperationFactory$ATPLCCOperation implements LCCOperation {
	RESTOperation operation;

	LCCCallback callback;

	protected abstract RESTOperation createOperation() throws Throwable;

	public void run() {
		try {
			// create the operation and run it
			operation = createOperation();
			operation.run();
		} catch (Throwable t) {
			// Reports through this class's own callback field, not the one held by the REST
			// callback.
			callback.onError(t);
		}
	}
}
