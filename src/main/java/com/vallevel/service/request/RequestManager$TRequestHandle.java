/*
 * Carries the operation id, the retry policy and the attempts made that the retry controller
 * receives for one operation.
 */
package com.vallevel.service.request;

public class RequestManager$TRequestHandle {
	final RequestManager	manager;
	int	_operationId;
	int	_retryPolicy;
	int	_nbAttempts;

	public RequestManager$TRequestHandle(RequestManager manager, int a_operationId, int a_retryPolicy, int a_nbAttempts) {
		this.manager = manager;
		_operationId = a_operationId;
		_retryPolicy = a_retryPolicy;
		_nbAttempts = a_nbAttempts;
	}

}
