/*
 * Shows live progress for a content transfer run by a bound transfer service, and leaves the
 * screen layout and reactions to subclasses. onCreate builds the views and seeds wireStatistic.
 * onTransferReady then registers the progress receiver and starts the transfer. Each progress
 * broadcast's "progress" bundle is passed to a Handler as message 245. The handler merges wire
 * statistics, counts errors, works out an ETA and the current category, then calls
 * updateProgressUi, onTransferCorrupted or onConnectionLost. Stopping, resuming and finishing call
 * the service on new threads, so remote calls stay off the caller's thread.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.utilities.WireStatistic;

public abstract class AbstractTransferInProgressActivity extends ContentTransferBaseActivity {

    public AbstractTransferInProgressActivity() {
		super();
	}

	/**
	 * Running total of item_error_count over consecutive updates. An update that reports no errors
	 * resets it to 0.
	 */
	int errorCount = 0;

    /**
     * Once errorCount reaches this, progress updates stop reaching the UI. For example, updates
     * reporting 4, 3 and 3 errors bring it to 10, and the handler takes the lost-connection
     * branch.
     */
    private final int maxErrors = 10;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Created lazily by registerProgressReceiver. It is kept after unregisterProgressReceiver, so
     * registering again reuses it.
     */
    Handler progressHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before initTransferViews runs.
		setTransferLayout();
		setActionBarTitleRes(R.string.eJ);
		initTransferViews();
		try {
			// Seeds wireStatistic with the service's current rate so early ETAs have a sample. A
			// RemoteException is swallowed, which leaves the statistics unseeded.
			if (transferService != null && transferService.getBytesPerSecond() > 0) {
				wireStatistic.add(1000, transferService.getBytesPerSecond());
				mLog.debug(LOG_TAG, "accumulate perceived service speed=%d (bytes/sec)", transferService.getBytesPerSecond());
			}
		} catch (RemoteException e) {
		    // just eat it
		}
		
	}

	@Override
	protected void onDestroy() {
	    // The receiver exists only if registerProgressReceiver ran. Unregistering happens before
	    // super.onDestroy.
	    if(broadcastReceiver != null) {
	        // getInstance is called with this context before the static unregister call, the same
	        // pairing used when registering.
	        MCTBroadcastManager.getInstance(this);
	        MCTBroadcastManager.unregisterReceiver(broadcastReceiver);
	    }
	    super.onDestroy();
	}
	
	/**
	 * Listens for the progress broadcasts (createProgressFilter) and makes the handler that turns
	 * them into updateProgressUi calls. onTransferReady calls it before starting the transfer.
	 */
	protected final void registerProgressReceiver() {
            IntentFilter progressFilter = createProgressFilter();
            // Both null checks keep repeated calls from registering a second
            // receiver or replacing the handler.
            if(broadcastReceiver == null) {
                broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        // Message code 245 is the only what value the handler below acts on. The
                        // bundle is forwarded unchanged.
                        Message progressMsg = progressHandler.obtainMessage(245);
                        progressMsg.setData(intent.getBundleExtra("progress"));
                        progressHandler.sendMessage(progressMsg);
                    }
                };

                MCTBroadcastManager.getInstance(this);
                MCTBroadcastManager.registerReceiver(broadcastReceiver, progressFilter);
            }

            if(progressHandler == null) {
                // Handler(Callback) binds to the looper of the thread calling
                // registerProgressReceiver, so handleMessage runs there.
                progressHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message progressMsg) {
                        boolean isHandled = false;
                        switch (progressMsg.what) {
                            case 245:
                                Bundle progressBundle = progressMsg.getData();
                                // A CORRUPTED last exception goes to onTransferCorrupted, and the
                                // rest of the update is skipped.
                                String exception = progressBundle.getString("item_last_exception", "");
                                if(exception != null && exception.contentEquals("CORRUPTED")){
                                	onTransferCorrupted();
                                }else{
	                                Status transferStatus = (Status) progressBundle.getSerializable("item_status");
	                                AllTransferableCategories tallies = (AllTransferableCategories) progressBundle.getSerializable("tallies");
	                                String transferableCategoryName = progressBundle.getString("item_category_name");
	                                WireStatistic itemStats =
	                                        (WireStatistic) progressBundle.getSerializable("wireStatistic");
	                                if (itemStats != null) {
	                                    wireStatistic.add(itemStats);
	                                }
	                                // A missing count reads as 0, which counts as a clean update
	                                // and resets errorCount.
	                                int newErrors = progressBundle.getInt("item_error_count");
	                                if (newErrors > 0) {
	                                    errorCount += newErrors;
	                                    int extendedError = progressBundle.getInt("item_extended_error", 0);
	                                    mLog.debug(LOG_TAG, "item error #%d reported, extended err=%d, last exception=%s", errorCount, extendedError, exception);
	                                    if (extendedError > 0){
	                                        mDataCollectionWrapper.getCollection().getErrors().recordError(extendedError);
	                                    }
	                                } else {
	                                    errorCount = 0;
	                                }

	                                // When the broadcast carries a status but no tallies, they are
	                                // rebuilt from the status categories. If both are absent,
	                                // tallies stays null and the update is treated as a lost
	                                // connection.
	                                if (transferStatus != null && tallies == null) {
	                                    tallies = mMobileContentTransferUtils.getTransferableCategories(transferStatus.getCategories());
	                                }

	                                if (tallies != null && errorCount < maxErrors) {
	                                    long totalSize = tallies.getSizeInBytes();
	                                    long transferedSize = tallies.getBytesTransferred();
	                                    long remainingSize = tallies.getBytesRemaining();
	
	                                    long eta = wireStatistic.calculateMilliseconds(remainingSize);
	                                    // if we do not have raw wire stats then rely on the provided ETA
	                                    if (itemStats == null && transferStatus != null) {
	                                        eta = transferStatus.getEta();
	                                    }
	
	                                    // if there are bytes left, then indicate this and surface the progress (up to 100%, but not
	                                    // actually reaching 100% unless zero bytes remain)
	                                    if (remainingSize > 0) {
	                                        // For example, an estimate of 0 ms with 5 bytes still
	                                        // remaining becomes 1000 ms.
	                                        eta = eta + 1000;
	                                    }
	
	                                    TransferableCategory currentCategory = null;
	                                    if (!TextUtils.isEmpty(transferableCategoryName)) {
	                                        // Names that isMessageCategory accepts are
	                                        // merged into a single "messages.sync" category that
	                                        // sums count, size, remaining and transferred files
	                                        // over every matching tally. Any other name is looked
	                                        // up exactly.
	                                        if (!MobileContentTransferUtils.isMessageCategory(transferableCategoryName)) {
	                                            // With no exact name match, currentCategory stays
	                                            // null and null is passed to updateProgressUi. An
	                                            // empty category name gives null as well.
	                                            for (int it = 0; it < tallies.size(); ++it) {
	                                                if (tallies.get(it).getName().equals(transferableCategoryName)) {
	                                                    currentCategory = tallies.get(it);
	                                                    break;
	                                                }
	                                            }
	                                        } else {
	                                            // Example: two matching tallies with counts 3 and 2,
	                                            // sizes 100 and 50, and remaining 40 and 10 merge
	                                            // into count 5, size 150 and remaining 50.
	                                            int currentTaliesSize = 0, currentTaliesTransferredFiles = 0;
	                                            long currentTaliesTransferredSize = 0, currentTaliesBytesRemained = 0;
	                                            for (int it = 0; it < tallies.size(); ++it) {
	                                                final TransferableCategory talie = tallies.get(it);
	                                                if (MobileContentTransferUtils.isMessageCategory(talie.getName())) {
	                                                    currentTaliesSize += talie.getCount();
	                                                    currentTaliesTransferredSize += talie.getSizeInBytes();
	                                                    currentTaliesBytesRemained += talie.getRemaining();
	                                                    currentTaliesTransferredFiles += talie.getTransferredFiles();
	                                                }
	                                            }
	                                            // The constructor receives, in order, the summed
	                                            // counts, the summed getSizeInBytes values and the
	                                            // summed remaining values.
	                                            currentCategory = new TransferableCategory("messages.sync", currentTaliesSize,
	                                                    currentTaliesTransferredSize, currentTaliesBytesRemained);
	                                            currentCategory.setTransferredFiles(currentTaliesTransferredFiles);
	                                        }
	                                    }
	                                    updateProgressUi(tallies, eta, currentCategory, transferedSize, totalSize);
	                                    mLog.debug(LOG_TAG, "updateProgress(UI): wirestats bytes remaining=%d, eta=%d, formatted=%s",
	                                            remainingSize, eta, mMobileContentTransferUtils.formatEta(eta));
	                                } else if (!isOtgModeActive()) {
	                                    // last transfer has stopped, determine and collect key stats
	                                    String commonError = "Unavail";
	                                    if (transferStatus != null) {
	                                        // The logged status is "Unavail" with no status object
	                                        // and "Undef" when the status value is null.
	                                        commonError = transferStatus.getStatus() == null ? "Undef" : transferStatus.getStatus().toString();
	                                    }
	                                    mLog.debug(LOG_TAG, "updateProgress(LOST CONNECTION): status=%s, countedErrors=%d", commonError,
	                                            errorCount);
	
	                                    onConnectionLost();
	                                }
                                }
                                // Every 245 message counts as handled, even a skipped one. Any
                                // other what value returns false.
                                isHandled = true;
                                break;
                        }
                        return isHandled;
                    }
                });
            }
	}

	/** Stops listening for progress broadcasts until registerProgressReceiver runs again. */
	protected final void unregisterProgressReceiver() {
	    if (broadcastReceiver != null) {
	        MCTBroadcastManager.getInstance(this);
	        MCTBroadcastManager.unregisterReceiver(broadcastReceiver);
	        // Clearing the field lets a later registerProgressReceiver register a fresh receiver.
	        broadcastReceiver = null;
	    }
	}

	@Override
	protected void onTransferReady() {
	    try {
	        // The receiver is registered before starting, so the service's first progress
	        // broadcasts are caught.
	        registerProgressReceiver();

	        // The OTG path calls the service directly and skips the Wi-Fi check in startTransfer.
	        // Without a bound service and outside OTG, startTransfer does nothing.
	        if(isOtgModeActive() && transferService != null) {
	            transferService.startTransfer(mMobileContentTransferUtils.getTransferDirectory().getAbsolutePath(),
	                    "com.minonia.p2p.TRANSFER_PROGRESS",
	                    "com.minonia.p2p.CANCEL_RESTORE", 5120,
	                    shouldNotifyProgress(), shouldRetryOnFailure());
	        } else {
	            startTransfer();
	        }
	    } catch (RemoteException e) {
	        mLog.debug(LOG_TAG, "ERROR, onServiceConnected()", e);
	    }
	}

    /**
     * Called by the handler when tallies are missing or errors reach maxErrors outside OTG mode,
     * and by startTransfer without Wi-Fi.
     */
    protected abstract void onConnectionLost();

	/**
	 * Gets the tallies, the ETA in ms, the current category (possibly null or a merged
	 * "messages.sync" one) and the byte totals from the tallies.
	 */
	protected abstract void updateProgressUi(AllTransferableCategories tallies, long eta,
    		TransferableCategory currentCategory, long transferedSize, long totalSize);
    
    /**
     * Passed as the fifth argument to both service startTransfer calls.
     */
    protected abstract boolean shouldNotifyProgress();

    /**
     * Passed as the last argument to both service startTransfer calls.
     */
    protected abstract boolean shouldRetryOnFailure();

    protected abstract void setTransferLayout();

    /**
     * Runs in onCreate, after setTransferLayout and before the service rate is sampled.
     */
    protected abstract void initTransferViews();

    /**
     * Runs instead of any progress update when item_last_exception is "CORRUPTED".
     */
    protected abstract void onTransferCorrupted();

    protected IntentFilter createProgressFilter() {
        // Subclasses may widen this filter. The action matches the progress action passed to the
        // service's startTransfer, so its broadcasts reach the receiver.
        return new IntentFilter("com.minonia.p2p.TRANSFER_PROGRESS");
    }

    /**
     * Does nothing without a bound service. If mWifiStatusProvider.isWifiConnected() is false it calls
     * onConnectionLost instead of starting.
     */
    public void startTransfer() throws RemoteException {
        if (transferService != null) {
        	if (!mWifiStatusProvider.isWifiConnected()) {
        		onConnectionLost();
            } else {
                // The same arguments as the OTG branch of onTransferReady.
                transferService.startTransfer(mMobileContentTransferUtils.getTransferDirectory().getAbsolutePath(),
                        "com.minonia.p2p.TRANSFER_PROGRESS",
                        "com.minonia.p2p.CANCEL_RESTORE", 5120,
                        shouldNotifyProgress(), shouldRetryOnFailure());
            }
        }
    }

    protected final void resumeRestore() {
        if (transferService != null) {
            // Logs the caller's stack trace text before the remote call starts on a new thread.
            mLog.debug(LOG_TAG, "prepare and start resumeRestore=%s", MctUtils.getStackTraceText());
            new Thread(new Runnable() {
                public void run() {
                    try {
                        transferService.resumeRestore();
                    } catch (RemoteException e) {
                        mLog.error(LOG_TAG, "Exception in resumeRestore");
                    }
                }
            }).start();
        }
    }
    
    public final void stopTransfer() {
        // The service is checked inside the thread, so a null service only ends the thread. Any
        // exception is logged at debug level.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (transferService != null) {
                        transferService.stopTransfer();
                        mLog.debug(LOG_TAG, "stopTransfer() was executed");
                    }
                } catch (Exception e) {
                    mLog.debug(LOG_TAG, "ERROR stopTransfer()", e);
                }
            }
        });
        thread.start();
    }

    /**
     * Calls transferService.stop() off the UI thread. A null service is ignored and errors are only
     * logged.
     */
    static class StopTransferRunnable
      implements Runnable
    {
      /**
       * Read in run to reach the service and logger. Each run dereferences it, so it must point to
       * an activity first.
       */
      AbstractTransferInProgressActivity activity;

      public void run()
      {
        try
        {
          if (activity.transferService != null)
          {
        	  // Returning right after the call means the error log only runs when stop() throws.
        	  activity.transferService.stop();
            return;
          }
        }
        catch (Exception e)
        {
          activity.mLog.error(ContentTransferBaseActivity.LOG_TAG, "ERROR pauseTransfer()");
        }
      }
    }

    /**
     * Calls transferService.finish() off the UI thread. A null service is ignored and errors are only
     * logged.
     */
    static class FinishTransferRunnable
      implements Runnable
    {
      /**
       * Read in run to reach the service and logger. Each run dereferences it, so it must point to
       * an activity first.
       */
      AbstractTransferInProgressActivity activity;

      public void run()
      {
        try
        {
          if (activity.transferService != null)
          {
        	  // Returning right after the call means the error log only runs when finish() throws.
        	  activity.transferService.finish();
            return;
          }
        }
        catch (Exception e)
        {
          activity.mLog.error(ContentTransferBaseActivity.LOG_TAG, "ERROR pauseTransfer()");
        }
      }
    }
}
