/*
 * Looks up the remote handset profile for this device's agent and saves its URI to shared
 * preferences. getRequestParameters builds a filter from the last path segment of the device agent
 * URL that UserDirectoryTools returns for the device id and package name; startElement takes the
 * uri attribute of a remoteHandsetProfile element into profileUri; saveResponse commits that value
 * under prefurlprofileuri and reports it. Element text is only logged, so the profile is
 * identified by the attribute alone.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.Map;

/* =========================================================================== */
public class BRequestGetProfile extends BAbstractRequestXmlConnector {

	/**
	 * Stays null when no remoteHandsetProfile element with attributes arrives; if several arrive,
	 * the last one's uri wins.
	 */
	private String profileUri = null;
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * Simple data
	 * 
	 * a_Data
	 */
	@Override
	public void dataElement(String a_Data) {
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.logTag, "BRequestGetProfile - dataElement - current: " + _current + " - a_Data: " + a_Data);
		}
	}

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
		if (!TextUtils.isEmpty(a_TagName)) {
			if (a_TagName.equalsIgnoreCase("html")) {
				// An html element records error type 1 instead of being parsed as a profile.
				_errorType = 1;
			} else {
				if ("remoteHandsetProfile".equalsIgnoreCase(a_TagName)) {
					_current = "remoteHandsetProfile";
					if (a_Attributes != null) {
						// A missing uri attribute sets profileUri to null, replacing any earlier
						// value.
						profileUri = a_Attributes.get("uri");
						if (LOCAL_DEBUG_ELEMENT) {
							Log.d(CoreConfig.logTag, "BRequestGetProfile - startElement - profile uri="+profileUri);
						}
					}
				} else {
					_current = a_TagName;
				}

				if (LOCAL_DEBUG_ELEMENT) {
					Log.d(CoreConfig.logTag, "BRequestGetProfile - startElement - current: " + a_TagName);
				}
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
		// _current is cleared on every closing tag; in this class dataElement only logs it.
		_current = null;
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.logTag, "BRequestGetProfile - endElement - current: " + a_TagName);
		}
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getRequestParameters(Map<String, String> aHashMapRequest) {
		// fill user token parameters
		String userToken = DeviceTools.getDeviceId(_context);
		String packageName = _context.getPackageName();
		// Example: if the returned URL's path ends in /deviceAgents/42, the filter sent is
		// deviceAgentId EQ 42.
		String deviceAgentUrl = UserDirectoryTools.getDeviceAgentUrl(_context, userToken, packageName);
		// When the URL is empty or cannot be parsed, only an error is logged and the request goes
		// out with no filter parameter.
		if (!TextUtils.isEmpty(deviceAgentUrl)) {
			Uri deviceAgentUri = Uri.parse(deviceAgentUrl);
			if (deviceAgentUri != null) {
				// add filter parameter
				aHashMapRequest.put("filter", "deviceAgentId EQ " + deviceAgentUri.getLastPathSegment());
			} else {
				Log.e(CoreConfig.logTag, "getRequestParameters - can not create uri.");
			}
		} else {
			Log.e(CoreConfig.logTag, "getRequestParameters - DeviceAgentUri is empty.");
		}
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * @see com.vallevel.service.request.connector.BAbstractRequestXmlConnector#isBasicAuthenticationRequired()
	 */
	@Override
	protected boolean isBasicAuthenticationRequired() {
		// Requests are sent with basic authentication.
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
		// Requires at least one string parameter; an empty first one is logged and null is
		// returned.
		if (!TextUtils.isEmpty(_stringParameters[0])) {
			serviceUrl = _stringParameters[0];
		} else {
			String strError = "BRequestGetProfile - getServiceUrl - Error: No url";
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
			// Opens the userdirectorymanagerprefsfile preferences; profileUri is written even when
			// it is null.
			SharedPreferencesManager prefs = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
			prefs.putString("prefurlprofileuri", profileUri);
			// The commit result picks the code, 0 or -2 with 30, and profileUri is returned as the
			// response text either way.
			if (prefs.commit()) {
				setResponse(0, profileUri, 0);
			} else {
				setResponse(-2,profileUri, 30);
			}
		}
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMethod() {
		return 0;
	}
}
/* =========================================================================== */
