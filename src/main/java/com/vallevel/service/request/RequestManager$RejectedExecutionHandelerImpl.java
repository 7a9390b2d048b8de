/*
 * Fails any request that a request thread pool refuses, which happens once the pool's bounded
 * queue is full and every thread is busy. It logs the task, casts it to the runnable request
 * wrapper, answers its connector with RESULT_FAILED and ERROR_INTERNAL, and drops the operation
 * from the manager's ongoing operations.
 */
package com.vallevel.service.request;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class RequestManager$RejectedExecutionHandelerImpl implements RejectedExecutionHandler {

	final RequestManager	manager;

	public RequestManager$RejectedExecutionHandelerImpl(RequestManager a_RequestManager) {
		manager = a_RequestManager;
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor t) {
		Log.e(CoreConfig.logTag, "RequestManager - " + r.toString() + ": I've been rejected!");
		// The rejected request never runs: its row is answered as failed and it leaves the
		// ongoing operations.
		RequestManager$RunnableRequest request = (RequestManager$RunnableRequest) r;
		request._request.setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_INTERNAL, 0);
		manager.myOperationRemoved(request._requestData.OperationId);
	}
}
