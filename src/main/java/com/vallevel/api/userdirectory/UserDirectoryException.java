/*
 * Exception for user-directory errors, identified by an integer error code, whose message falls
 * back from the superclass message to a text cached per instance.
 */
package com.vallevel.api.userdirectory;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.app.CoreConfig;

public class UserDirectoryException extends ApiException {

	private static final String TAG = "UserDirectoryException - ";
	private static final long serialVersionUID = 2L;

	/**
	 * The authentication parameter is invalid or not defined
	 */
	public static final int INVALID_AUTHENTICATION = 5;

	public UserDirectoryException(int errorType) {
		super(errorType);
	}


	@Override
	public String getMessage() {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "getMessage");
		}

		String msg;
		// A non-empty superclass message wins; otherwise the text is built once and kept in
		// _message, so later calls reuse it.
		if (TextUtils.isEmpty(super.getMessage())) {
			if (TextUtils.isEmpty(_message)) {
				switch (_id) {
				case UserDirectoryException.INVALID_AUTHENTICATION:
					_message = "The authentication parameter is invalid or not defined.";
					break;
				// Any code other than INVALID_AUTHENTICATION, such as 3, gives the generic text
				// ending in that code, for example "errorType = 3".
				default:
					_message = "An unknown error occured! Please check error logs for more information - errorType = " + _id;
					break;
				}
			}
			msg = _message;
		} else {
			msg = super.getMessage();
		}
		return msg;
	}
}
