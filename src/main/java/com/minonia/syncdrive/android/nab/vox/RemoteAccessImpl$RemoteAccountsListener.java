package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Receive and translates remote accounts results.
 */
class RemoteAccessImpl$RemoteAccountsListener extends CoreServiceListener
		implements UserDirectoryObserver {

	final RemoteAccessImpl impl;

	public RemoteAccessImpl$RemoteAccountsListener(RemoteAccessImpl impl) {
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

		// Only the RETRIEVE_REMOTE_ACCOUNTS state completes this request; other states are
		// ignored.
		if (state == UserState.RETRIEVE_REMOTE_ACCOUNTS) {
			try {
				// Unregisters before reporting so the listener fires once; an unregister failure
				// is logged but does not block the result.
				impl.sdk.getUserDirectory().unregisterObserver(this);
			} catch (UserDirectoryException e) {
				impl.log.w(RemoteAccessImpl.TAG, "Logout, error = " + e);
			}

			if (impl.observer != null) {
				UserDirectoryRetCode error = (UserDirectoryRetCode) infos
						.get(UserStateKey.ERROR_CODE);
				OperationResult result = new OperationResult();
				if (error.equals(UserDirectoryRetCode.NO_ERROR)) {
					result.setResultCode(0);
					// Accounts are returned under the "nab_accounts" extras key, not as the result
					// value; callers must read them from there, and the entry may be null if the
					// SDK sent none.
					Map<String, Object> extras = new HashMap<String, Object>();
					extras.put("nab_accounts", infos
							.get(UserStateKey.REMOTE_ACCOUNTS));
					result.setExtras(extras);
				} else {
					impl.log.d(RemoteAccessImpl.TAG, "Logout, error = " + error);
					// Authentication errors give code 7 and all others give 3, so callers can
					// prompt for re-login separately.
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
