package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.remoteaccess.IContactActivity;
import com.vallevel.api.remoteaccess.RemoteAccessException;
import com.vallevel.api.remoteaccess.RemoteAccessObserver;
import com.vallevel.api.remoteaccess.RemoteAccessRetCode;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.api.remoteaccess.RemoteAccessStateKey;
import com.minonia.syncdrive.android.nab.api.ENabActivityPeriod;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receive and translates refresh activity results.
 */
class RemoteAccessImpl$RemoteAccessListener implements RemoteAccessObserver {

	final RemoteAccessImpl impl;
	
	public RemoteAccessImpl$RemoteAccessListener(RemoteAccessImpl impl) {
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
				// On success the raw response value is replaced by a map of activity periods when
				// it is present.
				if (infos.get(RemoteAccessStateKey.RESPONSE_VALUE) != null) {
					long currentTime = System.currentTimeMillis();
					List<IContactActivity> listContactActivity = (ArrayList<IContactActivity>) infos
							.get(RemoteAccessStateKey.RESPONSE_VALUE);

					if (listContactActivity != null) {
						// Keyed by period, so if several activities fall in the same period the
						// last one in the list wins.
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
								impl.log
										.d(
												RemoteAccessImpl.TAG,
												"onRemoteAccessState, response contactActivity.getCount():"
														+ contactActivity
																.getContacts()
														+ " ONE_DAY_IN_MILLISECONDS "
														+ (currentTime - activityTime));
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
				// Authentication failures map to code 7, all other errors to 3, matching the user
				// directory listeners.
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
