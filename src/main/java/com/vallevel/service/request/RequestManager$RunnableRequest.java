/*
 * Wraps one stored request so that a thread pool can run it. The constructor builds the retry
 * handle from the request data. initialise must then create and configure the connector through
 * the named factory and set the pool class that addRequest reads to pick a pool. run performs the
 * launch checks, registers the connector under its operation id so the cancel and end paths can
 * find it, and runs it on the pool thread.
 */
package com.vallevel.service.request;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

class RequestManager$RunnableRequest implements Runnable {
	RequestManager$RequestManagerShareObject	_requestManagerShareObject;
	TRequestData			_requestData;
	BAbstractRequestConnector			_request;
	RequestManager$TRequestHandle		_requestOperation;
	/**
	 * Attempts already made, passed in by addRequest and copied into the handle.
	 */
	int					_nbAttempts;
	/**
	 * Stays THREAD_POOL_CLASS_DEFAULT until initialise reads the connector's own class.
	 */
	int					_threadPoolClass;
	final RequestManager		manager;

	public RequestManager$RunnableRequest(RequestManager manager, RequestManager$RequestManagerShareObject a_requestManagerShareObject, TRequestData a_requestData, int a_nbAttempts) {
		this.manager = manager;
		if (RequestManager.LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, "RequestManager - "
					+ "RunnableRequest - Create a new RunnableRequest for operation ID = " + a_requestData.OperationId);
		}
		_requestManagerShareObject = a_requestManagerShareObject;
		_requestData = a_requestData;
		_nbAttempts = a_nbAttempts;
		_threadPoolClass = RequestManager.THREAD_POOL_CLASS_DEFAULT;
		_requestOperation = new RequestManager$TRequestHandle(manager, _requestData.OperationId, _requestData.RetryPolicy, _nbAttempts);
	}
	
	public RequestManager$TRequestHandle getHandle() {
		return _requestOperation;
	}

	/**
	 * Returns false when no connector could be created, and addRequest then does not execute the
	 * request. The service URL is copied at this point, so a later setServiceUrl does not reach
	 * this connector.
	 */
	public boolean initialise() {
		if (RequestManager.LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, "RequestManager - initialise");
		}
		_request = createRequest(_requestData);
		if (_request != null) {
			_request.setContext(manager._context);
			_request.setRequestManager(_requestManagerShareObject);
			_request.setServiceUrl(manager._serviceUrl);
			_request.setOperationId(_requestData.OperationId);
			_request.setRequestType(_requestData.RequestType);
			_request.setRequestMode(_requestData.RequestMode);
			_request.setParameters(_requestData.getStringParameters(), _requestData.getIntParameters(),
					_requestData.getLongParameters(), _requestData.getBundleparameter());
			_threadPoolClass = _request.getThreadPoolClass(); 
		}
		return _request != null;
	}

	/**
	 * method for the runnable.
	 */
	@Override
	public void run() {
		if (RequestManager.LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, "RequestManager - RunnableRequest - execution of the Request");
		}

		if (_request != null) {
			// PENDING marks the request as started, and addRequest refuses to replace an operation
			// in this state.
			_request.setStatusCode(RequestManager.STATUS_PENDING);

			_request.setRetried(0);
			final int canLaunchRequestErrorCode = manager.canLaunchRequest();
			
			// A failed check marks the connector failed with the check's error, for example
			// ERROR_NETWORK_UNAVAILABLE (33) when offline, and asks the retry controller to queue
			// the operation again. setRetried(1) records that the controller accepted it. The
			// connector is still registered and run below with that status.
			if (canLaunchRequestErrorCode != RequestManager.NO_ERROR) {
				_request.setStatusCode(RequestManager.RESULT_FAILED);
				_request.setErrorType(canLaunchRequestErrorCode);
				
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.logTag, "RequestManager - run - cannot launch request, with error: " + canLaunchRequestErrorCode);
				}
				final boolean willRetry = manager.addRetryOperation(_requestOperation, canLaunchRequestErrorCode);
				if (willRetry) {
					_request.setRetried(1);
				}
			}

			// add the connector in the sparseArrray
			synchronized (manager._ongoingConnectors) {
				manager.dumpOngoingConnectors("run: will add connector for operationID = "
						+ _requestData.OperationId);
				manager._ongoingConnectors.put(_requestData.OperationId, _request);
				manager.dumpOngoingConnectors("run: connector for operationID = " + _requestData.OperationId
						+ " added");
			}

			// Throwable is caught so that a connector failure is only logged and does not
			// propagate out to the pool's worker thread.
			try {
				_request.run();
			} catch (Throwable e) {
				Log.e(CoreConfig.logTag, "RequestManager - run - Throwable ", e);
			}
		}
	}

	/**
	 * Instantiates the factory class named in the request data, which needs a public no-argument
	 * constructor; an empty name or any reflection or factory exception yields null. An auth token
	 * takes precedence over login and password, and the MSISDN is set independently. initialize
	 * runs only after these credentials are in place.
	 */
	private BAbstractRequestConnector createRequest(TRequestData a_TRequestData) {
		BAbstractRequestConnector request = null;
		if (TextUtils.isEmpty(a_TRequestData.RequestFactory)) {
			Log.e(CoreConfig.logTag, "RequestManager -  createRequest factory empty");
		}
		else {
			try {
				IRequestFactory factory = (IRequestFactory) Class.forName(a_TRequestData.RequestFactory)
						.newInstance();
				request = factory.newRequest(manager._context, a_TRequestData.RequestType);
			}
			catch (Exception e) {
				Log.e(CoreConfig.logTag, "RequestManager - ", e);
			}
		}

		if (request != null) {
			if (manager._credentialsShareObject != null) {
				if (!TextUtils.isEmpty(manager._credentialsShareObject.getAuthToken())) {
					request.setAuthtoken(manager._credentialsShareObject.getAuthToken());
				}
				else if (!TextUtils.isEmpty(manager._credentialsShareObject.getLogin())) {
					request.setCredentials(manager._credentialsShareObject.getLogin(),
							manager._credentialsShareObject.getPassword());
				}

				if (!TextUtils.isEmpty(manager._credentialsShareObject.getMsisdn())) {
					request.setMsisdn(manager._credentialsShareObject.getMsisdn());
				}
			}

			request.initialize();
		}

		return request;
	}
}
