/*
 * Base for file transfer operations: holds the file, the DV collaborators and a cancel flag, and
 * reports progress through a weakly held callback. Subclasses implement perform, cancel and
 * createResult. notifyProgress updates the shared ProgressInfo and forwards it to the callback
 * while the callback is still reachable.
 */
package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.util.Log;

import java.lang.ref.WeakReference;

public abstract class CreateFileOperation {
	protected final File file;
	/**
	 * Volatile, so a write from one thread is seen by other threads that read the flag.
	 */
	protected volatile boolean cancelled = false;
	protected ProgressInfo progress = new ProgressInfo();
	/**
	 * Weak reference, so this operation does not keep the callback alive; once the callback is
	 * collected, progress is still recorded but no one is notified.
	 */
	protected WeakReference<RemoteStorageManager.TransferCallback> callbackRef = null;

	protected final Log log;
	protected final DvConfiguration configuration;
	protected final CloudAuthHelper authHelper;
	protected final DvApi api;

	public CreateFileOperation(File file, final RemoteStorageManager.TransferCallback callback, final Log log, final DvConfiguration configuration, final CloudAuthHelper authHelper, final DvApi api) {
		this.file = file;
		this.log = log;
		this.configuration = configuration;
		this.authHelper = authHelper;
		this.api = api;
		this.callbackRef = new WeakReference<RemoteStorageManager.TransferCallback>(callback);
	}

	public abstract Object perform() throws AuthenticationException ;
	public abstract void cancel();
	public abstract File createResult(final Object object);

	/**
	 * Notify {@link RemoteStorageManager.TransferCallback} of progress.
	 * 
	 * @param increment
	 *            The part of the file have been transferred between the calling function and this.
	 */
	protected final void notifyProgress(final long increment) {
		log.debug("CreateFileOperation", "Uploads, bytesTransferred=%d (total=%d)", increment, progress.getTotal());

		RemoteStorageManager.TransferCallback callback = callbackRef == null ? null : callbackRef.get();

		// Progress is stored even when the callback is gone, so the ProgressInfo stays current.
		progress.setTransferred(increment);
		if (callback != null) {
			callback.onProgress(progress);
		}
	}
}
