package com.vallevel.service.request;

import android.content.Context;

/**
 * Builds the connector of a queued request from its type; named by class in the request table
 * and created by reflection, so it needs a public no-argument constructor.
 */
public interface IRequestFactory {
	public BAbstractRequestConnector newRequest(Context a_Context, int a_RequestType);
}
