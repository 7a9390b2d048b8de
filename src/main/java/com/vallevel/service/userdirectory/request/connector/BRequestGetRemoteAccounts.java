/*
 * Sends a remote accounts request with detail set to true and basic authentication, to the URL
 * given as the first string parameter. The parser callbacks only flag an html element as error
 * type 1 and log. No element content is kept, so a successful call stores nothing and reports an
 * empty string as its response.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;

import java.util.Map;

/* =========================================================================== */
public class BRequestGetRemoteAccounts extends BAbstractRequestXmlConnector {

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * new Element detected
	 * 
	 * a_TagName
	 * a_Attributes
	 */
	@Override
	public void startElement(String a_TagName, Map<String, String> a_Attributes) {
		// startElement never sets _current in this class; only an html element is acted on,
		// recording error type 1.
		if (!TextUtils.isEmpty(a_TagName)) {
			if (a_TagName.equalsIgnoreCase("html")) {
				_errorType = 1;
			} 	
		}
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * end Element detected
	 *  a_TagName
	 */
	@Override
	public void endElement(String a_TagName) {
		_current = null;
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.logTag, "BRequestGetRemoteAccounts - endElement - current: " + a_TagName);
		}
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * Simple data
	 * 
	 * a_Data
	 */
	@Override
	public void dataElement(String a_Data) {
		// Element text is never stored; this method only logs it when LOCAL_DEBUG_ELEMENT is set.
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.logTag, "BRequestGetRemoteAccounts - dataElement - current: " + _current + " - a_Data: " + a_Data);
		}
		
		if (TextUtils.isEmpty(a_Data) || TextUtils.isEmpty(_current)) {
			return;		
		}
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getRequestParameters(Map<String, String> aHashMapRequest) {
		// detail=true is the only parameter this connector adds to the request.
		aHashMapRequest.put("detail", "true");
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * @see com.vallevel.service.request.connector.BAbstractRequestXmlConnector#isBasicAuthenticationRequired()
	 */
	@Override
	protected boolean isBasicAuthenticationRequired() {
		return true;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * @see com.vallevel.service.request.connector.BAbstractRequestXmlConnector#getSuffixUrl()
	 */
	@Override
	public String getSuffixUrl() {
		return null;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * @see com.vallevel.service.request.connector.BAbstractRequestXmlConnector#getServiceUrl()
	 */
	@Override
	public String getServiceUrl() {
		String serviceUrl = null;
		// At least one string parameter must exist; an empty first one is logged and null is
		// returned as the URL.
		if (!TextUtils.isEmpty(_stringParameters[0])) {
			serviceUrl = _stringParameters[0];
		} else {
			String strError = "BRequestGetRemoteAccounts - getServiceUrl - Error: No deviceagents url";
			Log.e(CoreConfig.logTag, strError);
		}
		return serviceUrl;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * @see com.vallevel.service.request.connector.BAbstractRequestXmlConnector#saveResponse()
	 */
	@Override
	public void saveResponse() {
		if(!checkError()) {
			// On success the response is code 0 with an empty string, not null, as its text; when
			// checkError finds an error, nothing is set here.
			setResponse(0,  String.valueOf(""), 0);
		}
	}
}
/* =========================================================================== */
