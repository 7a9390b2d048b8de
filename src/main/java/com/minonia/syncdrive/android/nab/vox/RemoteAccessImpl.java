/*
 * Bridges a remote-access API to an SDK's user-directory and remote-access services by turning
 * their asynchronous callbacks into one OperationResult for a waiting observer. Each public
 * operation stores the caller's observer, builds a listener that registers itself at construction,
 * and then starts the SDK request. That listener waits for its own end state, unregisters, maps
 * the SDK error code to a result code and hands the result to notifyResult. All operations share
 * the single observer field, so starting a new one before the last ends replaces the waiting
 * observer. release detaches this object and its current listeners from the SDK.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.RemoteAccessApi;
import com.minonia.util.Log;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import java.util.Map;
import com.vallevel.api.remoteaccess.IContactActivity;
import com.vallevel.api.remoteaccess.RemoteAccessException;
import com.vallevel.api.remoteaccess.RemoteAccessObserver;
import com.vallevel.api.remoteaccess.RemoteAccessRetCode;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.api.remoteaccess.RemoteAccessStateKey;
import com.minonia.syncdrive.android.nab.api.ENabActivityPeriod;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoteAccessImpl implements RemoteAccessApi, SdkAccess.SdkListener {

	static final String TAG = RemoteAccessImpl.class.getSimpleName();
	Log log;
	SdkAccess sdk;
	/**
	 * Latest user-directory listener, kept so release can unregister it; setPushToken and
	 * getRemoteAccounts each overwrite it.
	 */
	private CoreServiceListener serviceListener;
	/**
	 * Observer of the operation in progress, or null when nothing awaits a result; it is set
	 * before each request starts and cleared once a result is delivered or the start fails.
	 */
	IOperationObserver observer;
	private RemoteAccessImpl.RemoteAccessListener activityListener;

	public RemoteAccessImpl(Log log, SdkAccess sdkAccess) {
		this.log = log;
		this.sdk = sdkAccess;

		// Registering here lets onSdkStopped end a pending operation when the SDK stops.
		sdk.addListener(this);
	}

	public final void release() {
		sdk.removeListener(this);

		if (serviceListener != null) {
			// The cast passes the listener as the observer to unregister; both listener types
			// stored in this field implement UserDirectoryObserver.
			serviceListener.unregister((UserDirectoryObserver) serviceListener);
			serviceListener = null;
		}

		if (activityListener != null) {
			activityListener.unregister();
			activityListener = null;
		}
	}

	@Override
	public final void onSdkStopped() {
		OperationResult result = new OperationResult();
		// Uses result code 3, the same code the listeners report for any error other than
		// authentication.
		result.setResultCode(3);
		notifyResult(result);
	}

	/**
	 * Synchronized so that a listener callback and onSdkStopped cannot both deliver to the same
	 * observer; clearing the field after onEnd turns later calls into no-ops until a new operation
	 * sets an observer.
	 */
	final synchronized void notifyResult(OperationResult result) {
		if (observer == null) {
			return;
		}
		observer.onEnd(result);
		observer = null;
	}

	@Override
	public void setPushToken(String token, IOperationObserver observer)
			throws NabException {
		try {
			// The observer is stored before the listener is built and the request is sent, so a
			// callback that arrives at once still finds it.
			this.observer = observer;
			serviceListener = new RemoteAccessImpl.PushTokenListener(this);
			sdk.getUserDirectory().setPushToken(token);
		} catch (UserDirectoryException e) {
			log.e(TAG, "setPushToken", e);
			// Clearing the observer stops a later callback from reporting to a caller that has
			// already received this exception.
			this.observer = null;
			throw new NabException(e);
		} catch (Exception e) {
			log.e(TAG, "setPushToken Exception", e);
			this.observer = null;
			throw new NabException(e);
		}
	}

	@Override
	public void getRemoteAccounts(IOperationObserver observer)
			throws NabException {
		try {
			this.observer = observer;
			serviceListener = new RemoteAccessImpl.RemoteAccountsListener(this);
			sdk.getUserDirectory().retrieveRemoteAccounts();
		} catch (UserDirectoryException e) {
			log.e(TAG, "getRemoteAccounts", e);
			this.observer = null;
			throw new NabException(e);
		} catch (Exception e) {
			log.e(TAG, "getRemoteAccounts Exception", e);
			this.observer = null;
			throw new NabException(e);
		}
	}

	@Override
	public void refreshActivity(IOperationObserver observer)
			throws NabException {
		try {
			this.observer = observer;
			// The listener registers in its constructor, and a registration failure there is only
			// logged, so it never reaches this catch block.
			activityListener = new RemoteAccessImpl.RemoteAccessListener(this);
			sdk.getRemoteAccess().refresh();
		} catch (Exception e) {
			log.e(TAG, "refreshActivity", e);
			this.observer = null;
			throw new NabException(e);
		}
	}

	/**
	 * Receive and translates push token results.
	 */
	static class PushTokenListener extends CoreServiceListener implements
	        UserDirectoryObserver {

	    final RemoteAccessImpl impl;

	    public PushTokenListener(RemoteAccessImpl impl) {
	    	super(impl.log, impl.sdk);
	    	this.impl = impl;
	        // Registers itself through the base class while being built, so it is already in place
	        // when setPushToken sends the token.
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

			// Other user states are only logged, and the listener stays registered until
			// SET_PUSH_TOKEN arrives.
			if (state == UserState.SET_PUSH_TOKEN) {
				try {
					impl.sdk.getUserDirectory().unregisterObserver(this);
				} catch (UserDirectoryException e) {
					impl.log.w(RemoteAccessImpl.TAG, "PushTokenListener, error = " + e);
				}

				// Even with no waiting observer the listener still unregisters, but it builds no
				// result.
				if (impl.observer != null) {
					UserDirectoryRetCode error = (UserDirectoryRetCode) infos
							.get(UserStateKey.ERROR_CODE);
					OperationResult result = new OperationResult();
					// Maps NO_ERROR to code 0 with the response value, ERROR_AUTHENTICATION to 7
					// and any other code to 3; the ERROR_CODE entry is expected in infos.
					if (error.equals(UserDirectoryRetCode.NO_ERROR)) {
						result.setResultCode(0);
						result.setValue(infos
								.get(UserStateKey.RESPONSE_VALUE));
					} else {
						impl.log.d(RemoteAccessImpl.TAG, "PushTokenListener, error = " + error);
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

	/**
	 * Receive and translates refresh activity results.
	 */
	static class RemoteAccessListener implements RemoteAccessObserver {

		final RemoteAccessImpl impl;

		public RemoteAccessListener(RemoteAccessImpl impl) {
			this.impl = impl;

			impl.log.d(RemoteAccessImpl.TAG, "register");
			try {
				impl.sdk.getRemoteAccess().registerObserver(this);
			} catch (RemoteAccessException e) {
				impl.log.e(RemoteAccessImpl.TAG, "register", e);
			}
		}

	    public final void unregister() { 
			impl.log.d(RemoteAccessImpl.TAG, "unregister");
			try {
				impl.sdk.getRemoteAccess().unregisterObserver(this);
			} catch (RemoteAccessException e) {
				impl.log.e(RemoteAccessImpl.TAG, "unregister", e);
			}
	    }

		@Override
		@SuppressWarnings("unchecked")
		public final void onStateChanged(RemoteAccessState state,
				Map<RemoteAccessStateKey, Object> infos) {

			// Unregisters and reports a result only on the end state; intermediate states are
			// ignored.
			if (state == RemoteAccessState.REFRESH_CONTACT_ACTIVITY_END) {
				// Unregistering before the observer check detaches the listener at the end state
				// even when no caller is waiting.
				unregister();
			}
			if (state == RemoteAccessState.REFRESH_CONTACT_ACTIVITY_END && impl.observer != null) {
				RemoteAccessRetCode error = (RemoteAccessRetCode) infos
						.get(RemoteAccessStateKey.ERROR_CODE);
				OperationResult result = new OperationResult();
				if (error.equals(RemoteAccessRetCode.NO_ERROR)) {
					result.setResultCode(0);
					result.setValue(infos
							.get(RemoteAccessStateKey.RESPONSE_VALUE));
					// With a non-null response, the raw value set just above is replaced by the
					// map of periods built below.
					if (infos.get(RemoteAccessStateKey.RESPONSE_VALUE) != null) {
						long currentTime = System.currentTimeMillis();
						List<IContactActivity> listContactActivity = (ArrayList<IContactActivity>) infos
								.get(RemoteAccessStateKey.RESPONSE_VALUE);

						if (listContactActivity != null) {
							// Keyed by period, so when several activities fall in one period the
							// one later in the list overwrites the others; for example, two
							// activities both under a day old leave only the second under TODAY.
							Map<ENabActivityPeriod, NabActivityPeriodImpl> activityPeriod = new HashMap<ENabActivityPeriod, NabActivityPeriodImpl>(
									listContactActivity.size());
							for (IContactActivity contactActivity : listContactActivity) {
								long activityTime = contactActivity
										.getActivityTime();
								NabActivityPeriodImpl nabActivityPeriod = new NabActivityPeriodImpl(
										contactActivity.getContacts(),
										contactActivity.getActivityType());
								// Periods of one, seven and thirty days, each with a ten second margin
								if ((currentTime - activityTime) <= 86410000L) {
									// Age is the current time minus the activity time, and the
									// bound 86,410,000 ms is one day of 86,400,000 ms plus 10,000;
									// an activity 2 days (172,800,000 ms) old fails this test and
									// lands in SEVENDAYS.
									impl.log
											.d(
													RemoteAccessImpl.TAG,
													"onRemoteAccessState, response contactActivity.getCount():"
															+ contactActivity
																	.getContacts()
															+ " ONE_DAY_IN_MILLISECONDS "
															+ (currentTime - activityTime));
									// A negative age, where the activity time lies after the
									// current time, also passes the first test and lands here.
									activityPeriod.put(ENabActivityPeriod.TODAY,
											nabActivityPeriod);
								} else if ((currentTime - activityTime) <= 691210000L) {
									impl.log
											.d(
													RemoteAccessImpl.TAG,
													"onRemoteAccessState, response contactActivity.getCount():"
															+ contactActivity
																	.getContacts()
															+ " SEVEN_LASTDAYS_IN_MILLISECONDS "
															+ (currentTime - activityTime));
									// The bound 691,210,000 ms equals seven days of 86,400,000 ms
									// plus 10,000 ms.
									activityPeriod.put(
											ENabActivityPeriod.SEVENDAYS,
											nabActivityPeriod);
								} else if ((currentTime - activityTime) <= 2678410000L) {
									impl.log
											.d(
													RemoteAccessImpl.TAG,
													"onRemoteAccessState, response contactActivity.getCount():"
															+ contactActivity
																	.getContacts()
															+ " THIRTY_LASTDAYS_IN_MILLISECONDS "
															+ (currentTime - activityTime));
									activityPeriod.put(
											ENabActivityPeriod.THIRTYDAYS,
											nabActivityPeriod);
								}
							}
							// The third bound of 2,678,410,000 ms is 31 days plus 10,000 ms; older
							// activities match no branch and are left out, and if none match, an
							// empty map is set as the value.
							result.setValue(activityPeriod);
						} else {
							impl.log
									.w(RemoteAccessImpl.TAG,
											"onRemoteAccessState, no response value");
						}

					}
				} else {
					impl.log.d(RemoteAccessImpl.TAG, "onRemoteAccessState, error = "
									+ error);
					// Error codes map the same way as in the user-directory listeners:
					// authentication gives 7, anything else gives 3.
					if (error == RemoteAccessRetCode.ERROR_AUTHENTICATION) {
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

	/**
	 * Receive and translates remote accounts results.
	 */
	static class RemoteAccountsListener extends CoreServiceListener
			implements UserDirectoryObserver {

		final RemoteAccessImpl impl;

		public RemoteAccountsListener(RemoteAccessImpl impl) {
			super(impl.log, impl.sdk);
			this.impl = impl;

			// Registers through the base class before getRemoteAccounts asks the user directory
			// for the accounts.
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

			// Only RETRIEVE_REMOTE_ACCOUNTS ends this operation; every other state is logged and
			// ignored, and the listener stays registered.
			if (state == UserState.RETRIEVE_REMOTE_ACCOUNTS) {
				try {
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
						// On success the accounts go into the extras under the key "nab_accounts",
						// not into the result value as in the other two listeners.
						Map<String, Object> extras = new HashMap<String, Object>();
						extras.put("nab_accounts", infos
								.get(UserStateKey.REMOTE_ACCOUNTS));
						result.setExtras(extras);
					} else {
						impl.log.d(RemoteAccessImpl.TAG, "Logout, error = " + error);
						// Authentication failure gives 7 and any other error gives 3, and
						// notifyResult then clears the observer so a repeated state reports
						// nothing.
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
}
