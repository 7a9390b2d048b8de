/*
 * Builds a content-selection screen for a device-to-device transfer. It turns the source's
 * inventory into a list of category rows that the user checks before starting the transfer.
 * Partial inventories arrive as broadcasts of "key:count:status;" entries: the first one builds
 * the adapter, and later ones update the counts of existing rows. A full inventory, read from
 * getItemMap and getTransferableCategories, rebuilds the list through loadFinalAdapter. Each load
 * fills a map keyed by category that starts with placeholder rows, has found, denied or
 * non-transferable rows written over them, and ends with its non-transferable rows collapsed into
 * one. Categories the user cannot send are also switched off in mMobileContentTransfer, and three
 * inherited flags carry the messages, contacts and call-log choices through to
 * confirmAndStartTransfer.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity;
import com.bridato.syncdrive.android.ui.util.UiUtils;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.ui.adapters.ContentSelectionAdapter;
import com.minonia.mct.ui.adapters.MctSelection;

import com.minonia.mct.ui.controls.TransferContentSpinner;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Subclasses supply the inventory through getItemMap and getTransferableCategories. They supply
 * sizes and limits through getReadableSizeTime, getTransferLimitMb, getTransferLimitText and
 * checkRequiredSize, and the transfer itself through startTransfer and setTimespan. The loading,
 * permission and button flow stays in this class. Every view field is null until bindViews runs
 * inside onCreate, so nothing that touches a view may run before that.
 */
public abstract class AbstractSelectDynamicContentActivity extends MctContentRetrievingAbstractActivity
{
    /**
     * Rows sent to the server by requestUserInventory. setupSelectionList creates the list empty,
     * and it is null until then; continueContentRetrieving checks for that null before starting a
     * request.
     */
    public ArrayList<MctSelection> selections;

    /**
     * When positive, and neither file sharing nor a required-size check applies, updateViewState
     * shows the loading state instead of the empty state.
     */
    public long pendingItemCount;

    /**
     * Read from sourceInfo in onCreate, and false when there is none. While it is set,
     * buildSelectionMap adds no placeholder rows and partial loads leave out bulk rows whose count
     * is zero. loadFinalAdapter adds no messages, contacts or call-log rows.
     */
    public boolean fileSharingMode;

    /**
     * Passed as the sort index to MctUpdateBroadcast.buildAndSendEvent at the end of a partial
     * load. Subclasses may override it; this base returns -1.
     */
    protected int getDefaultSortIndex() {
        return -1;
    }

    /**
     * Injected dependencies.
     */

    @Inject
    protected DebugProperties mDebugProperties;

    @Inject
    protected ToastFactory mToastFactory;

    @Inject
    protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;

    protected View progressContainer;

    protected View selectAllContainer;

    protected Button transferButton;

    protected Button secondaryButton;

    protected TextView headerTextView;

    protected TextView summaryTextView;

    protected TextView estimateTextView;

    protected TextView limitTextView;

    protected TextView detailTextView;

    protected TextView footerTextView;

    protected ListView listView;

    protected View emptyView;

    protected View controlsContainer;

    protected TextView statusTextView;

    protected TextView countTextView;

    protected TextView limitValueView;

    protected boolean hasSizeLabels;

    /**
     * Reset on every onResume. The first partial inventory after each resume therefore calls
     * onPartialInventoryStarted again, which sends event 7 again.
     */
    boolean isPartialInventoryAvailable = false;

    public TransferContentSpinner transferSpinner;

    public TextView transferLimitLabel;

    protected ContentSelectionAdapter.OnItemListener onItemListener;

    protected List<String> supportedCategories;

    public ContentSelectionAdapter contentAdapter;

    public QRCode.Os sourceOs;

    public boolean useMediaEstimate = false;

    /**
     * While false, checkEnableTransferButton posts its check to the main thread. Once true, that
     * check is skipped entirely.
     */
    public AtomicBoolean inventoryLoaded = new AtomicBoolean(false);

    /**
     * Cleared in onCreate when setup is still required. onPrepareOptionsMenu copies it onto the
     * menu item and also returns it.
     */
    private boolean transferMenuEnabled = true;

    /**
     * Read from a resource flag. It decides whether onCreateOptionsMenu inflates a menu at all,
     * and whether choosing a menu item starts the transfer.
     */
    private boolean useActionBarItem;

    /**
     * Set when a partial or final load adds a non-transferable row. With errorDialogShown false
     * and otgTransferFlag true, it makes confirmAndStartTransfer show the warning dialog before
     * going on.
     */
    private boolean hasNonTransferrableItems = false;

    protected long lastTransferSize;

    /**
     * Holds megabytes only between the first two statements of loadTransferLimit, and bytes from
     * then on. A value of zero or less turns off the size check in canTransferSize.
     */
    protected long transferLimitBytes;

    /**
     * Set when the warning dialog is shown, so a second press on Transfer skips the dialog and
     * goes straight on.
     */
    boolean errorDialogShown = false;

    public AtomicBoolean transferInProgress = new AtomicBoolean(false);

    /**
     * Read from a resource flag. When true, rows are created unchecked and the three transfer
     * flags start false. initializeSelectedDataCategories then pushes the user's own choices to
     * mMobileContentTransfer.
     */
    protected boolean autoCheckDisabled = false;

    /**
     * True from onCreate when no setup is required, otherwise only after markInitialized runs.
     * confirmAndStartTransfer does nothing while it is false.
     */
    boolean isInitialized = false;

    /**
     * Cleared just before the inventory request in requestUserInventory and set again in its
     * finally block, so other threads can see that a request is in flight. It is volatile so that
     * cross-thread read sees the latest value.
     */
    protected volatile boolean inventoryRequestDone = true;

    /**
     * A new receiver is created in each onResume and unregistered in onPause, so progress
     * broadcasts reach this screen only while it is in the foreground.
     */
    private BroadcastReceiver contentProgressReceiver;

    /** Set once the source's full inventory has been retrieved. */
    public final AtomicBoolean fullContentRetrieved = new AtomicBoolean(false);

    /** Free space under the download root once the selected size is taken off, in bytes. */
    protected long remainingSpace;

    /** The source is an iPhone linked over OTG: its backup is read instead of a peer inventory. */
    public boolean iosOtgMode;

    /** The current selection comes from an iOS OTG backup, so its transfer skips the space check. */
    public static boolean iosOtgTransfer;

    /** Whether the free space left after the selection is shown. */
    protected boolean showRemainingSpace;

    @Override
    protected final Object getLogTag()
    {
        return "MCT_SelectContent";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A screen that needs setup starts uninitialized. The Transfer button and the menu are
        // locked at the end of this method until markInitialized runs.
        isInitialized = !isSetupRequired();

        setContentView(R.layout.mct_activity_select_content);

        autoCheckDisabled = getResources().getBoolean(R.bool.mct_ui_auto_selection_disabled);

         if (isOtgModeActive()) {
            mLog.debug("MCT-UI-AbstractSelectDynamicContent", "OTG device pairing started");
            MctUpdateBroadcast.sendEvent(getApplicationContext(), 31);
             if (isOtgSourceActive())
                 MctUpdateBroadcast.sendEvent(getApplicationContext(), 34);
        }

        // The three inherited flags follow the auto-check setting. With auto selection on,
        // messages, contacts and call logs start out wanted, and later loads can clear a flag when
        // a permission, count or scan result rules that category out.
        activeTransferFlag = !autoCheckDisabled;
        otgTransferFlag = !autoCheckDisabled;
        wifiTransferFlag = !autoCheckDisabled;

        useActionBarItem = getResources().getBoolean(
                R.bool.mct_ui_use_action_bar_item);

        // indicates whether file sharing has been requested
        fileSharingMode = sourceInfo != null ? sourceInfo.isFileSharing() : false;
        mLog.debug("MCT-UI-AbstractSelectDynamicContent", "file sharing mode = %b", fileSharingMode);

        sendPermissionFlags();

        // The extras may carry the source OS and the server IP. With no extras at all, these fall
        // back to unknown and an empty string. A bundle without the OS key leaves sourceOs null,
        // which the unknown check below does not change; the log call handles that null.
        Bundle localExtras = getIntent().getExtras();
        if (localExtras != null) {
            sourceOs = (QRCode.Os) localExtras.get("SOURCE_PARAMETER_QRCODE_OS_OBJ");
            serverIp = (String) localExtras.get("SOURCE_PARAMETER_QRCODE_IP_OBJ");
        } else {
            sourceOs = QRCode.Os.unknown;
            serverIp = "";
        }

        // An unknown OS is taken to be android, except when an OTG source is active; then it stays
        // unknown.
        if (sourceOs == QRCode.Os.unknown) {
            if (!isOtgSourceActive()) {
                sourceOs = QRCode.Os.android;
            }
        }
        mLog.debug("MCT-UI-AbstractSelectDynamicContent", "SOURCE OS == %s, TARGET manufacturer == %s",
                sourceOs != null ? sourceOs.toString() : "NULL, ie UNKNOWN", Build.MANUFACTURER);

        supportedCategories = Arrays.asList(getResources().getStringArray(
                R.array.mct_supported_target_categories));

        // call to check permissions ...
        mPermissionHelper.checkPermissions();

        // Views must be bound before the lock below touches transferButton and emptyView.
        bindViews();

        if (isInitialized) {
            markInitialized();
        } else {
            transferButton.setEnabled(false);
            transferButton.setClickable(false);
            transferMenuEnabled = false;
            invalidateOptionsMenu();
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        relaunchAndExit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPartialInventoryAvailable = false;
        // MCTBroadcastManager registration is static; the receiver listens only for the
        // content-progress action, and every such intent goes to handleContentProgress.
        contentProgressReceiver = new AbstractSelectDynamicContentActivity$ContentProgressReceiver(this);
        MCTBroadcastManager.getInstance(getApplicationContext());
        MCTBroadcastManager.registerReceiver(contentProgressReceiver,
                new IntentFilter("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers a pause that comes before any onResume has created the receiver.
        if (contentProgressReceiver != null) {
            MCTBroadcastManager.getInstance(getApplicationContext());
            MCTBroadcastManager.unregisterReceiver(contentProgressReceiver);
        }
    }

    /**
     * Removes the category label suffix, preceded by a space, from the given text.
     */
    String stripCategorySuffix(String text) {
        // The check looks for the suffix alone, but the replacement needs a space in front of it.
        // With suffix "all", the text "Photos all" becomes "Photos". A text that contains the
        // suffix without a leading space is returned unchanged, and so is null.
        return text != null && text.contains(getString(R.string.mct_ui_category_suffix))
                ? text.replace(" " + getString(R.string.mct_ui_category_suffix), "") : text;
    }

    /**
     * Handles a content progress broadcast: OTG progress updates, or a partial inventory update otherwise.
     */
    void handleContentProgress(Intent intent) {
        // The OTG check runs again on every broadcast, so the same intent can be read as OTG
        // progress or as inventory, depending on whether a device is present when it arrives. Each
        // UI change is posted with runOnUiThread, so the views change on the main thread whatever
        // thread delivers the intent.
        if (OTGManager.initialize(getApplicationContext(), mLog, null).isOtgDevicePresent()) {
            if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_NEEDED")) {
                runOnUiThread(new AbstractSelectDynamicContentActivity$ShowScanningContentRunnable(this));
            } else if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_OBTAINED")) {
                runOnUiThread(new AbstractSelectDynamicContentActivity$ShowDownloadStartingRunnable(this));
            } else if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_ANALYZING")) {
                runOnUiThread(new AbstractSelectDynamicContentActivity$ShowDownloadingRunnable(this));
            } else if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA")) {
                // With both percentage extras present, a two-value progress is shown; with only
                // the first, a single-value one. A first percentage of zero, or a missing one,
                // shows nothing in either case.
                if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA2")) {
                    int percentage = intent.getIntExtra(
                            "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", 0);
                    int secondaryPercentage = intent.getIntExtra(
                            "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA2", 0);
                    if (percentage > 0) {
                        runOnUiThread(new AbstractSelectDynamicContentActivity$ShowDownloadProgressRunnable(this, percentage,
                                secondaryPercentage));
                    }
                } else {
                    int percentage = intent.getIntExtra(
                            "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", 0);
                    if (percentage > 0) {
                        runOnUiThread(new AbstractSelectDynamicContentActivity$ShowInstallingProgressRunnable(this, percentage));
                    }
                }
            }
        } else {
            // Without OTG, an intent that has no partial-inventory extra skips the list update. It
            // still reaches requestUserInventory at the end.
            String partialInventory = intent.getStringExtra("partial-inventory");
            if (partialInventory != null) {
                UiUtils.setConfig(partialInventory);
                // UiUtils gets the raw inventory text before anything else, so the
                // UiUtils.isAllowed checks used below and in the loaders read this broadcast's
                // state.
                if (!isPartialInventoryAvailable) {
                    onPartialInventoryStarted();
                    isPartialInventoryAvailable = true;
                }
                mLog.debug("MCT-UI-AbstractSelectDynamicContent", "loadAdapterPartial(" + partialInventory + ")");
                // The first partial inventory builds the adapter and attaches it to the list.
                // Later ones take the update path below and reuse that same adapter.
                if (contentAdapter == null) {
                    initAdapterFromPartialCatalog(partialInventory);
                    listView.setAdapter(contentAdapter);
                } else {
                    // The map is rebuilt from the placeholder rows plus the adapter's current rows
                    // for this sourceOs. Rows added by earlier broadcasts therefore survive even
                    // when this broadcast leaves their key out.
                    HashMap<String, MctSelection> hashMap =
                            buildSelectionMap(isMediaSelectionEnabled() && !fileSharingMode);
                    for (MctSelection selection : filterSelections(contentAdapter.getAllItems(), sourceOs)) {
                        hashMap.put(selection.getKey(), selection);
                    }
                    // Counts are cleared before the entries are applied, so each broadcast sets
                    // counts afresh instead of adding to the last one. Only the messages row adds
                    // up entries within one broadcast: if isMessageCategory accepts both,
                    // sms.sync:10 and then mms.sync:5 leave 15.
                    for (MctSelection selection : hashMap.values()) {
                        selection.clearCount();
                    }
                    // Entries are split on ';' and then ':', with surrounding whitespace dropped.
                    // An entry that does not have exactly three parts, such as a bare key, is
                    // skipped. A count that is not a number throws NumberFormatException out of
                    // this method.
                    for (String originEntryInventory : Arrays.asList(partialInventory.split("\\s*;\\s*"))) {
                        List<String> entryInventory = Arrays.asList(originEntryInventory.split("\\s*:\\s*"));
                        if (entryInventory.size() != 3) {
                            continue;
                        }
                        String key = entryInventory.get(0);
                        Integer count = Integer.parseInt(entryInventory.get(1));
                        String statusInx = entryInventory.get(2);
                        mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                                "parsed category name=%s, count=%d, status=%s", key, count, statusInx);
                        if (isMessageCategory(key)) {
                            MctSelection selection = hashMap.get("messages.sync");
                            if (selection != null && mPermissionManager.hasMessagesPermission()) {
                                int total = selection.getCount() + count;
                                // A zero total leaves the row's type as it is. Checking happens
                                // only when a row is first promoted to PENDING, so a user's later
                                // uncheck is not undone by the next broadcast.
                                if (total > 0) {
                                    selection.setCount(total);
                                    if (selection.getSelectionType() != MctSelection.SelectionType.PENDING) {
                                        selection.setSelectionType(MctSelection.SelectionType.PENDING);
                                        selection.setChecked(!autoCheckDisabled);
                                    }
                                }
                                selection.setScanning(enableWifiForScreen(statusInx));
                                if (selection.getKey().equals("permission_messages")) {
                                    selection.setScanning(enableWifiForScreen(statusInx));
                                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                                            "somehow %s scanning status = %b(%s)", selection.getKey(),
                                            enableWifiForScreen(statusInx), statusInx);
                                }
                            }
                            continue;
                        }
                        // Without the target permission, the entry's count is dropped and the row
                        // already in the map, if any, keeps its state.
                        if (!mPermissionManager.hasContactsPermission() && key.equals("contacts.sync")) {
                            mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                                    "(c)here %s perm is not granted!", key);
                            continue;
                        }
                        if (!mPermissionManager.hasCallLogsPermission() && key.equals("calllogs.sync")) {
                            mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                                    "(l)here %s perm is not granted!", key);
                            continue;
                        }
                        // Keys with no row in the map are ignored. These are keys that are neither
                        // a placeholder nor an earlier row, for example a category filtered out
                        // for this source.
                        MctSelection selection = hashMap.get(key);
                        if (selection != null) {
                            selection.setCount(count);
                            MctSelection.SelectionType selectionType = selection.getSelectionType();
                            // A positive count promotes a row to PENDING, except the
                            // nonTransferrable rows, which must never become selectable.
                            if (count > 0 && selectionType != MctSelection.SelectionType.PENDING
                                    && !isNonTransferrable(key)) {
                                selection.setSelectionType(MctSelection.SelectionType.PENDING);
                                selection.setChecked(!autoCheckDisabled);
                            }
                            // Scanning is shown only for status "1", and never on a
                            // non-transferable row.
                            selection.setScanning(enableWifiForScreen(statusInx) && !isNonTransferrable(key));
                        }
                    }
                    // The adapter is emptied and refilled from the map rather than updated in
                    // place, then sorted. The non-transferable rows are collapsed first, so the
                    // refill holds at most one row for them.
                    contentAdapter.clear();
                    collapseNonTransferrableEntries(hashMap);
                    for (MctSelection selection : hashMap.values()) {
                        fillMissingSize(selection, 1024L);
                        contentAdapter.addItem(selection);
                    }
                    contentAdapter.sort(new AbstractSelectDynamicContentActivity$MCTSelectionSortComparator(this,
                            (byte) 0));
                    runOnUiThread(new AbstractSelectDynamicContentActivity$RefreshListKeepingScrollRunnable(this));
                }
                // Every non-OTG broadcast ends with a fresh inventory request that carries the
                // current selection, sent on the thread that handled the broadcast.
                checkEnableTransferButton();
                mLog.debug("MCT-UI-AbstractSelectDynamicContent", "loadAdapterPartial() - end");
            }
            requestUserInventory(selections);
        }
    }

    /**
     * Locks both buttons at once. The secondary button exists only when bindViews found it, hence
     * the null check.
     */
    void disableTransferControls() {
        transferButton.setEnabled(false);
        transferButton.setClickable(false);
        hideTransferControls();
        if (secondaryButton != null) {
            secondaryButton.setEnabled(false);
        }
    }

    /**
     * Acts only when auto selection is off and an adapter exists. It then pushes each row's
     * checked state to mMobileContentTransfer, and any exception is logged. Messages switch on all
     * four message categories together, and checked contacts switch their non-transferable part
     * off. A checked messages row also sets activeTransferFlag, which confirmAndStartTransfer
     * reads for the default-SMS step.
     */
    void initializeSelectedDataCategories() {
        try {
            if (autoCheckDisabled && contentAdapter != null) {
                ArrayList<MctSelection> items = contentAdapter.getAllItems();
                for (int index = 0; index < items.size(); index++) {
                    MctSelection selection = items.get(index);
                    if (selection.getKey().equalsIgnoreCase("messages.sync")) {
                        if (selection.isChecked()) {
                            mMobileContentTransfer.setCategoryEnabled("messages.sync", true, 0);
                            mMobileContentTransfer.setCategoryEnabled("sms.sync", true, 0);
                            mMobileContentTransfer.setCategoryEnabled("mms.sync", true, 0);
                            mMobileContentTransfer.setCategoryEnabled("mms.sync.attachments", true, 0);
                            activeTransferFlag = true;
                        } else {
                            disableMessagesTransfer();
                        }
                    } else if (selection.getKey().equalsIgnoreCase("contacts.sync")) {
                        if (selection.isChecked()) {
                            mMobileContentTransfer.setCategoryEnabled("contacts.sync", true, 0);
                            mMobileContentTransfer.setCategoryEnabled("contacts.sync.nonTransferrable", false, 0);
                        } else {
                            disableContactsTransfer();
                        }
                    } else if (selection.isChecked()) {
                        String key = selection.getKey();
                        mMobileContentTransfer.setCategoryEnabled(key, true, 0);
                    } else {
                        disableCategoryTransfer(selection.getKey());
                    }
                }
            }
        } catch (Exception e) {
            mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                    "Exception in initializeSelectedDataCategories() : AbstractSelectDynamicContentActivity", e);
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the counts and sizes of the bulk media selections for the selected timespan.
     */
    void updateAdapter() {
        // The spinner's timespan is pushed to the subclass before categories are fetched for it,
        // so counts and sizes match the chosen period. transferSpinner and contentAdapter must
        // both exist.
        int timespan = transferSpinner.getSelectedValue();
        setTimespan(timespan);
        List<TransferableCategory> categories = getTransferableCategories(timespan);
        for (MctSelection selection : filterSelections(contentAdapter.getAllItems(), sourceOs)) {
            if (isBulkCategory(selection.getKey())) {
                if (selection.isSelectable()) {
                    String key = selection.getKey();
                    TransferableCategory category = null;
                    // Rows are matched to categories by name, ignoring case. A bulk row with no
                    // match, or a null category list, drops to count 0 and size 0. Bulk rows that
                    // are not selectable keep their old values.
                    if (categories != null && key != null) {
                        for (TransferableCategory candidate : categories) {
                            if (key.equalsIgnoreCase(candidate.getName())) {
                                category = candidate;
                                break;
                            }
                        }
                    }
                    selection.setCount(category != null ? category.getCount() : 0);
                    selection.setSize(category != null ? category.getSizeInBytes() : 0L);
                }
                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "updateAdapter(): itemkey=%s, checked=%b, timespan=%d", selection.getKey(),
                        selection.isChecked(), timespan);
            }
        }
        // Only the data changes on this thread; the adapter is reattached on the main thread.
        runOnUiThread(new AbstractSelectDynamicContentActivity$AttachAdapterRunnable(this));
    }

    @Override
    protected void onTransferReady() {
        try {
            // The service rate is added to wireStatistic as a sample only when it is positive. A
            // RemoteException from the service also skips the size refresh, because
            // refreshItemSizes sits inside the same try.
            if (this.transferService != null && this.transferService.getBytesPerSecond() > 0) {
                wireStatistic.add(1000L, this.transferService.getBytesPerSecond());
                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "ServiceSpeed=%d bytes/sec, CalcSpeed=%d bytes/sec",
                        this.transferService.getBytesPerSecond(), wireStatistic.getBytesPerSecond());
            }
            refreshItemSizes();
        } catch (RemoteException e) {
        }

    }

    /**
     * Rebuilds each row's size-and-time label through getReadableSizeTime, then redraws the list
     * once. onTransferReady calls it after each new speed sample. It does nothing before an
     * adapter exists.
     */
    protected final void refreshItemSizes() {
        if (contentAdapter != null) {
            for (int j = 0; j < contentAdapter.getCount(); j++) {
                contentAdapter.getItem(j).setSizeTime(getReadableSizeTime(contentAdapter
                        .getItem(j).getSize()));
            }
            contentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requires both the videos.sync and photos.sync rows to exist, since findByKey's result is
     * used directly. The estimate is one plus the counts of the checked rows, in integer division
     * by 13, times 1000. For example, with 25 videos and 38 photos checked: 1+25+38=64, 64/13=4,
     * so 4000 ms. When useMediaEstimate is false, the stored initialEta is returned unchanged.
     */
    public final long computeInitialEta() {
        long initial_ETA = 1;
        if (useMediaEstimate) {
            MctSelection ml = contentAdapter
                    .findByKey("videos.sync");
            if (ml.isChecked()) {
                initial_ETA += ml.getCount();
            }
            ml = contentAdapter.findByKey("photos.sync");
            if (ml.isChecked()) {
                initial_ETA += ml.getCount();
            }
            if (initial_ETA > 0) {
                ContentTransferBaseActivity.initialEta = initial_ETA
                        / 13L * 1000;
            }
            mLog.debug("MCT-UI-AbstractSelectDynamicContent", "initial_ETA:%d",
                    ContentTransferBaseActivity.initialEta);
        }
        return ContentTransferBaseActivity.initialEta;
    }

    /**
     * With the media estimate, the value comes from the checked video and photo counts as in
     * computeInitialEta. Without it, the value comes from wireStatistic for the given size. Either
     * way the result is written to ContentTransferBaseActivity.initialEta, and a non-empty
     * selection never shows less than one second: a 400 ms estimate for 5 MB becomes 1000.
     */
    protected final String formatEtaForSize(final long sizeInBytes) {
        if (useMediaEstimate) {
            long initial_ETA = 1;
            if (contentAdapter.findByKey("videos.sync")
                    .isChecked()) {
                initial_ETA += contentAdapter.findByKey(
                        "videos.sync").getCount();
            }
            if (contentAdapter.findByKey("photos.sync")
                    .isChecked()) {
                initial_ETA += contentAdapter.findByKey(
                        "photos.sync").getCount();
            }
            if (initial_ETA > 0) {
                ContentTransferBaseActivity.initialEta = initial_ETA
                        / 13L * 1000;
            }
        } else {
            ContentTransferBaseActivity.initialEta = wireStatistic.calculateMilliseconds(sizeInBytes);
        }
        if (sizeInBytes > 0 && ContentTransferBaseActivity.initialEta < 1000) {
            ContentTransferBaseActivity.initialEta = 1000;
        }
        mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                "getEtaTimeValue sizeInBytes=%d, initial_ETA=%d", sizeInBytes,
                ContentTransferBaseActivity.initialEta);
        return MobileContentTransferUtils.formatDuration(
                ContentTransferBaseActivity.initialEta);
    }

    protected abstract void updateSelection(MctSelection selection);

    /**
     * Loads the transfer limit first, so limitValueView must already be bound. For the same reason
     * this cannot run before onCreate.
     */
    public void markInitialized()
    {
        isInitialized = true;
        loadTransferLimit();
        // a screen that sets itself up opens on a finished inventory: the list comes from it
        if (isSetupRequired()) {
            loadFinalAdapter(true);
        }
    }

    /**
     * Subclasses return true to start locked. onCreate then skips markInitialized until the
     * subclass calls it itself.
     */
    protected boolean isSetupRequired() {
        return false;
    }

    /**
     * For a category this source supports, adds a placeholder row. A non-transferable key gets a
     * NON_TRANSFERABLE row, a permission_ key or one that UiUtils refuses gets PERMISSION_DENY,
     * and any other key gets NOT_FOUND. A category the source does not support gets no row, and
     * its transfer is switched off in the engine instead: for messages, all four message
     * categories.
     */
    private void addNotFoundSelection(HashMap<String, MctSelection> map, String cat) {
        if (isCategoryAllowed(cat, sourceOs)) {
            if (isNonTransferrable(cat)) {
                map.put(cat, new MctSelection(cat, getCategoryLabel(cat), getCategoryIcon(cat), MctSelection.SelectionType.NON_TRANSFERABLE));
            } else if (cat.equals("permission_contacts") ||
                    cat.equals("permission_messages") ||
                    cat.equals("permission_calllogs")) {
                map.put(cat, new MctSelection(cat, getCategoryLabel(cat), getCategoryIcon(cat), MctSelection.SelectionType.PERMISSION_DENY));
            } else {
                if (!UiUtils.isAllowed(cat)) {
                    map.put(cat, new MctSelection(cat, getCategoryLabel(cat), getCategoryIcon(cat), MctSelection.SelectionType.PERMISSION_DENY));
                } else {
                    map.put(cat, new MctSelection(cat, getCategoryLabel(cat), getCategoryIcon(cat), MctSelection.SelectionType.NOT_FOUND));
                }
            }
            mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                    "addNotFoundMctSelection: cat="
                            + "%s"
                            + ", selectionType="
                            + "%s to hashMap", cat, map.get(cat).getSelectionType().toString());
        } else {
            mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                    "addNotFoundMctSelection: cat=%s is NOT supported on the source. "
                            + "Un-check DB!", cat);
            if (isMessageCategory(cat)) {
                disableMessagesTransfer();
            } else if ("contacts.sync".contentEquals(cat)) {
                disableContactsTransfer();
            } else {
                disableCategoryTransfer(cat);
            }
        }
    }

    /**
     * Returns an empty map when media selection is off, which includes file-sharing mode at every
     * caller. Otherwise it adds placeholders for a fixed set of keys; addNotFoundSelection keeps
     * only those this source supports. Loaders then write over these entries with real rows, so
     * any key still holding a placeholder was not found.
     */
    private HashMap<String, MctSelection> buildSelectionMap(final boolean isMediaSelectionEnabled) {
        HashMap<String, MctSelection> map = new HashMap<>();

        if (isMediaSelectionEnabled) {
            addNotFoundSelection(map, "contacts.sync");
            addNotFoundSelection(map, "contacts.sync.nonTransferrable");
            // Media files
            addNotFoundSelection(map, "videos.sync.nonTransferrable");
            addNotFoundSelection(map, "photos.sync.nonTransferrable");
            // Messages and call logs
            addNotFoundSelection(map, "messages.sync");
            addNotFoundSelection(map, "calllogs.sync");

            addNotFoundSelection(map, "photos.sync");
            addNotFoundSelection(map, "videos.sync");
            addNotFoundSelection(map, "music.sync");
            addNotFoundSelection(map, "document.sync");
            // Settings
            addNotFoundSelection(map, "settings.sync");

            addNotFoundSelection(map, "application_shortcuts.sync");
        }
        return map;
    }

    protected abstract boolean isMediaSelectionEnabled();

    protected abstract boolean isContentSelectionEnabled();

    /**
     * Lazily creates the listener for selection changes.
     *
     * @return the selection listener
     */
    private synchronized ContentSelectionAdapter.OnItemListener getOnItemListener()
    {
        // Synchronized, so a single listener is created even if adapters are made on different
        // threads. Every adapter built afterwards shares that one instance.
        if (onItemListener == null) {
            onItemListener = new AbstractSelectDynamicContentActivity$SelectionItemListener(this);
        }
        return onItemListener;
    }

    private ContentSelectionAdapter createContentAdapter() {
        // Each call builds a new, empty adapter with the shared listener. Callers replace
        // contentAdapter with it, so rows in the old adapter are not carried over.
        return new ContentSelectionAdapter(this, getOnItemListener(), 0,
                getApplicationContext().getResources().getString(R.string.mgmt_termofservice_link),
                mLog);
    }

    /**
     * Builds the first adapter from a partial inventory in two passes over the entries. The first
     * pass handles messages, non-transferable, call-log and contacts entries. Between the passes,
     * messages are settled from their combined count, and OTG scan results may deny contacts and
     * call logs. The second pass adds the bulk media categories once the timespan is set. The
     * caller attaches the adapter to the list.
     */
    final void initAdapterFromPartialCatalog(final String partialInventory) {

        mLog.debug("MCT-UI-AbstractSelectDynamicContent", "initAdapterFromPartialCatalog(" + partialInventory + ")");

        contentAdapter = createContentAdapter();
        final HashMap<String, MctSelection> hashMap =
                buildSelectionMap(
                        isMediaSelectionEnabled() && !fileSharingMode);

        // Restricted transfers and restricted sources lose messages, call logs and settings in the
        // engine before any row is built. Rows for these may still be added below.
        if (mApiConfigManager.isRestrictedTransfer() || isRestrictedSource()) {
            disableMessagesTransfer();
            disableCategoryTransfer("calllogs.sync");
            disableCategoryTransfer("settings.sync");
        }
        // A null or empty inventory leaves the new adapter empty, with only the restrictions above
        // applied.
        if (partialInventory == null || partialInventory.isEmpty()) {
            return;
        }
        // "contacts.sync:44:0;calllogs.sync:0:0;settings.sync:0:0;music.sync:0:0;photos.sync:0:1;videos.sync:0:1;messages.sync:702:0;"
        String[] entriesInventory = partialInventory.split("\\s*;\\s*");
        // Messages arrive as separate sms and mms entries. Their counts are added together, the
        // last status seen is kept, and scanning is on when any of them has status "1". For
        // example, sms 702 with status 0 and mms 5 with status 1 give a count of 707, status 1 and
        // scanning on.
        boolean messagesFound = false;
        int messagesStatus = 0;
        boolean messagesATLoaded = false;
        int messageCount = 0;

        for (String originEntryInventory : Arrays.asList(entriesInventory)) {
            List<String> entryInventory = Arrays.asList(originEntryInventory.split("\\s*:\\s*"));
            if (entryInventory.size() != 3) {
                continue;
            }
            final String key = entryInventory.get(0);
            // filter category if in the supported category list
            if (!isCategoryAllowed(key, sourceOs) || isBulkCategory(key)) {
                continue;
            }

            final Integer count = Integer.parseInt(entryInventory.get(1));
            final String statusInx = entryInventory.get(2);
            // Only status "1" shows a row as still scanning; see enableWifiForScreen.
            final boolean screenVal = enableWifiForScreen(statusInx);
            if (key.equals("sms.sync") || key.equals("mms.sync")) {
                messageCount = messageCount + count;
                messagesStatus = Integer.parseInt(statusInx);
                messagesFound = true;
                messagesATLoaded |= screenVal;
            } else if (key.equals("mms.sync.attachments")) {
                // attachments are not listed on their own
            } else if (isNonTransferrable(key)) {
                if (isContentSelectionEnabled() && isCategoryAllowed(key, sourceOs)) {
                    MctSelection selection = new MctSelection(key,
                            getCategoryLabel(key), count,
                            getCategoryIcon(key),
                            MctSelection.SelectionType.NON_TRANSFERABLE);
                    selection.setScanning(false);
                    hashMap.put(key, selection);
                    selection.setSubTitle(getNonTransferableSubtitle(key));
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "initAdapterFromPartial add %s, selectionType="
                                    + "%s, scanning=%b to hashMap", key,
                            selection.getSelectionType().toString(),
                            screenVal);
                    hasNonTransferrableItems = true;
                }
            } else if (key.equals("calllogs.sync")) {
                // Call logs need both the target permission and UiUtils approval. In OTG mode, a
                // true isMusicScanned result also turns them off. A denied row is added only when
                // the source supports call logs, but the engine category is switched off either
                // way.
                boolean isCallLogsAllowed = mPermissionManager.hasCallLogsPermission()
                        && UiUtils.isAllowed("calllogs.sync");
                if (isCallLogsAllowed && isOtgModeActive()) {
                    OTGManager.initialize(getApplicationContext(), mLog, null);
                    if (OTGManager.isMusicScanned()) {
                        isCallLogsAllowed = false;
                    }
                }
                if (!isCallLogsAllowed) {
                    MctSelection selection = new MctSelection(key,
                            getCategoryLabel(key), 0, getCategoryIcon(key), MctSelection.SelectionType.PERMISSION_DENY);
                    selection.setScanning(false);
                    disableCategoryTransfer(key);
                    if (isCategoryAllowed("calllogs.sync", sourceOs)) {
                        mPermissionHelper.updateDeniedSelection(key, selection);
                        hashMap.put(key, selection);
                        mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                                "initAdapterFromPartial DENIED %s, selectionType="
                                        + "%s, scanning=%b to hashMap",
                                key,
                                selection.getSelectionType().toString(),
                                false);
                    }
                } else {
                    // The row is checked only when the count is positive and auto selection is on.
                    if (isCategoryAllowed(key, sourceOs)) {
                        MctSelection selection = new MctSelection(key,
                                getCategoryLabel(key), count, 0, 0,
                                count > 0 ? !autoCheckDisabled : false, getCategoryIcon(key), getReadableSizeTime(0));
                        selection.setScanning(screenVal);

                        hashMap.put(key, selection);

                        mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                                "initAdapterFromPartial add %s, selectionType="
                                        + "%s, scanning=%b to hashMap",
                                key,
                                selection.getSelectionType().toString(),
                                screenVal);

                    }
                }
            } else if (key.equals("contacts.sync")) {
                // Contacts need both the target permission and UiUtils approval. A denied row
                // replaces the placeholder, and the engine loses both contacts categories.
                if (!mPermissionManager.hasContactsPermission() || !UiUtils.isAllowed("contacts.sync")) {
                    MctSelection selection = new MctSelection(key,
                            getCategoryLabel(key), 0, getCategoryIcon(key), MctSelection.SelectionType.PERMISSION_DENY);
                    selection.setScanning(false);
                    disableContactsTransfer();
                    if (isCategoryAllowed("contacts.sync", sourceOs)) {
                        mPermissionHelper.updateDeniedSelection(key, selection);
                        hashMap.put(key, selection);
                        mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                                "initAdapterFromPartial DENIED %s, selectionType="
                                        + "%s, scanning=%b to hashMap",
                                key,
                                selection.getSelectionType().toString(),
                                false);
                    }
                } else {
                    if (isCategoryAllowed(key, sourceOs)) {
                        MctSelection selection = new MctSelection(key,
                                getCategoryLabel(key), count, 0, 0,
                                count > 0 ? !autoCheckDisabled : false, getCategoryIcon(key), getReadableSizeTime(0));
                        selection.setScanning(screenVal);
                        hashMap.put(key, selection);

                        mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                                "initAdapterFromPartial add %s, selectionType="
                                        + "%s, scanning=%b to hashMap",
                                key,
                                selection.getSelectionType().toString(),
                                screenVal);
                    }
                }
            }
        }
        final boolean messagesSupported = isCategoryAllowed("messages.sync", sourceOs);
        // Messages are settled even without any sms or mms entry, as long as the source supports
        // them; the row then shows a count of 0.
        if (messagesFound || messagesSupported) {
            boolean isMessageAllowed = mPermissionManager.hasMessagesPermission();

            mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                    "Target Message Permission = %b", isMessageAllowed);

            // In OTG mode, a true isPhotosScanned result turns messages off, even with the target
            // permission.
            if (isMessageAllowed && isOtgModeActive()) {
                OTGManager.initialize(getApplicationContext(), mLog, null);
                if (OTGManager.isPhotosScanned()) {
                    isMessageAllowed = false;
                }
                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "After OTG Source Message Permission = %b", isMessageAllowed);
            }

            // A status of 3 on the last sms or mms entry seen turns messages off, whatever the
            // target permission says.
            if (messagesStatus == 3) {
                isMessageAllowed = false;
                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "Source Message Permission = %b(%d)", false, messagesStatus);
            }
            if (!isMessageAllowed) {
                MctSelection selection = new MctSelection(
                        "messages.sync",
                        getCategoryLabel("messages.sync"),
                        0, // total count
                        getCategoryIcon("messages.sync"), MctSelection.SelectionType.PERMISSION_DENY);
                disableMessagesTransfer();
                selection.setScanning(false);
                if (messagesSupported) {
                    mPermissionHelper.updateDeniedSelection("messages.sync", selection);
                    hashMap.put("messages.sync", selection);
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent", "initAdapterFromPartial DENIED %s, selectionType="
                                    + "%s to hashMap",
                            "messages.sync",
                            selection.getSelectionType().toString());
                }
            } else {
                // The flag stays true only with a positive count, support on the source, and a
                // true value before this step. For example, 0 messages clears it, while 707
                // messages with support keeps it as it was. If the flag ends up false, the
                // engine's message categories are switched off just below.
                activeTransferFlag = messageCount > 0 && messagesSupported && activeTransferFlag;
                if (messagesSupported) {
                    boolean isChecked = activeTransferFlag;
                    if (autoCheckDisabled) {
                        isChecked = false;
                        activeTransferFlag = false;
                    }
                    MctSelection selection = new MctSelection(
                            "messages.sync",
                            getCategoryLabel("messages.sync"),
                            messageCount,
                            0,
                            0,
                            isChecked,
                            getCategoryIcon("messages.sync"), getReadableSizeTime(0));

                    selection.setScanning(messagesATLoaded);

                    hashMap.put("messages.sync", selection);

                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "initAdapterFromPartial add %s, selectionType="
                                    + "%s, scanning=%b to hashMap",
                            "messages.sync",
                            selection.getSelectionType().toString(),
                            messagesATLoaded);
                }
                if (!activeTransferFlag) {
                    disableMessagesTransfer();
                }
            }
        }

        // contacts
        if (isCategoryAllowed("contacts.sync", sourceOs)) {
            boolean isContactsAllowed = mPermissionManager.hasContactsPermission();

            if (isContactsAllowed && isOtgModeActive()) {
                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "OTG Contacts Permission review: target init scan = %b",
                        isContactsAllowed);
                OTGManager.initialize(getApplicationContext(), mLog, null);
                if (OTGManager.isVideosScanned()) {
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "OTG: Source Contacts Permission Partial Scan = "
                                    + "false (denied!)");

                    MctSelection selection = new MctSelection(
                            "contacts.sync",
                            getCategoryLabel("contacts.sync"),
                            0, // total count
                            getCategoryIcon("contacts.sync"), MctSelection.SelectionType.PERMISSION_DENY);

                    disableCategoryTransfer("contacts.sync");

                    mPermissionHelper.updateDeniedSelection("contacts.sync", selection);
                    hashMap.put("contacts.sync", selection);

                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "added %s, selectionType=%s to hashMap", "contacts.sync", hashMap
                                    .get("contacts.sync").getSelectionType().toString());
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "Stored Contacts Permission Partial Scan = " + selection.getSelectionType());
                }
            }
        }
        // call logs
        if (isCategoryAllowed("calllogs.sync", sourceOs)) {
            boolean isCallLogsAllowed = mPermissionManager.hasCallLogsPermission();

            if (isCallLogsAllowed && isOtgModeActive()) {
                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "OTG Call Logs Permission review: target init scan = %b",
                        isCallLogsAllowed);
                OTGManager.initialize(getApplicationContext(), mLog, null);
                if (OTGManager.isMusicScanned()) {
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "OTG: Source Call Logs Permission Partial Scan = "
                                    + "false (denied!)");

                    MctSelection selection = new MctSelection(
                            "calllogs.sync",
                            getCategoryLabel("calllogs.sync"),
                            0, // total count
                            getCategoryIcon("calllogs.sync"), MctSelection.SelectionType.PERMISSION_DENY);

                    disableCategoryTransfer("calllogs.sync");

                    mPermissionHelper.updateDeniedSelection("calllogs.sync", selection);
                    hashMap.put("calllogs.sync", selection);

                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "added %s, selectionType=%s to hashMap", "calllogs.sync", hashMap
                                    .get("calllogs.sync").getSelectionType().toString());
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "Stored Call Logs Permission Partial Scan = " + selection.getSelectionType());
                }
            }
        }

        // bulk media categories
        final RestoreDetails details = createRestoreDetails();
        // The spinner's timespan is pushed before bulk rows are built, so the spinner must already
        // be bound.
        setTimespan(transferSpinner.getSelectedValue());
        for (String originEntryInventory : Arrays.asList(entriesInventory)) {
            List<String> entryInventory = Arrays.asList(originEntryInventory.split("\\s*:\\s*"));

            if (entryInventory.size() != 3) {
                continue;
            }

            final String key = entryInventory.get(0);

            if (isBulkCategory(key)) {
                final Integer count = Integer.parseInt(entryInventory.get(1));
                final boolean screenVal = enableWifiForScreen(entryInventory.get(2));
                // Filter category if in the supported category list
                if (!isCategoryAllowed(key, sourceOs)) {
                    continue;
                }
                // In OTG mode a bulk row with a count of zero is still checked, because the test
                // is count >= 0. Otherwise it needs a positive count. Auto selection off unchecks
                // both cases.
                boolean selected;
                if (isOtgModeActive()) {
                    selected = count >= 0;
                } else {
                    selected = count > 0;
                }
                if (autoCheckDisabled) selected = false;

                MctSelection selection = new MctSelection(
                        key,
                        getCategoryLabel(key),
                        count,
                        0,
                        0,
                        selected, getCategoryIcon(key), getReadableSizeTime(0));
                selection.setScanning(screenVal);

                // In file-sharing mode, bulk categories with nothing in them get no row. Otherwise
                // every supported bulk category gets one, even with a count of 0.
                if (fileSharingMode) {
                    if (count > 0) hashMap.put(key, selection);
                } else {
                    hashMap.put(key, selection);
                }
                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "initAdapterFromPartial addMedia %s, selectionType="
                                + "%s, scanning=%b to hashMap",
                        key,
                        selection.getSelectionType().toString(),
                        screenVal);
            }
        }

        // Collapsing comes before the totals, so each non-transferable row is counted once, as the
        // merged row.
        collapseNonTransferrableEntries(hashMap);

        // Rows without a size are estimated before they are added up. For example, 44 contacts
        // with size 0 count as 45,056 bytes. Each row also goes into the restore details under its
        // name, and those details are broadcast at the end.
        long estimatePayloadSize = 0;
        for (MctSelection mctSelection : hashMap.values()) {
            // estimate missing sizes for contacts, messages and call logs
            fillMissingSize(mctSelection, 1024L);
            this.contentAdapter.addItem(mctSelection);

            estimatePayloadSize += mctSelection.getSize();

            ItemCategory ic = new ItemCategory(mctSelection.getName(),
                    mctSelection.getCount(), 0, 0, mctSelection.getSize(), 0);
            details.setCategory(mctSelection.getName(), ic);
        }

        mDataCollectionWrapper.getCollection().getFunctionalDuration().putLong(
                "total_payload", estimatePayloadSize);
        // Recorded in seconds. A media estimate of 4000 ms is stored as 4, and a wire estimate is
        // divided by 1000 the same way.
        if (useMediaEstimate) {
            long initialTransferEstimate = computeInitialEta(); // in milliseconds
            if (initialTransferEstimate > 0) {
                initialTransferEstimate /= 1000;
            }
            mDataCollectionWrapper.getCollection().getFunctionalDuration().putInt(
                    "initial_transfer_estimate",
                    (int) initialTransferEstimate);
        } else {
            mDataCollectionWrapper
                    .getCollection()
                    .getFunctionalDuration()
                    .putInt("initial_transfer_estimate",
                            (int) (wireStatistic.calculateMilliseconds(estimatePayloadSize) / 1000));
        }

        // adapter sorting
        this.contentAdapter.sort(new AbstractSelectDynamicContentActivity$MCTSelectionSortComparator(this, (byte) 0));

        MctUpdateBroadcast.buildAndSendEvent(getApplicationContext(), getDefaultSortIndex(), details,
                null, null);

        mLog.debug("MCT-UI-AbstractSelectDynamicContent", "initAdapterFromPartialCatalog() - end");
    }

    /**
     * Only the exact string "1" counts. The parsers trim spaces around each part, but "01" or null
     * give false.
     */
    static boolean enableWifiForScreen(String statusInx) {
        return statusInx != null && "1".contentEquals(statusInx);
    }

    /**
     * Removes the three non-transferable keys from the map. Each one with a positive count adds a
     * line "count subtitle" to the merged subtitle. If any line was added, the object of the last
     * key that was present is reused as one row under the contacts key. For example, contacts 3,
     * videos absent, photos 2 give two lines, kept in the photos row object, which is renamed to
     * contacts.sync.nonTransferrable.
     */
    private void collapseNonTransferrableEntries(HashMap<String, MctSelection> hashMap) {
        String[] nontransfers = new String[]{
                "contacts.sync.nonTransferrable",
                "videos.sync.nonTransferrable",
                "photos.sync.nonTransferrable",
        };
        StringBuffer categoryTitles = new StringBuffer();
        if (hashMap != null) {
            MctSelection selection = null;
            int countNonTransferables = 0;
            for (int i = 0; i < nontransfers.length; i++) {
                if (hashMap.containsKey(nontransfers[i])) {
                    selection = hashMap.get(nontransfers[i]);
                    String mctSelectionKey = selection.getKey();
                    if (selection.getCount() > 0) {
                        String categoryTitle = selection.getCount() + " " + getNonTransferableSubtitle(mctSelectionKey);
                        System.out.println("categoryTitle = " + categoryTitle);
                        categoryTitles.append(categoryTitle).append("\n");
                        countNonTransferables++;
                    }
                    hashMap.remove(nontransfers[i]);
                }
            }
            if (countNonTransferables > 0 && selection != null) {
                selection.setKey("contacts.sync.nonTransferrable");
                selection.setSubTitle(categoryTitles.toString());
                hashMap.put(nontransfers[0], selection);
            }
        }
    }

    /**
     * Rebuilds the adapter from the full inventory: first the item map, then the messages,
     * contacts and call-log rows from their summed values, then the media categories for the
     * current timespan. When isComplete is false, denied or unsupported categories are also
     * switched off in the engine. When it is true, the transfer button is checked at the end. It
     * is synchronized, so two full loads do not interleave.
     */
    public final synchronized void loadFinalAdapter(boolean isComplete) {
        mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                "loadAdapterFinal() - start, checkTransferButton=%b", isComplete);
        contentAdapter = createContentAdapter();
        String header = Utilities.getHeader("inventory");
        mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                "gotSuccess, have the final inventory header=%s", header);
        // UiUtils gets the inventory header before any UiUtils.isAllowed check below reads it.
        UiUtils.setConfig(header);

        final HashMap<String, MctSelection> hashMap =
                buildSelectionMap(
                        isMediaSelectionEnabled() && !fileSharingMode);

        int messagescount = 0;
        long messagessize = 0;
        String msisdnStatus = "";

        int contactscount = 0;
        long contactssize = 0;

        int callLogsCount = 0;
        long callLogsSize = 0;

        for (Map.Entry<String, Item> iterator : getItemMap().entrySet()) {
            final String key = iterator.getKey();
            final Item item = iterator.getValue();

            mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                    "load standard item %s to selection (id/type=%s, status=%s)", key, item.getId(),
                    item.getStatus());

            // sms and mms are added together into one messages count and size, and attachments add
            // only to the size. For example, sms of 500 items and 2 MB, mms of 20 items and 1 MB,
            // and attachments of 30 MB give 520 messages and 33 MB. The status kept is that of the
            // last sms or mms item seen.
            if (key.equals("sms.sync") || key.equals("mms.sync")) {
                messagescount += item.getCount();
                messagessize += item.getSize();
                msisdnStatus = item.getStatus();
            } else if (key.equals("mms.sync.attachments")) {
                messagessize += item.getSize();
            } else {
                if (isNonTransferrable(key)) {
                    if (isContentSelectionEnabled() && isCategoryAllowed(key, sourceOs)) {
                        hashMap.put(
                                key,
                                new MctSelection(
                                        key,
                                        getCategoryLabel(key),
                                        item.getCount(),
                                        getCategoryIcon(key),
                                        MctSelection.SelectionType.NON_TRANSFERABLE, getNonTransferableSubtitle(key)));
                        mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                                "std added %s, selectionType=%s to hashMap", key, hashMap.get(key)
                                        .getSelectionType().toString());

                        if (!isComplete) {
                            disableCategoryTransfer(key);
                        }

                        hasNonTransferrableItems = true;
                    }
                } else if (key.equals("contacts.sync") && isCategoryAllowed("contacts.sync", sourceOs)) {
                    contactscount += item.getCount();
                    contactssize += item.getSize();

                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "contacts: count=%d, size=%d", contactscount,
                            contactssize);
                } else if (key.equals("calllogs.sync") && isCategoryAllowed("calllogs.sync", sourceOs)) {
                    callLogsCount += item.getCount();
                    callLogsSize += item.getSize();

                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "call logs: count=%d, size=%d", callLogsCount,
                            callLogsSize);
                } else {
                    if (isCategoryAllowed(key, sourceOs)) {
                        boolean isChecked = item.getCount() > 0;
                        if (autoCheckDisabled) isChecked = false;
                        // A category that UiUtils refuses becomes a denied row with count 0.
                        // Otherwise the row takes the item's count, and its size only when the
                        // count is positive.
                        MctSelection selection = !UiUtils.isAllowed(key) ?
                                new MctSelection(key, getCategoryLabel(key), 0,
                                        getCategoryIcon(key), MctSelection.SelectionType.PERMISSION_DENY) :
                                                new MctSelection(key, getCategoryLabel(key),
                                                        item.getCount(),
                                        0,
                                                        item.getCount() > 0 ? item.getSize() : 0,
                                                        isChecked, getCategoryIcon(key),
                                                        getReadableSizeTime(item.getSize()));

                        hashMap.put(key, selection);
                        mLog.debug("MCT-UI-AbstractSelectDynamicContent", "std added %s, selectionType=%s to hashMap", key,
                                hashMap.get(key).getSelectionType().toString());
                    } else {
                        if (!isComplete) {
                            disableCategoryTransfer(key);
                        }
                    }
                }
            }
        }

        // In file-sharing mode, or when the source does not support messages, no messages row is
        // built. An incomplete load still switches the engine's messages off.
        boolean messages = !fileSharingMode && isCategoryAllowed("messages.sync", sourceOs);

        if (messages) {
            boolean isMessageAllowed = mPermissionManager.hasMessagesPermission();

            // Besides the target permission, UiUtils must allow sms.sync; in OTG mode, a true
            // isPhotosScanned result denies messages as well.
            if (!UiUtils.isAllowed("sms.sync")) {
                isMessageAllowed = false;
                mLog.debug("MCT-UI-AbstractSelectDynamicContent", "Final Source Message Permission = %b(%s)",
                        isMessageAllowed, msisdnStatus);
            }

            if (isMessageAllowed && isOtgModeActive()) {
                OTGManager.initialize(getApplicationContext(), mLog, null);
                if (OTGManager.isPhotosScanned()) {
                    isMessageAllowed = false;
                }
            }
            if (!isMessageAllowed) {
                MctSelection selection = new MctSelection(
                        "messages.sync",
                        getCategoryLabel("messages.sync"),
                        0, // total count
                        getCategoryIcon("messages.sync"), MctSelection.SelectionType.PERMISSION_DENY);

                activeTransferFlag = false;
                if (!isComplete) {
                    disableMessagesTransfer();
                }
                if (isCategoryAllowed("messages.sync", sourceOs)) {
                    mPermissionHelper.updateDeniedSelection("messages.sync", selection);
                    hashMap.put("messages.sync", selection);
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent", "no permission, added %s, selectionType=%s to hashMap",
                            "messages.sync", selection
                                    .getSelectionType().toString());
                }
            } else {
                // This reads as (messagescount > 0 && messages) ? activeTransferFlag : false. Zero
                // messages clear the flag, and a positive count keeps it as it was. If the flag
                // ends up false, the engine's message categories are switched off, even on a
                // complete load.
                activeTransferFlag = messagescount > 0 && messages ? activeTransferFlag : false;
                if (messages) {
                    boolean isChecked = activeTransferFlag;
                    if (autoCheckDisabled) {
                        isChecked = false;
                        activeTransferFlag = false;
                    }
                    MctSelection selection = new MctSelection(
                            "messages.sync",
                            getCategoryLabel("messages.sync"),
                            messagescount,
                            0,
                            messagescount > 0 ? messagessize : 0, isChecked,
                            getCategoryIcon("messages.sync"), getReadableSizeTime(messagessize));

                    hashMap.put("messages.sync", selection);
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent", "added %s, selectionType=%s to hashMap",
                            "messages.sync", hashMap.get("messages.sync")
                                    .getSelectionType().toString());
                }
                if (!activeTransferFlag) {
                    disableMessagesTransfer();
                }
            }
        } else {
            if (!isComplete) {
                disableMessagesTransfer();
            }
        }

        if (!fileSharingMode && isCategoryAllowed("contacts.sync", sourceOs)) {
            // In OTG mode, a true isVideosScanned result denies contacts. A denial clears
            // otgTransferFlag, which confirmAndStartTransfer later reads for the non-transferable
            // warning.
            boolean isContactsAllowed = mPermissionManager.hasContactsPermission() &&
                    UiUtils.isAllowed("contacts.sync");

            if (isContactsAllowed && isOtgModeActive()) {
                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "OTG Contacts Permission review: target/inventory were allowed...");

                OTGManager.initialize(getApplicationContext(), mLog, null);
                if (OTGManager.isVideosScanned()) {
                    isContactsAllowed = false;
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "OTG: Source Contacts final Permission were denied!!!");
                }
            }

            if (!isContactsAllowed) {
                otgTransferFlag = false;
                MctSelection selection = new MctSelection(
                        "contacts.sync",
                        getCategoryLabel("contacts.sync"),
                        0, // total count
                        getCategoryIcon("contacts.sync"), MctSelection.SelectionType.PERMISSION_DENY);

                if (!isComplete) {
                    disableContactsTransfer();
                }
                mPermissionHelper.updateDeniedSelection("contacts.sync", selection);
                hashMap.put("contacts.sync", selection);
                mLog.debug("MCT-UI-AbstractSelectDynamicContent", "std (contacts denied) added %s, "
                                + "selectionType=%s to hashMap",
                        "contacts.sync",
                        selection
                                .getSelectionType().toString());
            } else {
                // Contacts are checked only with a positive count and otgTransferFlag still true.
                // An unchecked contacts row switches the engine category off whether or not the
                // load is complete.
                boolean isChecked = contactscount > 0 && otgTransferFlag;
                if (autoCheckDisabled) isChecked = false;
                MctSelection selection = new MctSelection(
                        "contacts.sync",
                        getCategoryLabel("contacts.sync"),
                        contactscount,
                        0,
                        contactssize, isChecked,
                        getCategoryIcon("contacts.sync"), getReadableSizeTime(contactssize));

                hashMap.put("contacts.sync", selection);
                mLog.debug("MCT-UI-AbstractSelectDynamicContent", "std added %s, selectionType=%s to hashMap",
                        "contacts.sync", hashMap.get("contacts.sync")
                                .getSelectionType().toString());
                if (!isChecked) {
                    disableCategoryTransfer("contacts.sync");
                }
            }
        }

        if (!fileSharingMode && isCategoryAllowed("calllogs.sync", sourceOs)) {
            // In OTG mode, a true isMusicScanned result denies call logs. A denial clears
            // wifiTransferFlag, which also decides whether call logs start checked.
            boolean isCallLogsAllowed = mPermissionManager.hasCallLogsPermission() &&
                    UiUtils.isAllowed("calllogs.sync");

            if (isCallLogsAllowed && isOtgModeActive()) {
                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "OTG Call Logs Permission review: target/inventory were allowed...");

                OTGManager.initialize(getApplicationContext(), mLog, null);
                if (OTGManager.isMusicScanned()) {
                    isCallLogsAllowed = false;
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "OTG: Source Call Logs final Permission were denied!!!");
                }
            }

            if (!isCallLogsAllowed) {
                wifiTransferFlag = false;
                MctSelection selection = new MctSelection(
                        "calllogs.sync",
                        getCategoryLabel("calllogs.sync"),
                        0, // total count
                        getCategoryIcon("calllogs.sync"), MctSelection.SelectionType.PERMISSION_DENY);

                if (!isComplete) {
                    disableCategoryTransfer("calllogs.sync");
                }
                mPermissionHelper.updateDeniedSelection("calllogs.sync", selection);
                hashMap.put("calllogs.sync", selection);

                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "std (call logs denied) added %s, "
                                + "selectionType=%s to hashMap", "calllogs.sync",
                        selection
                                .getSelectionType().toString());
            } else {
                // Same rule as contacts, with wifiTransferFlag: an unchecked call-log row is
                // always switched off in the engine.
                boolean isChecked = callLogsCount > 0 && wifiTransferFlag;
                if (autoCheckDisabled) isChecked = false;
                MctSelection selection = new MctSelection(
                        "calllogs.sync",
                        getCategoryLabel("calllogs.sync"),
                        callLogsCount,
                        0,
                        callLogsSize, isChecked,
                        getCategoryIcon("calllogs.sync"), getReadableSizeTime(callLogsSize));

                hashMap.put("calllogs.sync", selection);
                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "std added %s, selectionType=%s to hashMap (count=%d, size=%d)", "calllogs.sync",
                        hashMap.get("calllogs.sync").getSelectionType().toString(), selection.getCount(), selection.getSize());
                if (!isChecked) {
                    disableCategoryTransfer("calllogs.sync");
                }
            }
        }

        final int updatedTimespan = transferSpinner.getSelectedValue();
        setTimespan(updatedTimespan);

        final List<TransferableCategory> mediaList = getTransferableCategories(updatedTimespan);

        // getTransferableCategories() must not return null here, because the loop reads the list directly.
        for (final TransferableCategory category : mediaList) {
            if (isCategoryAllowed(category.getName(), sourceOs)) {
                MctSelection selection;
                // Media rows that UiUtils refuses become denied rows with count 0. The others
                // carry count, transferred files and size from the category, and are checked when
                // the count is positive.
                if (!UiUtils.isAllowed(category.getName())) {
                    selection = new MctSelection(category.getName(),
                            getCategoryLabel(category.getName()), 0,
                            getCategoryIcon(category.getName()),
                            MctSelection.SelectionType.PERMISSION_DENY);
                } else {
                    boolean isChecked = category.getCount() > 0;
                    if (autoCheckDisabled) isChecked = false;
                    selection = new MctSelection(category.getName(),
                                    getCategoryLabel(category.getName()), category.getCount(),
                            category.getTransferredFiles(), category.getSizeInBytes(),
                            isChecked,
                            getCategoryIcon(category.getName()),
                            getReadableSizeTime(category.getSizeInBytes()));
                }
                hashMap.put(category.getName(), selection);
                mLog.debug("MCT-UI-AbstractSelectDynamicContent", "media added %s, selectionType=%s to hashMap",
                        category.getName(), hashMap.get(category.getName())
                                .getSelectionType().toString());
            } else {
                if (!isComplete) {
                    disableCategoryTransfer(category.getName());
                }
            }
        }

        collapseNonTransferrableEntries(hashMap);
        // This is the map's live values view, not a copy. The UI-thread runnable reads it later,
        // after the denied rows have been updated here.
        Collection<MctSelection> selections = hashMap.values();
        // Denied rows are refreshed through mPermissionHelper only for ios and android sources.
        // Other OS values, and a null one, keep the rows as built.
        if (sourceOs == QRCode.Os.ios) {
            handleDeniedPermissions(selections);
        } else if (sourceOs == QRCode.Os.android) {
            handleDeniedPermissions(selections);
        }
        runOnUiThread(new AbstractSelectDynamicContentActivity$FillAdapterRunnable(this, selections));
        // Only a complete load tries to enable the transfer button; a partial final load leaves
        // the button as it is.
        if (isComplete) {
            checkEnableTransferButton();
        }
        mLog.debug("MCT-UI-AbstractSelectDynamicContent", "loadAdapterFinal() - end");
    }

    /**
     * Returns the matching resource text for each of the three non-transferable keys, and an empty
     * string for any other key.
     */
    private String getNonTransferableSubtitle(String key) {
        String subTitle = "";
        if (key.equals("contacts.sync.nonTransferrable")) {
            subTitle = getResources().getString(R.string.mct_ui_connected_android_altDesc);
        } else if (key.equals("videos.sync.nonTransferrable")) {
            subTitle = getResources().getString(R.string.mct_ui_wifi_connected_videos);
        } else if (key.equals("photos.sync.nonTransferrable")) {
            subTitle = getResources().getString(R.string.mct_ui_wifi_connected_photos);
        }
        return subTitle;
    }

    /**
     * Every denied row is passed through mPermissionHelper, whatever its key, so its look matches
     * the current permission state.
     */
    private void handleDeniedPermissions(Collection<MctSelection> selections) {
        for (MctSelection sel : selections) {
            if (sel.getSelectionType().equals(MctSelection.SelectionType.PERMISSION_DENY)) {
                mPermissionHelper.updateDeniedSelection(sel.getKey(), sel);
            }
        }
    }

    // Access from the listener and task classes of this screen.

    static void refreshTransferButton(AbstractSelectDynamicContentActivity activity) {
        activity.checkEnableTransferButton();
    }

    /** The user has seen why some content cannot be transferred: the warning is not repeated. */
    static void setNonTransferrableFlag(AbstractSelectDynamicContentActivity activity, boolean shown) {
        activity.errorDialogShown = shown;
    }

    /**
     * Returns the name unchanged.
     */
    static String getDeniedCategoryName(AbstractSelectDynamicContentActivity activity, String name) {
        return name;
    }

    /** The Transfer button ends the selection (event 33 records how long it took). */
    static void handleTransferPayload(AbstractSelectDynamicContentActivity activity) {
        MctUpdateBroadcast.sendEvent(activity.getApplicationContext(), 33);
    }

    static void refreshAfterLoad(AbstractSelectDynamicContentActivity activity) {
        activity.updateAdapter();
    }

    static void handleTransferIntent(AbstractSelectDynamicContentActivity activity, Intent intent) {
        activity.handleContentProgress(intent);
    }

    /** The first part of the peer's inventory arrived: the selection starts (event 7). */
    void onPartialInventoryStarted() {
        MctUpdateBroadcast.sendEvent(getApplicationContext(), 7);
    }

    /** A BlackBerry source gives no messages, call logs or settings. */
    boolean isRestrictedSource() {
        return sourceOs == QRCode.Os.blackberry;
    }

    /** A checked category is still being scanned: the transfer has to wait. */
    void onStillScanning() {
        showLoadingState();
        transferButton.setEnabled(false);
    }

    /**
     * Posts the real check to the main thread, and only while the inventory is not yet marked as
     * loaded. Once inventoryLoaded is true, this does nothing.
     */
    private void checkEnableTransferButton() {

        mLog.debug("MCT-UI-AbstractSelectDynamicContent", "checkEnableTransferButton() - enter");
        if (!inventoryLoaded.get()) {
            runOnUiThread(new AbstractSelectDynamicContentActivity$CheckEnableTransferButtonRunnable(this));
        }

        mLog.debug("MCT-UI-AbstractSelectDynamicContent", "checkEnableTransferButton() - end");
    }

    /**
     * Builds one "key:1;" or "key:0;" entry per row that the source supports, in list order:
     * checked contacts and unchecked photos give "contacts.sync:1;photos.sync:0;". The service
     * call then runs on the calling thread. Failures in the call are logged, and
     * inventoryRequestDone is restored in the finally block. A null list fails in the outer try
     * and is logged before the flag is touched.
     */
    public final void requestUserInventory(ArrayList<MctSelection> selections) {
        try {
            final long startTime = System.currentTimeMillis();
            final StringBuilder builder = new StringBuilder();
            for (final MctSelection mctSelection : selections) {
                if (isCategoryAllowed(mctSelection.getKey(), sourceOs)) {
                    builder.append(mctSelection.getKey()).append(":")
                            .append(mctSelection.isChecked() ? "1" : "0").append(";");
                }
            }
            boolean retrieved = false;
            inventoryRequestDone = false;

            mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                    "about to ask for userInventory=%s", builder.toString());
            try {
                if (transferService != null) {
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                            "have mServiceInterface:  localVer=%s", transferService.getLocalVersion());
                    transferService.getItemsFromUserInventory(builder.toString(), 40000, null,
                            100000, true);
                    retrieved = transferService.isInventoryRetrieved();
                }
            } catch (Exception e) {
                mLog.error("MCT-UI-AbstractSelectDynamicContent", "ERROR: isMediaRetrieved()", e);
            } finally {
                inventoryRequestDone = true;
                mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                        "mServiceInterface.getItemsFromUserInventory(), retrieved=%b, time=%d",
                        retrieved, (System.currentTimeMillis() - startTime));
            }
        } catch (Exception e) {
            mLog.error("MCT-UI-AbstractSelectDynamicContent", "ERROR: SomeException()", e);
        }
    }

    public final void updateViewState()
    {
        // The order of checks matters: file sharing shows only the controls, a required-size check
        // shows the limit controls, and only then do pending items choose the loading state over
        // the empty state.
        if (fileSharingMode) {
            controlsContainer.setVisibility(View.VISIBLE);
        } else if (checkRequiredSize()) {
            showTransferLimitControls();
        } else {
            if (pendingItemCount > 0) {
                showLoadingState();
            } else {
                showEmptyState();
            }
        }
    }

    /**
     * Creates the restore details that collect the per-category counts and sizes.
     *
     * @return the restore details
     */
    final RestoreDetails createRestoreDetails() {
        // Each call returns new details, and the partial loader fills them category by category
        // before broadcasting them.
        return new AbstractSelectDynamicContentActivity$CategoryRestoreDetails(this);
    }

    protected abstract int getTransferLimitMb();

    protected abstract List<TransferableCategory> getTransferableCategories(int timespan);

    protected abstract Map<String, Item> getItemMap();


    /**
     * Only contacts, messages and call logs with no size are estimated, at 1024 bytes per item: 44
     * contacts give 45,056 bytes. Any other row, and any row that already has a size, is left
     * unchanged.
     */
    protected static void fillMissingSize(MctSelection sel, long missing_size) {
        if (sel.getSize() == 0) {
            if (sel.getKey().equals("contacts.sync") || sel.getKey().equals("messages.sync") ||
                    sel.getKey().equals("calllogs.sync")
                    ) {
                sel.setSize(1024L * sel.getCount());
            }
        }
    }

    protected abstract String getReadableSizeTime(long estimatePayloadSize);

    protected abstract String getTransferLimitText(long sizeInBytes);

    protected abstract boolean checkRequiredSize();

    /**
     * Each of these helpers posts its runnable with runOnUiThread, so it can be called from the
     * broadcast or loader threads as well as the main thread.
     */
    protected final void showTransferLimitControls()
    {
        mLog.debug("MCT-UI-AbstractSelectDynamicContent", "showTransferLimitControls()");
        runOnUiThread(new AbstractSelectDynamicContentActivity$ShowTransferLimitControlsRunnable(this));
    }

    protected final void showEmptyState()
    {
        runOnUiThread(new AbstractSelectDynamicContentActivity$ShowTotalsOnlyRunnable(this));
    }

    protected final void showLoadingState()
    {
        runOnUiThread(new AbstractSelectDynamicContentActivity$ShowExceedingLimitWarningRunnable(this));
    }

    protected final void showReadyState()
    {
        runOnUiThread(new AbstractSelectDynamicContentActivity$HideAllTransferLimitControlsRunnable(this));
    }

    protected final void hideTransferControls()
    {
        runOnUiThread(new AbstractSelectDynamicContentActivity$ShowScanningInProgressRunnable(this));
    }

    /**
     * The button, spinner and list start disabled, the spinner hidden and the empty view gone; the
     * loaders and checkEnableTransferButton turn them on later. secondaryButton stays null unless
     * the resource flag is set and the layout has the view, which is why the other methods
     * null-check it. The limit and consent views are bound here as well, so later methods can fill
     * them.
     */
    protected void bindViews() {
        summaryTextView = (TextView) findViewById(R.id.mct_selection_summary);
        estimateTextView = (TextView) findViewById(R.id.mct_selection_estimate);
        limitTextView = (TextView) findViewById(R.id.mct_selection_limit);

        hasSizeLabels = getResources().getBoolean(R.bool.mct_selection_size_labels);
        selectAllContainer = findViewById(R.id.mct_selection_select_all_container);
        controlsContainer = findViewById(R.id.mct_selection_controls);
        statusTextView = (TextView) findViewById(R.id.mct_selection_status);
        limitValueView = (TextView) findViewById(R.id.mct_selection_limit_value);
        countTextView = (TextView) findViewById(R.id.mct_selection_selection_count);
        transferLimitLabel = (TextView) findViewById(R.id.mct_selection_limit_text);
        headerTextView = (TextView) findViewById(R.id.mct_selection_consent_summary);
        detailTextView = (TextView) findViewById(R.id.mct_selection_consent_text);
        footerTextView = (TextView) findViewById(R.id.mct_title_footer);
        transferButton = (Button) findViewById(R.id.mct_selection_transfer);
        progressContainer = findViewById(R.id.mct_selection_progress_container);
        transferButton.setHeight(1);
        transferButton.setOnClickListener(new AbstractSelectDynamicContentActivity$TransferButtonClickListener(this));
        final boolean hasSecondaryButton = getResources().getBoolean(R.bool.mct_selection_secondaryButton);
        if (hasSecondaryButton) {
            secondaryButton = (Button) findViewById(R.id.mct_selection_secondary_transfer_button);
            if (secondaryButton != null) {
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setEnabled(false);
                secondaryButton.setOnClickListener(new AbstractSelectDynamicContentActivity$SecondaryButtonClickListener(this));
            }
        }
        transferSpinner = (TransferContentSpinner) findViewById(R.id.mct_selection_transfer_spinner);
        transferSpinner.setOnItemSelectedListener(new AbstractSelectDynamicContentActivity$TimespanSelectedListener(this));
        transferSpinner.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.mct_selection_listViewMedia);
        emptyView = findViewById(R.id.mct_selection_empty_container);
        emptyView.setVisibility(View.GONE);
        transferButton.setEnabled(false);
        transferButton.setClickable(false);
        transferSpinner.setEnabled(false);
        showReadyState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        // Without the action-bar flag, no menu is inflated and false is returned, so no options
        // menu is shown.
        if (useActionBarItem) {
            getMenuInflater().inflate(R.menu.mct_select_content, menu);
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A false return hides the menu, so a locked screen shows no transfer item. A menu without
        // that item is always shown.
        boolean result = true;
        MenuItem transferItem = menu.findItem(R.id.menu_refresh);
        if (transferItem != null) {
            transferItem.setEnabled(transferMenuEnabled);
            result = transferMenuEnabled;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Any menu item starts the transfer flow when the action-bar flag is set, since the item's
        // id is not checked.
        if (useActionBarItem) {
            mLog.debug("MCT-UI-AbstractSelectDynamicContent", "About to handleTransfer() from mUseActionBarItem selected!");
            confirmAndStartTransfer();
            result = true;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // The transfer-request case returns early, so super.onActivityResult is not called for
            // it. Every other request code reaches super.
            case 53271: // start transfer request
                if (resultCode == Activity.RESULT_OK) {
                    mLog.debug("MCT-UI-AbstractSelectDynamicContent", "About to handleTransfer() after REQUEST_CODE_START_TRANSFER OKed!");
                    confirmAndStartTransfer();
                }
                return;
            case 49199: // default messaging app request
                // Declining the default-SMS prompt unchecks messages, tells the listener, redraws
                // the list and shows a toast. The transfer does not start. With no adapter or no
                // messages row, nothing happens.
                if (resultCode == Activity.RESULT_OK) {
                    performHapticFeedback();
                    startTransfer();
                } else if (contentAdapter != null ) {
                    // uncheck messages if declined prompt to set as default sms app.
                    MctSelection messages = this.contentAdapter.findByKey("messages.sync");
                    if (messages != null) {
                        messages.setChecked(false);
                        getOnItemListener().onSelectionChanged(messages);
                        this.contentAdapter.notifyDataSetChanged();
                        mToastFactory.makeToast(getString(R.string.mct_twoaction_forced_texts, getString(R.string.mct_ui_catagory_label_messages)), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing before the screen is initialized. The non-transferable warning is shown at most
     * once while errorDialogShown stays set, and its positive button continues the flow. Messages
     * on a supported source may first need the default-SMS question, which returns through
     * onActivityResult. If the messaging components cannot be enabled, the transfer starts
     * directly.
     */
    final void confirmAndStartTransfer() {
        if (isInitialized) {
            mLog.debug("MCT-UI-AbstractSelectDynamicContent", "handleTransfer() mIsInitialized");
            if (hasNonTransferrableItems && !errorDialogShown && otgTransferFlag) {
                String title = getString(R.string.mct_error_top);
                String text = getString(R.string.mct_error_content_wr_notransfer);
                errorDialogShown = true;
                DialogDetails details = new DialogDetails(this, MessageType.ERROR, title,
                        text, getResources().getString(R.string.mct_consentUser_btn),
                        null);
                details.setPositiveListener(new AbstractSelectDynamicContentActivity$ContinueTransferDialogListener(this));
                DialogFactory.createAlertDialog(details).show();
            } else {
                if (isCategoryAllowed("messages.sync", sourceOs) && isDefaultSmsRequired(activeTransferFlag)) {
                    if (mDefaultMessagingAppUtils.enableMessagingComponents()) {
                        Intent messagingActivity = new Intent(this, SetDefaultMessagingAppQuestionActivity.class);
                        // The messages row may be missing, for example when the source does not
                        // support it; the count extra is then left out.
                        MctSelection selection = contentAdapter.findByKey("messages.sync");

                        if (selection != null) {
                            messagingActivity.putExtra("messages_count", selection.getCount());
                        }
                        startActivityForResult(messagingActivity, 49199);
                    } else {
                        startTransfer();
                    }
                } else {
                    startTransfer();
                }
            }
        }
    }

    protected void loadTransferLimit()
    {
        // The subclass returns megabytes, and the field then holds bytes: 500 MB gives
        // 524,288,000. The product 1024 * 1024 fits in an int, and the multiplication happens in
        // long.
        transferLimitBytes = getTransferLimitMb();
        mLog.debug(
                "MCT-UI-AbstractSelectDynamicContent", "Transfer limit is " + String.valueOf(transferLimitBytes) + " MB");
        transferLimitBytes *= 1024 * 1024;
        limitValueView.setText(getTransferLimitText(transferLimitBytes));
    }

    /**
     * An OTG source always passes. Otherwise at least one row must be checked and the free space
     * must be positive. With a positive limit, the size must also fit: 600 MB of selections
     * against a 500 MB limit fails, while any size passes when the limit is 0.
     */
    public final boolean canTransferSize(long freeSpace, long sizeInBytes) {
        boolean result;
        if (isOtgSourceActive()) {
            result = true;
        } else {
            int numberSelected = contentAdapter.getSelectedCount();
            mLog.debug("MCT-UI-AbstractSelectDynamicContent",
                    "allowTransfer(): remainingSpace=%d, sizeInBytes=%d, "
                            + "checkedCount=%d", freeSpace, sizeInBytes, numberSelected);
            result = numberSelected > 0 && freeSpace > 0;
            mLog.debug("MCT-UI-AbstractSelectDynamicContent", "allowTransfer(): result1=%b", result);
            if (result && transferLimitBytes > 0) {
                result = sizeInBytes <= transferLimitBytes;
                mLog.debug("MCT-UI-AbstractSelectDynamicContent", "allowTransfer(): result2=%b",
                        result);
            }
            mLog.debug("MCT-UI-AbstractSelectDynamicContent", "allowTransfer(): return result=%b", result);
        }
        return result;
    }

    /**
     * ensureDefaultMessagingApp is called only when the flag is true, because of short-circuiting.
     * The debug property defaults to false.
     */
    protected boolean isDefaultSmsRequired(boolean docomoTransferFlag) {
        return docomoTransferFlag && mDefaultMessagingAppUtils
                .ensureDefaultMessagingApp(mDebugProperties.getBooleanProperty("force.need.to.be.default.sms.app", false));
    }

    /**
     * Switches off all four message categories in the engine and clears activeTransferFlag, so the
     * default-SMS step in confirmAndStartTransfer is skipped too.
     */
    final void disableMessagesTransfer()
    {
        mMobileContentTransfer.setCategoryEnabled("messages.sync", false, 0);
        mMobileContentTransfer.setCategoryEnabled("sms.sync", false, 0);
        mMobileContentTransfer.setCategoryEnabled("mms.sync", false, 0);
        mMobileContentTransfer.setCategoryEnabled("mms.sync.attachments", false, 0);
        activeTransferFlag = false;
    }

    /**
     * Switches off both contacts categories in the engine; it changes no flag.
     */
    final void disableContactsTransfer()
    {
        mMobileContentTransfer.setCategoryEnabled("contacts.sync", false, 0);
        mMobileContentTransfer.setCategoryEnabled("contacts.sync.nonTransferrable", false, 0);
    }

    final void disableCategoryTransfer(String key)
    {
        mMobileContentTransfer.setCategoryEnabled(key, false, 0);
    }

    /** Reads the settings of the selection views; runs once the views are bound. */
    protected void init() {
        showRemainingSpace = getResources().getBoolean(R.bool.mct_selection_show_remaining_space);
    }

    /**
     * Gives the list an empty adapter and the screen an empty selection: partial inventories fill
     * the adapter's rows, and the inventory requests send the selection until the user picks.
     */
    protected final void setupSelectionList() {
        contentAdapter = createContentAdapter();
        listView.setAdapter(contentAdapter);
        selections = new ArrayList<>();
    }

    /** Hides the empty view while the inventory is still on its way. */
    protected final void hideNoView() {
        emptyView.setVisibility(View.GONE);
    }

    protected final void refreshTransferButton() {
        checkEnableTransferButton();
    }

    /** Lets the user change the selection, or freezes it while the transfer is prepared. */
    protected final void setSelectionEnabled(final boolean enabled) {
        // Both enable changes are posted to the main thread, so this can be called from any
        // thread.
        runOnUiThread(() -> {
            listView.setEnabled(enabled);
            transferSpinner.setEnabled(enabled);
        });
    }

    /** The full inventory arrived: the Wi-Fi error is forgotten and the final list is loaded. */
    protected final void onRetrievalSucceeded() {
        clearWifiConnError();
        loadFinalAdapter(true);
    }

    /** The inventory could not be had over Wi-Fi: the network is remembered as failing. */
    protected final void onRetrievalFailed() {
        saveWifiConnError();
    }

    /** The OTG device went away before retrieval began: there is nothing to keep, the screen closes. */
    protected final void closeOnDeviceRemoved() {
        finish();
    }

    /** Back in the foreground, an OTG session listens again for its device. */
    protected final void resumeOtgSession() {
        if (isOtgModeActive()) {
            subscribeOtg();
        }
    }

    /** OTG mode with an iPhone as the linked device. */
    public final boolean isIosOtgActive() {
        return isOtgModeActive() && OTGManager.isIosDevice(
                OTGManager.initialize(getApplicationContext(), mLog, null).getOtgDevice());
    }

    /** The screen is connected already: nothing to prepare before the connected message. */
    @Override
    protected void onServerConnected() {
    }

    /** The Wi-Fi network of the pairing: the one in the scanned code, else the current one. */
    @Override
    protected String getPairingNetworkName() {
        return qrCode != null ? qrCode.getAddress() : getWifiSsid();
    }

    /** Wi-Fi is back: the server is asked again for the inventory of the current selection. */
    @Override
    protected void continueContentRetrieving() {
        if (selections != null) {
            // The request runs on a new thread, because requestUserInventory calls the service on
            // whatever thread calls it. Nothing happens before setupSelectionList has created the
            // list.
            new Thread(() -> requestUserInventory(selections)).start();
        }
    }

    /** A dropped connection waits for Wi-Fi to come back, as the pairing screens do. */
    @Override
    public void onDisconnected() {
        waitForWifi();
    }

    @Override
    public void onConnected(int networkType) {
    }

    @Override
    protected void notifyStatus(String message) {
        // Only logs the status message.
        mLog.debug("MCT-UI-AbstractSelectDynamicContent", "retrieved, speed caps %s", message);
    }

    protected abstract void startTransfer();

    protected abstract void setTimespan(int timespan);
}
