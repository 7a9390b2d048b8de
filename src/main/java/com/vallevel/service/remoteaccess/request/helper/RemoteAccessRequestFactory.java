package com.vallevel.service.remoteaccess.request.helper;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.remoteaccess.RemoteAccessManager;
import com.vallevel.service.remoteaccess.request.connector.BRequestRefreshContactActivityConnector;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.service.request.IRequestFactory;

/**
 * This factory creates the requests of the RemoteAccess service.<br>
 *
 */
public class RemoteAccessRequestFactory implements IRequestFactory {
	protected static final String TAG = "RemoteAccessRequestFactory - ";
	private static boolean LOCAL_DEBUG = RemoteAccessManager.LOCAL_DEBUG;


	/**
	 * The only request type this factory builds. newRequest returns null for any other value, so a
	 * new type needs both a constant and a matching case.
	 */
	public static final int REQUEST_TYPE_REFRESH_CONTACT_ACTIVITY 	= 11;


	/**
	 * Initialize the request
	 * 
	 * @param a_Context Context
	 * @param a_RequestType Request type (defined in the factory)
	 * @return The request matching the type, or null if the type is unknown
	 * @see com.vallevel.service.request.IRequestFactory#newRequest(android.content.Context, int)
	 */
	@Override
	public BAbstractRequestConnector newRequest(Context a_Context, int a_RequestType) {
		BAbstractRequestConnector rs = null;
		if(LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "newRequest a_RequestType : " + a_RequestType);
		}
		// An unmatched type leaves rs null. The context is set only on a request that was created,
		// and the null is returned to the caller after the error log.
		switch(a_RequestType) {
			case REQUEST_TYPE_REFRESH_CONTACT_ACTIVITY: {
				rs = new BRequestRefreshContactActivityConnector();
				break;
			}
		}
		if(rs != null) {
			rs.setContext(a_Context);
		} else {
			Log.e(CoreConfig.logTag, TAG + "newRequest FAILED invalid request type");
		}
		return rs;
	}
}
