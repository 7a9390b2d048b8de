/*
 * Lets the user pick local content and upload it to cloud storage within a fixed 1000 MB
 * allowance. onCreate swaps in the transfer object from MctLauncherWrapper and fetches cloud usage
 * info on a background thread. When usage info is missing or empty it first tries to create the
 * cloud repository, and either way it then posts the limit label and markInitialized to the UI
 * thread. checkRequiredSize measures the selection against the allowance, startTransfer moves
 * straight to ContentUploadInProgressActivity, and onTransferReady passes the data collection as
 * JSON to the transfer service.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectDynamicContentActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.datacollector.DataCollection;

import java.util.List;
import java.util.Map;

public class ContentUploadActivity extends AbstractSelectDynamicContentActivity {

    private static final String LOGTAG_EXT = "ContentUploadActivity[Dynamic]";

    /**
     * Written by the loader thread in onCreate and read only there. It stays null when the usage
     * lookup throws.
     */
    UsageInfo usageInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.Q);
        // Assigned before the loader thread starts, so the thread's getUsageInfo call uses this
        // instance, as do getItemMap and getTransferableCategories, which read the same field.
        mMobileContentTransfer = MctLauncherWrapper.getMobileContentTransfer();
        Thread loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed lookup is printed and otherwise ignored, which leaves usageInfo null so
                // the else branch runs.
                try {
                    usageInfo = mMobileContentTransfer.getUsageInfo("cloud");
                } catch (RemoteStorageManager.RemoteStorageManagerException exp) {
                    exp.printStackTrace();
                    exp.getMessage();
                }
                // A total of zero counts as invalid, the same as a null result.
                if(usageInfo != null && usageInfo.getTotal() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            transferLimitLabel.setText(MobileContentTransferUtils.formatSize(
                                    getTransferLimitMb() * 1024L * 1024L));
                            markInitialized();
                        }
                    } );
                } else {
                    mLog.log(LOGTAG_EXT, "UsageInfo is null or invalid, can not initialize activity");

                    // This is only attempted when a cloud manager is registered. A failed
                    // createRepository is logged, and initialization still goes ahead.
                    RemoteStorageManager remoteStorageManager =
                            Mct.getInstance().getRemoteStorageManagers().get("cloud");
                    if(remoteStorageManager != null) {
                        try {
                            remoteStorageManager.createRepository();
                        }
                        catch (RemoteStorageManager.RemoteStorageManagerException e) {
                            mLog.log(LOGTAG_EXT, "Exception in createRepository " + e.getMessage());
                        }
                    }
                    // Both branches end the same way, so the screen is marked initialized whether
                    // or not usage info was usable.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            transferLimitLabel.setText(MobileContentTransferUtils.formatSize(
                                    getTransferLimitMb() * 1024L * 1024L));
                            markInitialized();
                        }
                    } );
                }
            }
        });
        loaderThread.start();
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

    @Override
    public final void onDisconnected() {
    }

    @Override
    public final void onConnected(int networkType) {
    }

    /**
     * Count, status, limit text and limit label are hidden here. The spinner is loaded twice, and
     * the later load with R.array.c and R.array.d replaces the first, leaving the index from
     * R.integer.e selected.
     */
    @Override
    protected final void bindViews() {
        super.bindViews();
        transferSpinner.loadEntries(this.getBaseContext(),
                R.array.j, R.array.k);

        int limitIndex = getResources().getInteger(R.integer.e);
        transferSpinner.setSelection(limitIndex);

        summaryTextView.setText(R.string.N);
        limitTextView.setVisibility(View.GONE);
        countTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);
        transferLimitLabel.setVisibility(View.GONE);
        transferButton.setText(R.string.F);
        transferSpinner.loadEntries(this.getBaseContext(),
                R.array.c, R.array.d);
        limitIndex = getResources().getInteger(R.integer.e);
        transferSpinner.setSelection(limitIndex);
    }

    /**
     * Fixed upload allowance in megabytes. Wherever it is scaled, 1000 becomes 1000 * 1024 * 1024
     * = 1,048,576,000 bytes, and the long multipliers keep the product from overflowing int.
     */
    @Override
    protected final int getTransferLimitMb()
    {
        return 1000;
    }
    
    @Override
    protected final boolean isSetupRequired() {
        return true;
    }

    @Override
    protected final boolean isContentSelectionEnabled()
    {
        return getResources().getBoolean(R.bool.al);
    }
    
    /**
     * Returns false regardless of the sms flag.
     */
    @Override
    protected final boolean isDefaultSmsRequired(boolean sms)
    {
        return false;
    }

    @Override
    protected final boolean checkRequiredSize() {
        final long totalSize = contentAdapter.getSizeInBytes();
        final String readableSize = MobileContentTransferUtils.formatSize(totalSize);
        mLog.log(LOGTAG_EXT, "Required Size: %s, %db", readableSize, totalSize);
        countTextView.setText(formatEtaForSize(totalSize));
        headerTextView.setText(readableSize);
        // Remaining space is the allowance minus the selection, not device storage. For example, a
        // 300 MB selection (314,572,800 bytes) leaves 1,048,576,000 - 314,572,800 = 734,003,200
        // bytes. A selection over 1000 MB yields a negative value, which is passed as is to
        // canTransferSize.
        long freeSpace = getTransferLimitMb() * 1024L * 1024L - totalSize;
        mLog.log(LOGTAG_EXT, "remainingSpace: %d", freeSpace);
        final boolean proceed = canTransferSize(freeSpace, totalSize);
        return proceed;
    }

    /**
     * Formats limitBytes into the R.string.o template, unlike the restore screen's fixed text.
     */
    @Override
    protected final String getTransferLimitText(long limitBytes) {
        final String readableSize = MobileContentTransferUtils.formatSize(limitBytes);
        return getString(R.string.o, readableSize);
    }

    @Override
    protected final String getReadableSizeTime(long size) {
        mLog.log(LOGTAG_EXT, "getReadableSizeTime()");
        final String readableSize = MobileContentTransferUtils.formatSize(size);
        mLog.log(LOGTAG_EXT, "getReadableSizeTime(), " + readableSize);
        return readableSize;
    }

    /**
     * Uploads do not store the timespan; the call is only logged.
     */
    @Override
    protected final void setTimespan(int timespan) {
        mLog.log(LOGTAG_EXT, "setDataProviderTimeLineSpanValue(), empty implementation");
    }

    @Override
    protected final Map<String, Item> getItemMap() {
        return mMobileContentTransfer.getItemMap();
    }

    @Override
    protected final List<TransferableCategory> getTransferableCategories(final int timespan) {
        return mMobileContentTransfer.getCategories(timespan, true);
    }

    /**
     * There is no start date or progress dialog here: the upload screen hands off immediately.
     */
    @Override
    protected final void startTransfer() {
        startActivityAndFinish(ContentUploadInProgressActivity.class);
    }

    @Override
    protected final void updateSelection(MctSelection selection)
    {
        AlertDialog dlg = DialogFactory.createCustomAlertDialog(
                new DialogDetails(this, MessageType.WARNING, getString(R.string.fj, selection.getName()),
                        getString(R.string.fi, selection.getTransferred(), selection.getName(), selection.getCount(), selection.getName()), getString(R.string.fG), null));
        dlg.setOwnerActivity(this);
        dlg.show();
    }

    @Override
    protected final boolean isMediaSelectionEnabled()
    {
        return false;
    }
    
    /**
     * After the base handling, the collection is tagged with link_type cloud, serialized to JSON
     * text and handed to transferService. Any exception is logged and not rethrown.
     */
    @Override
    protected void onTransferReady()
    {
        super.onTransferReady();
        try {
            final DataCollection cp = mDataCollectionWrapper.getCollection();
            cp.getNetworking().putString("link_type", "cloud");
            final String dataCollText = cp.toJson().toString();
            transferService.setDataCollection(dataCollText);
        }
        catch (Exception exp)
        {
            mLog.e(LOGTAG_EXT, "ContentUploadActivity, setDataCollection", exp);
        }
    }
}
