/*
 * Exposes the request manager to other service components, and every call acts on the one
 * RequestManager given to the constructor by reading or writing its fields or by forwarding to its
 * package-private operations. Requests enter through addRequest with an Intent and leave through
 * operationEnded, operationRemoved, deleteRequest or cancelRequest, all keyed by operation id. The
 * remaining methods let connectors fetch HTTP clients, credentials, headers, network state and
 * configuration.
 */
package com.vallevel.service.request;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.BHttpClientFactory;
import com.vallevel.httpclient.IHttpClient;
import com.vallevel.service.ShareObject;

import java.util.Map;

/**
 * The share object giving other components access to the request manager.
 */
public class RequestManager$RequestManagerShareObject extends ShareObject {

	final RequestManager	manager;

	public RequestManager$RequestManagerShareObject(RequestManager manager, String a_Name, Object a_Requester) {
		super(a_Name, a_Requester);

		this.manager = manager;
	}

	public String getServiceUrl() {
		return manager._serviceUrl;
	}

	public void setServiceUrl(String a_url) {
		manager._serviceUrl = a_url;
	}

	/**
	 * Returns the request's content URI, or null when the Intent is null, when the manager returns
	 * null, or when any exception is thrown; exceptions are logged and not rethrown.
	 */
	public Uri addRequest(Intent a_Intent) {
		Uri uri = null;
		try {
			if (a_Intent != null) {
				uri = manager.myAddRequest(a_Intent);
			}
			else {
				Log.e(CoreConfig.logTag, "RequestManager - addRequest() a_Intent null");
			}
		}
		catch (Exception e) {
			Log.e(CoreConfig.logTag, "RequestManager - addRequest - Exception " + e.getMessage());
		}

		return uri;
	}

	public void deleteRequest(Intent a_Intent) {
		manager.myDeleteRequest(a_Intent);
	}

	public void cancelRequest(Intent a_Intent) {
		manager.myCancelRequest(a_Intent);
	}

	/**
	 * The timeout comes from the mode bit: mode 64 (REQUEST_MODE_LONG_CONNECTION) takes the long
	 * timeout and mode 0 the normal one. Only BHttpClientFactory.create receives it, because a
	 * configured factory builds its clients on its own. The size passed alongside is the sum of
	 * both pool lengths, which is 10 with the defaults of 5 each.
	 */
	public IHttpClient getHttpClient(int a_RequestMode) {
		IHttpClient httpClient;
		int connectionTimeout;
		if ((a_RequestMode & RequestManager.REQUEST_MODE_LONG_CONNECTION) != 0) {
			connectionTimeout = manager._longConnectionTimeout;
		} else {
			connectionTimeout = manager._connectionTimeout;
		}

		if (manager._iHttpFactory != null) {
			httpClient = manager._iHttpFactory.createClient();
		}
		else {
			httpClient = BHttpClientFactory.create(manager._defaultPoolLength + manager._longRunningTaskPoolLength, connectionTimeout);
		}

		return httpClient;
	}

	public void operationRemoved(int a_OperationId) {
		manager.myOperationRemoved(a_OperationId);
	}

	/**
	 * Returns true only when the manager hands the ended operation to its retry controller.
	 */
	public boolean operationEnded(int a_OperationId, int a_ErrorCode) {
		return manager.myOperationEnded(a_OperationId, a_ErrorCode);
	}

	public void resetAuthenticatorCookie() {
		manager.myResetAuthenticatorCookie();
	}

	public void setAuthenticatorCookie(String a_Login, String a_Password, String a_MSISDN, String a_AuthToken) {
		if (RequestManager.LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, "RequestManager - setAuthenticatorCookie ");
		}

		if (manager._credentialsShareObject != null) {
			if (!manager._credentialsShareObject.setCredentials(a_Login, a_Password, a_MSISDN, a_AuthToken)) {
				Log.e(CoreConfig.logTag, "RequestManager - setAuthenticatorCookie: saveCookie FAILED");
			}
		}
		else {
			Log.e(CoreConfig.logTag, "RequestManager - setAuthenticatorCookie: _authenticatorCookie NULL");
		}
	}

	/**
	 * Reports not connected when no phone state component was registered.
	 */
	public boolean isNetworkConnected() {
		if (manager._phoneStateShareObject != null) {
			return manager._phoneStateShareObject.isConnected();
		}
		else {
			return false;
		}
	}

	public String getNetWorkType() {

		if (manager._phoneStateShareObject != null) {
			return manager._phoneStateShareObject.getNetWorkType();
		}
		else {
			return null;
		}
	}

	public float[] getThumbnailSize() {
		return manager._thumbnailSize;
	}

	public void checkNetworkReachability() {
		if (manager._networkShareObject != null) {
			manager._networkShareObject.checkNetworkReachability();
		}
	}

	public boolean isBasicAuthenticationForced() {
		return manager._bForceBasicAuthentication;
	}

	public Map<String, String> getHeaders() {
		return manager._headers;
	}

	/**
	 * Setting the map also writes it to the private headers file, so the next onCreate reloads it.
	 */
	public void setHeaders(Map<String, String> a_Headers) {
		manager._headers = a_Headers;
		manager.saveSpecificHeaders();
	}
}
