package com.vallevel.api.userdirectory;

import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.app.CoreConfig;

public class UserDirectoryFactory {
	private static final String TAG = "UserDirectoryFactory - ";

	/**
	 * Retrieves an instance of the {@link UserDirectory}<br/>
	 * <br/>
	 * Throws exception if the instance cannot be retrieved from the api launcher
	 */
	public static UserDirectory getInstance() throws UserDirectoryException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, TAG + " getInstance");
		}
		// The launcher returns a generic object, so the cast assumes USER_DIRECTORY maps to a
		// UserDirectory implementation.
		try {
			return (UserDirectory) ApiLauncherFactory.getInstance(ApiInstanceKey.USER_DIRECTORY);
		} catch (ApiException e) {
			// The ApiException cause is dropped; callers see only error type 3 with the default
			// message.
			throw new UserDirectoryException(3);
		}
	}
}
