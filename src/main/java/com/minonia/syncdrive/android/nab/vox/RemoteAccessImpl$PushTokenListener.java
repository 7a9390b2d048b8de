package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.Map;

/**
 * Receive and translates push token results.
 */
class RemoteAccessImpl$PushTokenListener extends CoreServiceListener implements
        UserDirectoryObserver {
	
    final RemoteAccessImpl impl;
    
    public RemoteAccessImpl$PushTokenListener(RemoteAccessImpl impl) {
    	super(impl.log, impl.sdk);
    	this.impl = impl;
        register(this);
    }
    
	/*
	 * ((non-Javadoc)
	 * 
	 * @see
	 * com.vallevel.api.userdirectory.UserDirectoryObserver#onUserState(com.
	 * onmobile.api.userdirectory.UserState, java.util.Map)
	 */
	@Override
	public void onUserState(UserState state, Map<UserStateKey, Object> infos) {
		impl.log.d(RemoteAccessImpl.TAG, "onUserState, state = " + state);

		// Only the SET_PUSH_TOKEN state ends this operation; other user states are logged and
		// ignored.
		if (state == UserState.SET_PUSH_TOKEN) {
			try {
				// Unregistering first makes this listener single-use; a failure to unregister is
				// only logged and the result is still delivered.
				impl.sdk.getUserDirectory().unregisterObserver(this);
			} catch (UserDirectoryException e) {
				impl.log.w(RemoteAccessImpl.TAG, "PushTokenListener, error = " + e);
			}

			if (impl.observer != null) {
				UserDirectoryRetCode error = (UserDirectoryRetCode) infos
						.get(UserStateKey.ERROR_CODE);
				OperationResult result = new OperationResult();
				// Assumes ERROR_CODE is always present; a missing entry would throw a
				// NullPointerException here.
				if (error.equals(UserDirectoryRetCode.NO_ERROR)) {
					result.setResultCode(0);
					result.setValue(infos
							.get(UserStateKey.RESPONSE_VALUE));
				} else {
					impl.log.d(RemoteAccessImpl.TAG, "PushTokenListener, error = " + error);
					// Authentication failures map to code 7 so callers can tell them apart; every
					// other error maps to 3.
					if (error == UserDirectoryRetCode.ERROR_AUTHENTICATION) {
						result
								.setResultCode(7);
					} else {
						result.setResultCode(3);
					}
				}
				impl.notifyResult(result);
			}
		}
	}
}
