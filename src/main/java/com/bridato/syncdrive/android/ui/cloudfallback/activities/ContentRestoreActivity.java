/*
 * Lets the user pick content from the cloud copy and restore it to the device. onCreate shows a
 * progress dialog and loads the cloud item collection and data collection on a background thread.
 * It then either marks the screen initialized on the UI thread or shows a failure dialog. The
 * other overrides are hooks of AbstractSelectDynamicContentActivity: bindViews sets restore
 * wording, checkRequiredSize compares the selection with free space under the public download
 * root, and startTransfer records the start date and moves on to RestoreInProgressActivity.
 * mDataStorage must be injected before checkRequiredSize runs.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectDynamicContentActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.storage.DataStorage;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ContentRestoreActivity extends AbstractSelectDynamicContentActivity {
    
    private static final String LOGTAG_EXT = "ContentRestoreActivity[Dynamic]";
    
    @Inject
    DataStorage mDataStorage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.s);
        showProgressDialogById(R.string.u);
        // The cloud lookups run off the UI thread, and every view change is posted back through
        // runOnUiThread because views may only be touched there.
        Thread loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ItemCollection itemCollection = mMobileContentTransfer.getItemCollection("cloud", createContentProgress());
                // A null item collection is the only failure case. A null data collection is just
                // logged, and the wrapper keeps whatever collection it already held.
                if (itemCollection == null) {
                    mLog.log(LOGTAG_EXT, "Got null itemCollection");
                } else {
                    DataCollection collection = mMobileContentTransfer.getDataCollection(createContentProgress());
                    if (collection != null) {
                        collection.getNetworking().putString("link_type", "cloud");
                        mDataCollectionWrapper.setDataCollection(collection);
                    } else {
                        mLog.log(LOGTAG_EXT, "Got null dataCollection");
                    }
                    // This runs in both inner cases, so link_type is set on whichever collection
                    // the wrapper holds after the possible swap.
                    mDataCollectionWrapper.getCollection().getNetworking().putString("link_type", "cloud");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContentRestoreActivity.this.dismissProgressDialog();
                        // markInitialized is called only on success. On failure the screen stays
                        // uninitialized behind the info dialog, and an update broadcast is sent
                        // first.
                        if (itemCollection != null) {
                            markInitialized();
                        } else {
                            MctUpdateBroadcast.sendEventWithDetail(getApplicationContext(), 25, "");
                            showInfoDialog("Restore Failed",
                                    "Not able to connect to cloud-possible authentication error or no contents found.");
                        }
                    }
                });
            }
        });
        loaderThread.start();
    }

    /**
     * Each call returns a new progress listener that overrides nothing, so load progress is not
     * reported anywhere.
     */
    private ContentProgress createContentProgress() {
        return new ContentProgress() {
        };
    }

    @Override
    protected final boolean isSetupRequired() {
        return true;
    }

    protected final String getSubtitle() {
        return "";
    }

    protected final void setStatusText(String text) {
    }

    protected final void onBeforeTransfer() {
    }

    protected final void onAfterTransfer() {
    }

    /**
     * Connection changes need no handling on this screen, so both network callbacks are empty.
     */
    @Override
    public final void onDisconnected() {
    }

    @Override
    public final void onConnected(int networkType) {
    }

    /**
     * Replaces the base texts with restore wording and hides the limit text and the spinner. It
     * still loads the spinner entries and selects the index from R.integer.a, so a default is
     * selected even while the spinner is hidden.
     */
    @Override
    protected final void bindViews() {
        super.bindViews();
        summaryTextView.setText(R.string.w);
        estimateTextView.setText(R.string.v);
        limitTextView.setVisibility(View.GONE);
        statusTextView.setText(R.string.t);
        // With getTransferLimitMb() returning 0, this label always shows a formatted size of zero
        // bytes until checkRequiredSize overwrites it.
        transferLimitLabel.setText(MobileContentTransferUtils.formatSize(
                getTransferLimitMb() * 1024L * 1024L));
        transferButton.setText(R.string.j);
        transferSpinner.loadEntries(this.getBaseContext(),
                R.array.b, R.array.d);
        int limitIndex = getResources().getInteger(R.integer.a);
        transferSpinner.setSelection(limitIndex);
        transferSpinner.setVisibility(View.GONE);
    }

    /**
     * Zero here is only used for the label; the space check in checkRequiredSize uses device
     * free space instead.
     */
    @Override
    protected final int getTransferLimitMb() {
        return 0;
    }

    @Override
    protected final boolean isContentSelectionEnabled()
    {
        return getResources().getBoolean(R.bool.al);
    }

    /**
     * Ignores limitBytes and returns the same fixed resource string every time.
     */
    @Override
    protected final String getTransferLimitText(long limitBytes) {
        return getString(R.string.r);
    }

    @Override
    protected final String getReadableSizeTime(long size) {
        mLog.log(LOGTAG_EXT, "getReadableSizeTime()");
        final String readableSize = MobileContentTransferUtils.formatSize(size);
        mLog.log(LOGTAG_EXT, "Required Size: %s", readableSize);
        return readableSize;
    }

    @Override
    protected final List<TransferableCategory> getTransferableCategories(final int timespan) {
        return mMobileContentTransfer.getCategories(timespan, true);
    }

    @Override
    protected final Map<String, Item> getItemMap() {
        return mMobileContentTransfer.getItemMap();
    }

    /**
     * Stores the chosen timespan under time_line_days in the application section of the wrapper's
     * current collection.
     */
    @Override
    protected final void setTimespan(int timespan) {
        mDataCollectionWrapper.getCollection().getApplication().putInt("time_line_days", timespan);
    }

    @Override
    protected final boolean checkRequiredSize() {
        final long size = contentAdapter.getSizeInBytes();
        final String readableSize = MobileContentTransferUtils.formatSize(size);
        mLog.log(LOGTAG_EXT, "Required Size=%s, %dB, ETA=%s",
                readableSize, size, formatEtaForSize(size));

        countTextView.setText(formatEtaForSize(size));
        headerTextView.setText(readableSize);
        File datadirectory = new File(mDataStorage.getPublicDownloadRoot(LOGTAG_EXT));

        long freeSpace = mMobileContentTransferUtils.getFreeSpace(datadirectory);
        // The label shows the remainder clamped at zero, but canTransferSize receives the
        // unclamped, possibly negative value. Example: 500 MB free and an 800 MB selection give
        // -300 MB, so the label shows zero and canTransferSize gets the negative figure.
        freeSpace -= size;
        final String limitSize = MobileContentTransferUtils.formatSize(freeSpace > 0 ? freeSpace : 0);
        transferLimitLabel.setText(limitSize);

        mLog.log(LOGTAG_EXT, "remainingSpace: %d", freeSpace);
        final boolean proceed = canTransferSize(freeSpace, size);
        return proceed;
    }

    @Override
    protected final void startTransfer() {
        // The start date is written into the collection before the next screen is started.
        final Date currentDate = new Date();
        mLog.log(LOGTAG_EXT, "prepareTransfer(), Applying changes to DB. local start_date=%s", currentDate.toString());
        mDataCollectionWrapper.getCollection().getApplication().setTransferStart(currentDate);
        showProgressDialogById(R.string.u);
        // The worker thread does no work of its own. It only posts back to the UI thread, which
        // dismisses the progress dialog and replaces this screen with RestoreInProgressActivity.
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        startActivityAndFinish(RestoreInProgressActivity.class);
                    }
                });
            }
        });
        sendThread.start();
    }

    /**
     * Shows a warning built from the selection's name, transferred amount and count, owned by this
     * activity. The selection itself is not changed here.
     */
    @Override
    protected final void updateSelection(MctSelection selection) {
        AlertDialog dlg = DialogFactory.createCustomAlertDialog(
                new DialogDetails(this, MessageType.WARNING, getString(R.string.dH, selection.getName()),
                        getString(R.string.dG, selection.getTransferred(), selection.getName(), selection.getCount(), selection.getName()), getString(R.string.fG), null));
        dlg.setOwnerActivity(this);
        dlg.show();
    }

    /**
     * Media selection is on for restore, unlike the upload screen.
     */
    @Override
    protected final boolean isMediaSelectionEnabled() {
        return true;
    }
}
