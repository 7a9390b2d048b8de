/*
 * Implements the LCC callback by storing the error or the response, whichever arrives, in private
 * fields that start null. A repeated callback of the same kind overwrites the earlier value.
 */
package com.minonia.cloudshare.api;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;

public class CsOperationResult implements LCCCallback {
	private Throwable error = null;
	private LCCResponse response = null;

	@Override
	public final void onError(Throwable fault) {
		error = fault;
	}

	@Override
	public final void onResponse(LCCResponse response) {
		this.response = response;
	}
}
