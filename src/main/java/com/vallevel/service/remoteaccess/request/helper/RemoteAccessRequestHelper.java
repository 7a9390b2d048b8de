package com.vallevel.service.remoteaccess.request.helper;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.remoteaccess.RemoteAccessManager;
import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.BAbstractRequestHelper.IResponseReceiver;
import com.vallevel.service.request.RequestManager$RequestManagerShareObject;

/**
 * Allows the user to send Core requests to the RequestService.
 *
 */
public class RemoteAccessRequestHelper extends BAbstractRequestHelper {
	private static boolean localDebug = RemoteAccessManager.LOCAL_DEBUG;
	private RemoteAccessRequestFactory requestFactory = new RemoteAccessRequestFactory();

	/**
	 * Constructor
	 *
	 * @param a_Context Context
	 * @param a_RequestShareObject share object used between the request service and the request manager.
	 * @param a_ResponseReceiver Receiver where the request responses should be posted.
	 */
	public RemoteAccessRequestHelper(Context a_Context, RequestManager$RequestManagerShareObject a_RequestShareObject, IResponseReceiver a_ResponseReceiver) {
		super(a_Context, a_RequestShareObject, a_ResponseReceiver);
	}

	/**
	 * Queues a request refreshing the contact activity
	 */
	public final void refreshContactActivity(
			String a_DestinationMemberId,
			String a_AccessType, String a_VerificationType,
			String a_DownStreamReqSettings, String a_UpStreamReqSettings) {
		// The five strings are stored in the string parameter slots in this order. The integer and
		// long slots get -1 and no bundle is passed, so a retry reading them back sees exactly
		// these values.
		if(localDebug) {
			Log.d(CoreConfig.logTag, "RemoteAccessRequestHelper - refreshContactActivity");
		}
		// The operation id is derived from the request type and the destination member, so both
		// feed the key the retry controller uses for this operation.
		int requestId = getOperationId(RemoteAccessRequestFactory.REQUEST_TYPE_REFRESH_CONTACT_ACTIVITY, new String[] { a_DestinationMemberId });
		// request mode 6
		insertRequest(requestFactory, requestId, RemoteAccessRequestFactory.REQUEST_TYPE_REFRESH_CONTACT_ACTIVITY, 6,
				a_DestinationMemberId, a_AccessType, a_VerificationType, a_DownStreamReqSettings, a_UpStreamReqSettings,
				-1, -1, -1, -1L, -1L,
				null);
	}
}
