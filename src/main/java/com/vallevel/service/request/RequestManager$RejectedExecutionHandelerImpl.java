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
		// Only logs: the rejected request stays in the ongoing operations map but never runs.
		Log.e(CoreConfig.logTag, "RequestManager - " + r.toString() + ": I've been rejected!");
	}
}
