/*
 * Target-side screen where the user picks which content to receive from a source device over
 * Wi-Fi, Android OTG or iOS OTG. onCreate starts inventory retrieval on a RetrievalTask thread,
 * whose outcome reaches finishInventoryRetrieval; that method either enables selection or shows a
 * connection-lost dialog. The transfer button leads through startTransfer and StartTransferTask to
 * handleTransfer and then, on the UI thread, to continueTransferAfterContentRetrieved, which
 * checks storage, selects categories and opens ClientInProgressActivity. transferInProgress,
 * inventoryStarted, fullContentRetrieved and the device-removed flags are shared between the UI
 * thread, the worker threads and the OTG callbacks.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectDynamicContentActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.DataCollectionPopulator;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.DataStorage;
import com.minonia.storage.factory.FileFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class ClientDynamicInventorySelectionActivity extends AbstractSelectDynamicContentActivity {
    /**
     * Application label from MctUtils, used as the download subfolder name and in the open-app and
     * pairing-failure messages.
     */
    String appLabel;
    /**
     * Filled by ClientDynamicInventorySelectionActivity$$InjectAdapter; onCreate and both storage
     * checks use these.
     */
    @Inject
    DataStorage mDataStorage;
    @Inject
    FileFactory mFileFactory;
    /**
     * Set once retrieval has started, at once in iOS OTG mode or otherwise after the responder
     * checks; deviceRemoved uses it to choose between stopping a running transfer and simply
     * closing.
     */
    AtomicBoolean inventoryStarted = new AtomicBoolean(false);
    /**
     * Written by deviceRemoved and read by RetrievalTask on its worker thread.
     */
    boolean otgDeviceRemoved = false;
    /**
     * Set only when an iOS device is unplugged before full content arrived; RetrievalTask then
     * picks the be and dW strings instead of the generic failure text.
     */
    boolean iosDeviceRemoved = false;

    /**
     * Called on the worker thread by RetrievalTask or on the UI thread from the media-encrypted
     * dialog, so the progress dialog, view refresh and failure dialog are posted with
     * runOnUiThread. On success it recomputes selections, enables selection and continues straight
     * to handleTransfer if the user already pressed transfer. On failure, OTG writes status 303,
     * while Wi-Fi calls onRetrievalFailed and writes 302, and then a connection-lost dialog is
     * posted.
     */
    static void finishInventoryRetrieval(ClientDynamicInventorySelectionActivity activity) {
        if (activity.fullContentRetrieved.get()) {
            activity.onRetrievalSucceeded();
            activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$DismissProgressRunnable(activity));
            // The OR-assignment keeps file sharing on once it is set, even if FileShareContent
            // reports otherwise later.
            activity.fileShareActive |= FileShareContent.getInstance().isFileShareMode();
            activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "full content retrieved, file sharing mode = %b",
                    Boolean.valueOf(activity.fileShareActive));
            // With a null adapter, selections keeps its previous value.
            if (activity.contentAdapter != null) {
                activity.selections = activity.filterSelections(activity.contentAdapter.getSelectedItems(), activity.sourceOs);
            }
            activity.setSelectionEnabled(true);
            activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$UpdateViewStateRunnable(activity));
            activity.mDataCollectionWrapper.getCollection().getFunctionalDuration().putInt("content_selection", 0);
            // True when startTransfer ran before full content arrived; the transfer then continues
            // without a second press of the button.
            if (activity.transferInProgress.get()) {
                activity.handleTransfer();
            } else {
                activity.mLog.info("MCT-UI-ClientDynamicInventorySelection",
                        "INVENTORY RETRIEVAL HAS FINISHED, WAIT FOR USER, TRANSITION TO FULL SELECTION");
            }
        } else {
            activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "showConnectionLostDialog - SOURCE");
            String title;
            String message;
            if (activity.isOtgModeActive()) {
                activity.mLog.warn("MCT-UI-ClientDynamicInventorySelection", "Content cannot be downloaded using OTG");
                title = activity.getString(R.string.dh);
                message = activity.getString(R.string.dg);
                activity.mDataCollectionWrapper.getCollection().getOtg().putString("status", "303");
            } else {
                activity.onRetrievalFailed();
                activity.mLog.warn("MCT-UI-ClientDynamicInventorySelection", "Content cannot be downloaded");
                title = activity.getString(R.string.dV);
                message = String.format(activity.getString(R.string.dU));
                activity.mDataCollectionWrapper.getCollection().getOtg().putString("status", "302");
            }
            activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$ConnectionLostRunnable(activity, title, message));
        }
    }

    /**
     * Only posts MediaEncryptedDialogRunnable, so RetrievalTask can request the dialog from its
     * worker thread.
     */
    static void showMediaEncryptedIosOtg(ClientDynamicInventorySelectionActivity activity, String title, String message) {
        activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$MediaEncryptedDialogRunnable(activity, title, message));
    }

    /**
     * Pairing, backup and connection-lost failures all end in showConfigurableDialog with the same
     * third argument, true.
     */
    static void showPairingFailedDialog(ClientDynamicInventorySelectionActivity activity, String title, String message, boolean z) {
        activity.showConfigurableDialog(title, message, true);
    }

    static void showBackupFailedDialog(ClientDynamicInventorySelectionActivity activity, String title, String message, boolean z) {
        activity.showConfigurableDialog(title, message, true);
    }

    static void showConnectionLostDialog(ClientDynamicInventorySelectionActivity activity, String title, String message, boolean z) {
        activity.showConfigurableDialog(title, message, true);
    }

    /**
     * Resets the shared static progressMessage; MediaEncryptedDialogRunnable calls it before
     * building its dialog.
     */
    static String clearLastDialogMessage(String message) {
        progressMessage = null;
        return null;
    }

    /**
     * Runs on the UI thread from handleTransfer. Returns false without side effects beyond logging
     * when the selected size does not fit; the caller then resets transferInProgress so the user
     * can deselect and retry.
     */
    static boolean continueTransferAfterContentRetrieved(ClientDynamicInventorySelectionActivity activity) {
        // The spinner value is stored as time_line_days and also passed as the timespan to every
        // selectCategory call below.
        int days = activity.transferSpinner.getSelectedValue();
        activity.setTimespan(days);
        activity.mLog.info("MCT-UI-ClientDynamicInventorySelection",
                "continueTransferAfterContentRetrieved: CHECK STORAGE SPACE");
        long sizeInBytes = activity.contentAdapter.getSizeInBytes();
        activity.mLog.info("MCT-UI-ClientDynamicInventorySelection",
                "continueTransferAfterContentRetrieved needed sizeInBytes: " + sizeInBytes);
        long deviceSpace = activity.mMobileContentTransferUtils.getAvailableSpace(new File(activity.mDataStorage.getDownloadRoot("MCT-UI-ClientDynamicInventorySelection")));
        activity.mLog.info("MCT-UI-ClientDynamicInventorySelection",
                "continueTransferAfterContentRetrieved available deviceSpace: " + deviceSpace);
        // Example: 8,000,000,000 bytes free and 3,000,000,000 selected leave 5,000,000,000;
        // canTransferSize receives both the remaining and the needed size, and remaining goes
        // negative when the selection exceeds free space.
        long remaining = deviceSpace - sizeInBytes;
        activity.mLog.info("MCT-UI-ClientDynamicInventorySelection",
                "continueTransferAfterContentRetrieved remaining remainingSpace: " + remaining);
        boolean allowed = activity.canTransferSize(remaining, sizeInBytes);
        activity.mLog.info("MCT-UI-ClientDynamicInventorySelection",
                "continueTransferAfterContentRetrieved allowTransfer allowed: " + allowed);
        if (allowed) {
            activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$PrepareTransferProgressRunnable(activity));
            // The async task runs setRemoteDataCollection in the background while this method
            // carries on.
            new ClientDynamicInventorySelectionActivity$NetworkDataAsyncTask(activity).execute(new Void[0]);
            // transfer_method is copied only when the remote collection has a non-empty value;
            // otherwise setAdditionalValue is not called.
            if (!TextUtils.isEmpty(activity.getRemoteCollectionValue("transfer_method"))) {
                activity.setAdditionalValue("transfer_method", activity.getRemoteCollectionValue("transfer_method"));
            }
            Date date = new Date();
            activity.mLog.info("MCT-UI-ClientDynamicInventorySelection",
                    "prepareTransfer(), Applying changes to local DC start_date=%s", date.toString());
            activity.mDataCollectionWrapper.getCollection().getApplication().setTransferStart(date);
            activity.mDataCollectionWrapper.getCollection().getFunctionalDuration().putLong("selected_payload", sizeInBytes);
            // Read from the adapter again; it comes from the same getSizeInBytes source as
            // sizeInBytes.
            activity.lastTransferSize = activity.contentAdapter.getSizeInBytes();
            if (activity.iosOtgMode) {
                initialEta = activity.computeInitialEta();
                activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "OTG initial_ETA:%d",
                        Long.valueOf(ContentTransferBaseActivity.initialEta));
            } else {
                // Example: 200 bytes selected with a wire estimate of 40 ms give an initial ETA of
                // 1000 ms, while 0 bytes keep the estimate as computed.
                initialEta = wireStatistic.calculateMilliseconds(activity.lastTransferSize);
                // show at least one second while there is something to transfer
                if (activity.lastTransferSize > 0L && initialEta < 1000L) {
                    initialEta = 1000L;
                }
            }
            activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "getEtaTimeValue sizeInBytes=%d, initial_ETA=%d",
                    Long.valueOf(sizeInBytes), Long.valueOf(initialEta));
            // Filtered again from the current selection, so the category choices and
            // updateSelections below match what is checked now.
            ArrayList<MctSelection> list = activity.filterSelections(activity.contentAdapter.getSelectedItems(), activity.sourceOs);
            for (MctSelection selection : list) {
                // messages are selected as their sms and mms parts
                if (!activity.isBulkCategory(selection.getKey()) && "messages.sync".equals(selection.getKey())) {
                    activity.mMobileContentTransfer.selectCategory("sms.sync", selection.isChecked(), days);
                    activity.mMobileContentTransfer.selectCategory("mms.sync", selection.isChecked(), days);
                    activity.mMobileContentTransfer.selectCategory("mms.sync.attachments", selection.isChecked(), days);
                    continue;
                }
                // Every other key, including a messages.sync that is a bulk category, is selected
                // under its own name with the chosen days.
                activity.mMobileContentTransfer.selectCategory(selection.getKey(), selection.isChecked(), days);
            }
            activity.mLog.info("MCT-UI-ClientDynamicInventorySelection",
                    "Update DataCollection before starting Client-In-Progress");
            new DataCollectionPopulator(activity.mDataCollectionWrapper.getCollection(), list, activity.mLog).updateSelections();
            // The in-progress screen opens only after the categories and the data collection are
            // updated; StartInProgressScreenRunnable also unsubscribes OTG before finishing this
            // activity.
            activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$StartInProgressScreenRunnable(activity));
        }
        return allowed;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // init runs before the download folder is created and before retrieval starts.
        init();
        setActionBarTitleRes(R.string.eT);
        hideNoView();
        appLabel = MctUtils.getAppLabel(getApplicationContext());
        // Creates the appLabel folder under the download root, including missing parents, before
        // any retrieval.
        mFileFactory.createFile(mDataStorage.getDownloadRoot("MCT-UI-ClientDynamicInventorySelection") + "/" + appLabel).mkdirs();
        recordTransferMethod();
        setupSelectionList();
        // Retrieval starts last, after the selection list has been set up.
        startInventoryRetrieval();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On every start, the shared Mct instance is set up for the target role and this activity
        // is registered for OTG attach and detach callbacks.
        Mct.getInstance().setSsid(getWifiSsid());
        Mct.getInstance().setSessionId(DataCollectorHandler.getAppSessionId());
        Mct.getInstance().setSourceMode(false);
        Mct.getInstance().setTargetMode(true);
        Mct.getInstance().setDeviceRole("target");
        Mct.getInstance().setOtgDeviceListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeOtgSession();
        trackScreen("TargetPhoneTransferOptions");
        refreshTransferButton();
    }

    @Override
    public void deviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice) {
        mLog.info(toString(), "ActivityTracer : %s OTG deviceAdded %s", "MCT-UI-ClientDynamicInventorySelection",
                usbDevice.getDeviceName());
    }

    @Override
    public void deviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice) {
        mLog.info(toString(), "ActivityTracer : %s OTG deviceRemoved", "MCT-UI-ClientDynamicInventorySelection");
        // Only flags are set here, plus a stop on Android. For iOS, a removal before full content
        // sets iosDeviceRemoved and a later one changes nothing. For Android, otgDeviceRemoved
        // tells RetrievalTask to finish; if inventory had started, the OTG transfer is stopped and
        // handleOtgDisconnect runs, otherwise closeOnDeviceRemoved runs.
        if (isIosOtgActive()) {
            mLog.info(toString(), "ActivityTracer : %s OTG deviceRemoved : ios process",
                    "MCT-UI-ClientDynamicInventorySelection");
            if (fullContentRetrieved.get()) {
                mLog.info(toString(), "ActivityTracer : %s OTG deviceRemoved : ios FullContentRetrieved",
                        "MCT-UI-ClientDynamicInventorySelection");
            } else {
                mLog.info(toString(), "ActivityTracer : %s OTG deviceRemoved : ios RetrievingContent",
                        "MCT-UI-ClientDynamicInventorySelection");
                iosDeviceRemoved = true;
            }
        } else {
            mLog.info(toString(), "ActivityTracer : %s OTG deviceRemoved : android process",
                    "MCT-UI-ClientDynamicInventorySelection");
            otgDeviceRemoved = true;
            if (inventoryStarted.get()) {
                OTGManager.getInstance().stopTransfer();
                handleOtgDisconnect();
            } else {
                closeOnDeviceRemoved();
            }
        }
    }

    @Override
    protected final void loadTransferLimit() {
        super.loadTransferLimit();
        // A limit of zero or less skips every check. A positive limit is kept on a whitelisted
        // SSID and also when the SSID is null, and is set to 0 when the SSID is not whitelisted;
        // for example, a limit of 500 MB on a network outside the whitelist becomes 0.
        if (this.transferLimitBytes > 0L) {
            String ssid = getWifiSsid();
            if (ssid == null) {
                mLog.info("MCT-UI-ClientDynamicInventorySelection", "SSID IS NULL, cannot determine transfer limit!");
            } else if (!mRoutersList.isWhitelisted(ssid)) {
                this.transferLimitBytes = 0L;
                mLog.info("MCT-UI-ClientDynamicInventorySelection",
                        "SSID=" + ssid + " is NOT in the whitelist, transfer has no limit!");
            } else {
                mLog.info("MCT-UI-ClientDynamicInventorySelection",
                        "SSID=" + ssid + " IS in the whitelist applying limit=" + this.transferLimitBytes);
            }
        }
    }

    /**
     * onStart puts Mct in target mode; the source-mode callbacks do nothing here.
     */
    @Override
    public void sourceModeStopped() {
    }

    @Override
    public void sourceModeStarted() {
    }

    @Override
    protected final int getDefaultSortIndex() {
        return 10;
    }

    protected final void updateSdCardFilecaches() {
    }

    protected final void instantiateSdCard() {
    }

    @Override
    protected final void notifyStatus(String message) {
    }

    protected final String getSubtitle() {
        return null;
    }

    @Override
    protected final void bindViews() {
        super.bindViews();
        // Spinner entries come from array resources j and k, and the default position comes from
        // integer resource e.
        transferSpinner.loadEntries(getBaseContext(), R.array.j, R.array.k);
        transferSpinner.setSelection(getResources().getInteger(R.integer.e));
    }

    @Override
    protected final int getTransferLimitMb() {
        return getResources().getInteger(R.integer.n);
    }

    @Override
    protected final boolean isContentSelectionEnabled() {
        // iOS OTG always disables content selection; otherwise resource al decides.
        return !isIosOtgActive() && getResources().getBoolean(R.bool.al);
    }

    @Override
    protected final String getTransferLimitText(long limitBytes) {
        return getString(R.string.bY);
    }

    @Override
    protected final List<TransferableCategory> getTransferableCategories(int timespan) {
        return mMobileContentTransfer.getCategories(timespan, false);
    }

    @Override
    protected final Map<String, Item> getItemMap() {
        return mMobileContentTransfer.getItemMap();
    }

    @Override
    protected final void setTimespan(int i) {
        // Stores the chosen days in the application section under time_line_days;
        // continueTransferAfterContentRetrieved passes the spinner value here.
        mDataCollectionWrapper.getCollection().getApplication().putInt("time_line_days", i);
    }

    @Override
    protected final boolean checkRequiredSize() {
        // Recomputes the size, the ETA text and, outside iOS OTG, the free space left after the
        // transfer, then colours the ETA; in iOS OTG mode it returns true without checking
        // storage.
        lastTransferSize = contentAdapter.getSizeInBytes();
        String eta = formatEtaForSize(lastTransferSize);
        String formatSize = MobileContentTransferUtils.formatSize(lastTransferSize);
        mLog.info("MCT-UI-ClientDynamicInventorySelection", "calc required Size=%s, %dB, ETA=%s", formatSize, Long.valueOf(lastTransferSize), eta);
        countTextView.setText(eta);
        headerTextView.setText(formatSize);
        this.summaryTextView.setText(getString(R.string.bL) + formatSize);
        long etaMillis;
        boolean canTransferSize;
        if (iosOtgMode) {
            etaMillis = computeInitialEta();
            // Static flag read by StartTransferTask, which then skips the fullContentRetrieved
            // check.
            iosOtgTransfer = true;
            canTransferSize = true;
        } else {
            iosOtgTransfer = false;
            // remainingSpace goes negative when the selection exceeds free space; the label then
            // stays unchanged and the ETA is forced to 0.
            remainingSpace = mMobileContentTransferUtils.getAvailableSpace(new File(mDataStorage.getDownloadRoot("MCT-UI-ClientDynamicInventorySelection"))) - lastTransferSize;
            mLog.info("MCT-UI-ClientDynamicInventorySelection", "remainingSpace: %d", Long.valueOf(remainingSpace));
            if (showRemainingSpace && remainingSpace > 0L) {
                String remainingSpaceText = MobileContentTransferUtils.formatSize(remainingSpace > 0L ? remainingSpace : 0L);
                transferLimitLabel.setText(remainingSpaceText);
            }
            etaMillis = remainingSpace > 0L ? wireStatistic.calculateMilliseconds(lastTransferSize) : 0L;
            canTransferSize = canTransferSize(remainingSpace, lastTransferSize);
        }
        // Colours are set only when an ETA exists as a number or as text.
        if (etaMillis > 0L || eta.length() > 0) {
            // colour the ETA by duration: up to 10 minutes, up to 20 minutes, longer
            int parseColor = Color.parseColor(getString(Integer.parseInt(String.valueOf(R.color.h))));
            // Example: etaMillis 900000 lies between 600000 and 1200000 and picks colour j; 0 with
            // a non-empty ETA text keeps the default h.
            if (etaMillis > 0L && etaMillis <= 600000L) {
                parseColor = Color.parseColor(getString(Integer.parseInt(String.valueOf(R.color.h))));
            } else if (etaMillis > 600000L && etaMillis <= 1200000L) {
                parseColor = Color.parseColor(getString(Integer.parseInt(String.valueOf(R.color.j))));
            } else if (etaMillis > 1200000L) {
                parseColor = Color.parseColor(getString(Integer.parseInt(String.valueOf(R.color.i))));
            }
            estimateTextView.setTextColor(parseColor);
            countTextView.setTextColor(parseColor);
        }
        return canTransferSize;
    }

    @Override
    public final String getReadableSizeTime(long size) {
        String formatSize = MobileContentTransferUtils.formatSize(size);
        mLog.info("MCT-UI-ClientDynamicInventorySelection", "Required Size: %s", formatSize);
        return formatSize;
    }

    @Override
    public final void markInitialized() {
        super.markInitialized();
    }

    @Override
    protected final void startTransfer() {
        mLog.info("MCT-UI-ClientDynamicInventorySelection", "prepare transfer");
        // The flag is set before the worker starts, so finishInventoryRetrieval, if it completes
        // meanwhile, carries on into handleTransfer; the disabled button blocks a second start.
        transferInProgress.set(true);
        transferButton.setEnabled(false);
        runOnUiThread(new ClientDynamicInventorySelectionActivity$ConnectingProgressRunnable(this));
        new Thread(new ClientDynamicInventorySelectionActivity$StartTransferTask(this)).start();
    }

    final void handleTransfer() {
        mLog.info("MCT-UI-ClientDynamicInventorySelection", "INVENTORY RETRIEVAL HAS FINISHED, HANDLING TRANSFER");
        // Selection is disabled first, and the rest runs on the UI thread through
        // HandleTransferRunnable; handleTransfer itself may be called from the retrieval or the
        // transfer worker thread.
        setSelectionEnabled(false);
        runOnUiThread(new ClientDynamicInventorySelectionActivity$HandleTransferRunnable(this));
    }

    @Override
    protected final void updateSelection(MctSelection mctSelection) {
    }

    @Override
    protected final boolean isMediaSelectionEnabled() {
        return getResources().getBoolean(R.bool.ay);
    }

    public final void showEmptyDialog() {
    }

    public final void showDriveSettings(int i) {
    }

    final void startInventoryRetrieval() {
        // Both flags are reset so a retry, such as the one from the low-battery dialog, starts
        // from a clean state; iosOtgMode is cached here and later read by RetrievalTask,
        // checkRequiredSize and continueTransferAfterContentRetrieved.
        transferInProgress.set(false);
        inventoryStarted.set(false);
        iosOtgMode = isIosOtgActive();
        if (iosOtgMode) {
            mLog.info("MCT-UI-ClientDynamicInventorySelection", "iOS-OTG MODE IS ACTIVE");
        } else if (isOtgModeActive()) {
            mLog.info("MCT-UI-ClientDynamicInventorySelection", "OTG MODE IS ACTIVE");
        } else {
            mLog.info("MCT-UI-ClientDynamicInventorySelection", "WIFI MODE IS ACTIVE");
        }
        // Each call starts another plain retrieval thread.
        new Thread(new ClientDynamicInventorySelectionActivity$RetrievalTask(this)).start();
    }
}
