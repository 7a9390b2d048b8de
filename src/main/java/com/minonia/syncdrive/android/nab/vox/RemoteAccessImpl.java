package com.minonia.syncdrive.android.nab.vox;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.RemoteAccessApi;
import com.minonia.util.Log;

/**
 * Bridges the SDK callbacks to one pending IOperationObserver; only one operation can be
 * outstanding, since each call overwrites the shared observer field.
 */
public class RemoteAccessImpl implements RemoteAccessApi, SdkAccess.SdkListener {

	static final String TAG = RemoteAccessImpl.class.getSimpleName();
	Log log;
	SdkAccess sdk;
	private CoreServiceListener serviceListener;
	IOperationObserver observer;
	private RemoteAccessImpl$RemoteAccessListener activityListener;

	public RemoteAccessImpl(Log log, SdkAccess sdkAccess) {
		this.log = log;
		this.sdk = sdkAccess;

		// Registered at construction so onSdkStopped can fail a pending operation; release() must
		// be called to undo it.
		sdk.addListener(this);
	}

	public final void release() {
		sdk.removeListener(this);

		if (serviceListener != null) {
			serviceListener.unregister((UserDirectoryObserver) serviceListener);
			serviceListener = null;
		}

		if (activityListener != null) {
			activityListener.unregister();
			activityListener = null;
		}
	}

	/**
	 * When the SDK stops, any pending operation ends with result code 3, the same code the
	 * listeners use for non-authentication errors.
	 */
	@Override
	public final void onSdkStopped() {
		OperationResult result = new OperationResult();
		result.setResultCode(3);
		notifyResult(result);
	}

	/**
	 * Synchronized and clears the observer after notifying, so each operation's observer gets
	 * onEnd at most once even if the SDK stop and a listener race.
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
			// Observer is set before the listener is created and the request sent, because the
			// result callback may arrive before this method returns.
			this.observer = observer;
			serviceListener = new RemoteAccessImpl$PushTokenListener(this);
			sdk.getUserDirectory().setPushToken(token);
		} catch (UserDirectoryException e) {
			log.e(TAG, "setPushToken", e);
			// On failure the observer is cleared so no later callback reports into it; the caller
			// learns of the error only through the thrown NabException.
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
			serviceListener = new RemoteAccessImpl$RemoteAccountsListener(this);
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
			// The constructor registers itself with the SDK; the reference is kept so release()
			// can unregister it.
			activityListener = new RemoteAccessImpl$RemoteAccessListener(this);
			sdk.getRemoteAccess().refresh();
		} catch (Exception e) {
			log.e(TAG, "refreshActivity", e);
			this.observer = null;
			throw new NabException(e);
		}
	}
}
