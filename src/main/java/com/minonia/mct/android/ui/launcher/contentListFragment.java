/*
 * Shows a checkable list of content categories to send to a paired client, keeps that list in step
 * with an inventory that arrives through ClientInventoryDataSet callbacks, and turns the user's
 * choice into broadcast commands. Each inventory update runs updateAdapterDataSet, which places
 * matching selections into the adapter in itemKeys order and then calls updateSelectionSize. That
 * method totals size, time and item counts, checks free space in the public Downloads directory,
 * and calls updateTransferButton to enable or dim the transfer button. Ticks from the list are
 * stored in selectionsByKey, so later inventory updates keep the user's choice. Pressing transfer
 * sends either one partial command or a pair of full commands and sets transferStarted, after
 * which inventory updates no longer change the list.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registers itself with ClientInventoryDataSet to receive onInventoryUpdated and
 * onItemsSizeExceeded while its view exists.
 */
public class contentListFragment extends Fragment implements ClientInventoryCallback {

    protected SNTListView listView;
    protected SntContentAdapter contentAdapter;
    /**
     * Ordered category keys taken from a resource array; the index of a key is the slot its
     * selection takes in the adapter.
     */
    protected List<String> itemKeys;
    Context context = null;
    Log log = new LogImpl();
    private boolean transferPending = false;
    /**
     * Static, so a value set from one intent stays for later instances and is kept if a later
     * intent carries no QRCODE extra.
     */
    private static QRCode.Os clientOs;
    boolean transferStarted = false;

    SnTCustomTextView sizeText = null;
    SnTCustomTextView durationText = null;
    SnTCustomTextView spaceWarningText = null;
    View transferButton = null;
    SnTCustomTextView transferButtonText = null;

    protected SntContentAdapter.OnItemListener itemListener;
    ClientInventoryCallback inventoryCallback;

    /**
     * Items the user has ticked or unticked, keyed by category key; updateAdapterDataSet reads
     * this so those choices win over the inventory's default.
     */
    HashMap<String, MctSelection> selectionsByKey = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("contentListFragment", "onCreate()");
        // Kept so the skip listener, an anonymous class in which this means the listener, can
        // remove this fragment as the inventory callback.
        inventoryCallback = this;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("contentListFragment", "onCreateView()");

        String qrCode = null;
        // The QR code text, when the launching intent carries one, sets the client OS, which
        // onViewCreated uses to pick the key list.
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("QRCODE")) {
            qrCode = intent.getStringExtra("QRCODE");
        }
        if (qrCode != null) {
            QRCode myCode = new QRCode(qrCode);
            this.clientOs = myCode.getOs();
        }

        // attachToRoot false: the inflated view is returned for the framework to attach, and the
        // list itself is built later in onViewCreated.
        return createContentView(inflater, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log.debug("contentListFragment", "onViewCreated()");

        try {

            // An iOS client takes precedence over screen size when choosing which keys, and so
            // which categories in which order, the list shows.
            if (clientOs == QRCode.Os.ios) {
                itemKeys = Arrays.asList(getResources().getStringArray(R.array.content_list_keys_ios));
            } else if (ClientInventoryReceiver.isLargeScreen(context)) {
                itemKeys = Arrays.asList(getResources().getStringArray(R.array.content_list_keys_large_screen));
            } else {
                itemKeys = Arrays.asList(getResources().getStringArray(R.array.content_list_keys));
            }
            // listView must be set before setupItemsList, which hands the adapter to it.
            listView = (SNTListView) view.findViewById(R.id.f);
            setupItemsList();
            // Registration pairs with removal in onDestroyView and in the skip handler.
            ClientInventoryDataSet.getInstance().addCallback(this);
            listView.setItemsCanFocus(true);

        } catch (Exception e) {
            log.debug("contentListFragment", "Exception in onViewCreated(): " + e.toString());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the layout in place with attachToRoot true, so the layout for the new
        // configuration is inflated into the existing root view.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) getView();

        createContentView(inflater, container, true);
    }

    /**
     * Inflates the layout, wires the skip and transfer buttons and caches the text views. With
     * attachToRoot true the container is emptied, the new layout added and the list rebuilt here,
     * because onViewCreated does not run again on a configuration change; with false only the
     * views are built.
     */
    private View createContentView(LayoutInflater inflater, ViewGroup container, boolean attachToRoot) {

        if (attachToRoot) {
            container.removeAllViews();
        }

        // Inflated detached in both cases; when attaching, addView below puts it into the emptied
        // container.
        View contentListFragment = inflater.inflate(R.layout.a, container, false);

        if (attachToRoot) {
            container.addView(contentListFragment);
        }

        View btnPanel = contentListFragment.findViewById(R.id.h);
        View btnContainer = null;
        if (btnPanel != null) btnContainer = btnPanel.findViewById(R.id.i);
        View btnSkip = null;
        if (btnContainer != null) btnSkip = btnContainer.findViewById(R.id.a);

        if (btnSkip != null) {
            btnSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    log.debug("contentListFragment", "onBtnSkip()");
                    log.debug("contentListFragment", "Unregistering receiver");
                    // Stops inventory broadcasts and callbacks before reporting SKIP, so the list
                    // gets no more updates after the user leaves it.
                    ClientInventoryReceiver receiver = ClientInventoryReceiver.getInstance(context);
                    receiver.unregisterReceivers();
                    log.debug("contentListFragment", "Unregistering callback");

                    ClientInventoryDataSet.getInstance().removeCallback(inventoryCallback);
                    sendUserAction("SKIP");

                }
            });
        }

        // transferButton is looked up only when the container exists; otherwise it keeps the value
        // from an earlier layout.
        if (btnContainer != null) transferButton = btnContainer.findViewById(R.id.b);

        if (transferButton != null) {
            transferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    log.debug("contentListFragment", "onBtnTransfer()");

                    // Looks the button up again by id from the current root view instead of using
                    // the cached transferButton.
                    View btnPanel = getView().findViewById(R.id.h);
                    View btnContainer = null;
                    View transfer = null;
                    TextView transferTxt = null;
                    if (btnPanel != null) btnContainer = btnPanel.findViewById(R.id.i);
                    if (btnContainer != null) {
                        transfer = btnContainer.findViewById(R.id.b);
                        transferTxt = (TextView) btnContainer.findViewById(R.id.p);
                    }

                    if (transfer != null) {
                        // disable the button
                        log.debug("contentListFragment", "disable transfer button to prevent multiple transfer commands");
                        // Disabling first blocks double taps while the commands go out; a later
                        // updateSelectionSize can enable it again.
                        transfer.setEnabled(false);
                        transfer.setClickable(false);
                        dimView(transferTxt);
                    }

                    try {

                        boolean isScanCompleteForAllItems = isScanComplete();

                        // The full-transfer branch needs every listed item to be done scanning and
                        // the receiver's inventory to be complete; in any other case the partial
                        // branch runs.
                        boolean isPartialTransfer = (isScanCompleteForAllItems && ClientInventoryReceiver.isInventoryComplete());
                        log.info("contentListFragment", "isScanCompleteForAllItems() - " + isScanComplete());
                        log.info("contentListFragment", "isInventoryScanCompleted() - " + ClientInventoryReceiver.isInventoryComplete());
                        if (!isPartialTransfer) {

                            /** Partial Transfer - Transfer selected categories only, if inventory scan is not completed for all the categories */

                            Intent transferCommand = new Intent("com.minonia.mct.transferCommand");
                            // COMMAND_ID 10 together with the per-item 1/0 string sends the whole
                            // request in one broadcast.
                            transferCommand.putExtra("COMMAND_ID", 10);
                            String partialSelection = buildSelectionString(true);
                            transferCommand.putExtra("PARTIAL_TRANSFER_EXTRA", partialSelection);
                            log.info("contentListFragment", "Partial Transfer - " + partialSelection);
                            MCTBroadcastManager broadcastManager = MCTBroadcastManager.getInstance(context);
                            broadcastManager.sendBroadcast(transferCommand);

                        } else {


                            /** Full Transfer - If Inventory Scan Complete for all categories, Perform Full Transfer */

                            Intent initCommand = new Intent("com.minonia.mct.transferCommand");
                            // Full transfer is two broadcasts in this order: COMMAND_ID 1 with the
                            // checked categories, then COMMAND_ID 2.
                            initCommand.putExtra("COMMAND_ID", 1);
                            String selectionString = buildSelectionString(false);
                            initCommand.putExtra("CATEGORY_SELECTION", selectionString);
                            MCTBroadcastManager broadcastManager = MCTBroadcastManager.getInstance(context);
                            broadcastManager.sendBroadcast(initCommand);

                            Intent transferCommand = new Intent("com.minonia.mct.transferCommand");
                            transferCommand.putExtra("COMMAND_ID", 2);
                            log.info("contentListFragment", "Full Transfer - " + selectionString);
                            broadcastManager = MCTBroadcastManager.getInstance(context);
                            broadcastManager.sendBroadcast(transferCommand);

                        }

                        // Once this is set, updateAdapterDataSet ignores further inventory
                        // updates, so the list stays frozen at what was sent.
                        transferStarted = true;
                        sendUserAction("TRANSFER");

                    } catch (Exception e) {
                        log.error("contentListFragment", e.toString());
                    }
                }
            });

            // Starts non-clickable; updateTransferButton makes it clickable once something
            // transferable is selected.
            transferButton.setClickable(false);
        }
        transferButtonText = (SnTCustomTextView) contentListFragment.findViewById(R.id.p);

        sizeText = (SnTCustomTextView) contentListFragment.findViewById(R.id.d);
        durationText = (SnTCustomTextView) contentListFragment.findViewById(R.id.e);
        spaceWarningText = (SnTCustomTextView) contentListFragment.findViewById(R.id.c);

        // Same key choice and list setup as onViewCreated, repeated here only for the rebuild
        // after a configuration change.
        if (attachToRoot) {
            try {

                if (clientOs == QRCode.Os.ios) {
                    itemKeys = Arrays.asList(getResources().getStringArray(R.array.content_list_keys_ios));
                } else if (ClientInventoryReceiver.isLargeScreen(context)) {
                    itemKeys = Arrays.asList(getResources().getStringArray(R.array.content_list_keys_large_screen));
                } else {
                    itemKeys = Arrays.asList(getResources().getStringArray(R.array.content_list_keys));
                }

                listView = (SNTListView) contentListFragment.findViewById(R.id.f);
                setupItemsList();
                ClientInventoryDataSet.getInstance().addCallback(this);
                listView.setItemsCanFocus(true);


            } catch (Exception e) {
                log.debug("contentListFragment", "Exception in onViewCreated(): " + e.toString());
            }
        }
        // The text starts dimmed; updateSelectionSize then sets the real button state from the
        // current selection.
        if (transferButtonText != null) dimView(transferButtonText);
        updateSelectionSize();

        return contentListFragment;
    }

    /**
     * Builds the adapter and its item listener only once, then fills the adapter from the
     * inventory and hands it to the list. Because contentAdapter outlives a configuration change,
     * a rebuilt list view gets the same adapter with its selections.
     */
    private void setupItemsList() {

        log.debug("contentListFragment", "initTransferItemsList()");

        try {
            if (contentAdapter == null) {

                log.debug("contentListFragment", "setOnItemSelectedListener() called");
                try {
                    itemListener = new SntContentAdapter.OnItemListener() {
                        @Override
                        public final void onItemChecked(final MctSelection item) {
                            if (item.isSelectable()) {
                                item.setChecked(item.isChecked());
                                // The "messages.sync" item is left out of the debug log.
                                if (!"messages.sync".equals(item.getKey())) {
                                    log.debug("contentListFragment", "OnItemCheckedChanged(): itemkey=%s, checked=%b, timespan=%d",
                                            item.getKey(), item.isChecked(), -1);
                                }

                            }
                            // Recorded even for items that are not selectable;
                            // updateAdapterDataSet then uses the stored checked state for that
                            // key.
                            selectionsByKey.put(item.getKey(), item);
                            updateSelectionSize();
                        }

                        @Override
                        public final void onInfoClick() {
                            if (context != null) {
                                int resource = R.layout.b;
                                // The dialog can't be cancelled and isn't dismissed by outside
                                // touches, so the OK button is the only way to close it.
                                final Dialog dialog = new Dialog(context,
                                        android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
                                dialog.getWindow().setBackgroundDrawableResource(R.drawable.d);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(resource);
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                if (selectionsListener != null) {
                                    getActivity();
                                }
                                final Button okButton = (Button) dialog.findViewById(R.id.g);
                                if (okButton != null) {
                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                                dialog.show();
                            }
                        }


                    };

                } catch (Exception ex) {
                    log.debug("contentListFragment", "Exception in setOnItemSelectedListener() - " + ex.toString());
                }

                contentAdapter = new SntContentAdapter(context, itemListener, context.getResources().getString(R.string.content_list_category));

            }

            // Fills the adapter slots before setAdapter, so the first layout already shows
            // inventory data.
            updateAdapterDataSet();

            // Posted through runOnUiThread; when the caller is already on the UI thread, it runs
            // at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setAdapter(contentAdapter);
                }
            });

        } catch (Exception e) {
            log.debug("contentListFragment", "Exception in initTransferItemsList(): " + e.toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops inventory callbacks once the view is gone, because the handlers update views.
        ClientInventoryDataSet.getInstance().removeCallback(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        log.debug("contentListFragment", "onAttach()");

        // Verify that the host activity implements the callback interface
        if (context instanceof IContentListSelections) {
            selectionsListener = (IContentListSelections) context;
        }
        // Context is used for the adapter, dialogs, receivers and broadcasts; onAttach runs before
        // onCreateView, so it is set before the list is built.
        this.context = context;

        // Debug logging is on only when the app is built debuggable.
        log.setDebugEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public IContentListSelections selectionsListener;


    /**
     * Picks a unit from the base-1024 logarithm and formats with at most one decimal and comma
     * grouping, using fixed English symbols so the output doesn't change with locale. Example:
     * 1536 gives log10(1536)/log10(1024) ≈ 1.06, so one group, and 1536/1024 = 1.5 prints "1.5
     * KB". Zero or negative input returns "0"; if an exception is thrown, the result is the empty
     * string.
     */
    private String readableFileSize(long size) {
        log.debug("contentListFragment", "readableFileSize() called");
        if(size <= 0) return "0";
        String hrSize = "";
        try {
            String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
            int digitGroups = (int)(Math.log10(size) / Math.log10(1024));
            DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');
            DecimalFormat df = new DecimalFormat("#,##0.#", otherSymbols);
            hrSize = df.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        } catch (Exception e) {
            log.error("contentListFragment", "Exception in readableFileSize(): " + e.toString());
        }

        return hrSize;
    }

    /**
     * Broadcasts the action string ("SKIP" or "TRANSFER" in this class) on a new thread for each
     * call, so the method returns before the broadcast is sent.
     */
    final void sendUserAction(final String action) {

        // Don't let this operation block the UI thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                log.debug("contentListFragment", "sendUserActionBroadcast");
                Intent intent = new Intent("com.minonia.mct.sntUserAction");
                intent.putExtra("USER_ACTION", action);
                MCTBroadcastManager broadcast = MCTBroadcastManager.getInstance(context);
                broadcast.sendBroadcast(intent);
            }
        });
        t.start();

    }



    /**
     * True unless some item is both checked and still scanning; unchecked items that are still
     * scanning don't block. With no adapter or no items it returns true, and an exception also
     * leaves it true.
     */
    private boolean canTransfer() {

        boolean transferEnabled = true;

        try {
            if (contentAdapter != null) {

                MctSelection[] items = contentAdapter.getSelectableItems();

                if (items != null) {

                    for (MctSelection item : items) {
                        if (item != null) {
                            boolean isScanning = item.isScanning();

                            if (isScanning && item.isChecked()) {
                                transferEnabled = false;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("contentListFragment", e.toString());
        }

        return transferEnabled;
    }

    /**
     * Stricter than canTransfer: any scanning item, checked or not, makes this false. The transfer
     * handler uses it to choose between full and partial transfer.
     */
    final boolean isScanComplete() {

        boolean isScanComplete = true;

        try {

            if (contentAdapter != null) {

                MctSelection[] items = contentAdapter.getSelectableItems();

                if (items != null) {

                    for (MctSelection item : items) {

                        if(item != null) {
                            boolean isScanning = item.isScanning();

                            if (isScanning) {
                                isScanComplete = false;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("contentListFragment", e.toString());
        }

        return isScanComplete;
    }

    /**
     * Enables the button only when canTransfer is true, the first or third argument is positive,
     * and the low-space flag is false; otherwise it disables the button and dims its text. The
     * callers pass the selected byte size as the first argument.
     */
    private void updateTransferButton(final long timeInMillis, final boolean isSpaceAvailable, final long totalSelected) {

        try {
            if (getView() != null) {
                View btnPanel = getView().findViewById(R.id.h);
                View btnContainer = null;
                View transfer = null;
                TextView transferTxt = null;
                if (btnPanel != null) btnContainer = btnPanel.findViewById(R.id.i);
                if (btnContainer != null) {
                    transfer = btnContainer.findViewById(R.id.b);
                    transferTxt = (TextView) btnContainer.findViewById(R.id.p);
                }

                if (transfer != null) {

                    if ( (canTransfer() && (timeInMillis > 0 || totalSelected > 0) && !isSpaceAvailable) ) {
                        transfer.setEnabled(true);
                        transfer.setClickable(true);
                        if (transferTxt != null) {
                            try {
                                transferTxt.setAlpha(1.0f);
                            } catch (Exception ex) {
                                log.debug("contentListFragment", "activeNext - transferButtonTxt err : " + ex.getMessage());
                            }
                        }
                    } else {
                        transfer.setEnabled(false);
                        dimView(transferTxt);

                    }
                }
            }
        } catch (Exception e) {
            log.error("contentListFragment", e.toString());
        }
    }

    /**
     * Builds key:value; pairs from the adapter items. The partial form lists every non-null item
     * with 1 if checked and 0 if not, for example "k1:1;k2:0;". The full form lists only checked
     * items with "all", for example "k1:all;". With no adapter the loop throws, the exception is
     * logged and "" is returned.
     */
    private String buildSelectionString(boolean isPartialTransfer) {

        String selectionString = "";

        try {
            MctSelection[] items = null;

            if (contentAdapter != null) {
                items = contentAdapter.getSelectableItems();
            }

            String selected = "1";
            String notSelected = "0";
            String allCategories = "all";

            if (isPartialTransfer) {
                for (MctSelection item : items) {
                    if(item != null)
                    {
                        if (item.isChecked()) {
                            selectionString += item.getKey() + ":" + selected + ";";
                        } else {
                            selectionString += (item.getKey() + ":" + notSelected + ";");
                        }
                    }
                }
            } else {
                selectionString = "";
                for (MctSelection item : items) {
                    if (item != null && item.isChecked()) {
                        selectionString += item.getKey() + ":" + allCategories + ";";
                    }
                }

            }

            log.debug("contentListFragment", "Partial Transfer: "+ isPartialTransfer + ";" + "getCategorySelectionString() - " + selectionString);
        } catch (Exception e) {
            log.error("contentListFragment", e.toString());
        }

        return selectionString;
    }

    /**
     * Sums size, estimated time and item count over checked, selectable items, shows the size and
     * duration, shows a warning when the Downloads volume would have 1024 bytes or less left, and
     * then updates the transfer button. Returns the selected size in bytes.
     */
    final long updateSelectionSize() {

        long sizeSelected = 0;
        long timeInMillis = 0;
        long totalSelected = 0;
        boolean isSpaceAvailable = false;

        if (contentAdapter != null) {
            MctSelection[] items = contentAdapter.getSelectableItems();

            for (MctSelection item : items) {
                if(item != null && item.isSelectable() && item.isChecked()) {
                    sizeSelected += item.getSize();
                    String msg = item.getSizeTime();
                    int totalItems = item.getCount();
                    totalSelected = totalSelected + totalItems;

                    // Time strings that are null, empty or "0" add nothing.
                    if (msg != null && !msg.isEmpty() && !msg.equals("0")) {
                        timeInMillis += parseTimeMillis(msg);
                    }
                }
            }
        }

        // When data is selected but no time was parsed, one second is used so the size and
        // duration labels still appear.
        if (sizeSelected > 0 && timeInMillis == 0) {
            timeInMillis = 1000;
        }

        if (sizeText != null && durationText != null) {

            if (sizeSelected > 0 && timeInMillis > 0) {
                sizeText.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
                sizeText.setText(getString(R.string.content_list_size_label) + " " + readableFileSize(sizeSelected));

                StringBuilder timeRemaining = new StringBuilder();
                // Splits the total for display; for example, 150000 ms gives 30 s, 2 min and 0 h,
                // shown as "2 minutes 30 seconds" using the resource words.
                long seconds = (timeInMillis / 1000) % 60;
                long minutes = (timeInMillis / 60000) % 60;
                long hours = (timeInMillis / 3600000) % 24;

                String strmainhrsingular = getResources().getString(R.string.content_list_hour);
                String strmainhrsplural = getResources().getString(R.string.content_list_hours);
                String strminsingular = getResources().getString(R.string.content_list_minute);
                String strminplural = getResources().getString(R.string.content_list_minutes);
                String strsecsingular = getResources().getString(R.string.content_list_second);
                String strsecPlural = getResources().getString(R.string.content_list_seconds);

                if (hours != 0) {
                    timeRemaining.append(" " + hours);
                    if (hours > 1) {
                        timeRemaining.append(" " + strmainhrsplural);
                    } else {
                        timeRemaining.append(" " + strmainhrsingular);
                    }
                }
                if (minutes > 0) {
                    timeRemaining.append(" " + minutes);
                    if (minutes > 1) {
                        timeRemaining.append(" " + strminplural);
                    } else {
                        timeRemaining.append(" " + strminsingular);
                    }
                }
                if (seconds > 0) {
                    // Seconds appear only when there are no hours and fewer than five minutes;
                    // 3725000 ms (1 h 2 min 5 s) shows only hours and minutes.
                    if (hours == 0 && minutes < 5) {
                        timeRemaining.append(" " + seconds);
                        if (seconds > 1) {
                            timeRemaining.append(" " + strsecPlural);
                        } else {
                            timeRemaining.append(" " + strsecsingular);
                        }
                    }
                }

                String newTimeMessage = timeRemaining.toString();
                durationText.setText(getString(R.string.content_list_time_label) + " " + newTimeMessage);
                String tbd = newTimeMessage;
                // Spell out the time units for the content description
                tbd = tbd.replace("sec", "Second");
                tbd = tbd.replace("secs", "Seconds");
                tbd = tbd.replace("hr","hours");
                tbd = tbd.replace("hrs","hours");
                tbd = tbd.replace("min", "minute");
                tbd = tbd.replace("mins", "Minutes");
                durationText.setContentDescription(getString(R.string.content_list_time_description)+" "+tbd);
            } else {
                sizeText.setVisibility(View.INVISIBLE);
                durationText.setVisibility(View.INVISIBLE);
            }

            if (spaceWarningText != null) {
                try {
                    if (sizeSelected > 0) {
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        String extdir = dir.getAbsolutePath();
                        File dirs = new File(extdir);
                        // getAvailableSpace returns 0 when StatFs fails twice, which makes the
                        // remaining space negative and shows the warning for any positive size.
                        long availableSpace = getAvailableSpace(dirs);
                        long remainingSpace = availableSpace - sizeSelected;
                        log.info("contentListFragment", "Target Directory Path: " + extdir + "; " + "Available Space on Target: " + availableSpace);
                        log.info("contentListFragment", "Total Selected Content Size: " + sizeSelected + ";" + " Remaining Space on Target: " + remainingSpace);

                        long extra = remainingSpace;
                        long KB = 1024;
                        String msg = null;

                        // Example: with 5,000,000 bytes free and 4,999,500 selected, 500 remain,
                        // which is at most 1024, so the warning shows.
                        if (extra <= KB) {
                            msg = getString(R.string.content_list_space_warning);
                        }
                        if (msg != null) {
                            // Set to true exactly when the warning is shown; updateTransferButton
                            // disables the button when it is true.
                            isSpaceAvailable = true;
                            spaceWarningText.setVisibility(View.VISIBLE);
                            spaceWarningText.setText(msg);
                        } else {
                            spaceWarningText.setVisibility(View.GONE);
                        }
                    } else {
                        spaceWarningText.setVisibility(View.GONE);
                        isSpaceAvailable = false;
                    }

                } catch (Exception err) {
                    log.debug("contentListFragment", "setEstText err : " + err.getMessage());
                }
            }
        }

        updateTransferButton(sizeSelected, isSpaceAvailable, totalSelected);

        return sizeSelected;
    }

    /**
     * Half alpha marks the button text as disabled; onResume and updateTransferButton restore 1.0
     * when the button is enabled. Null is ignored.
     */
    public static void dimView(TextView viewToDim) {

        if (viewToDim != null) {
            viewToDim.setAlpha(0.5f);
        }
    }

    /**
     * Parses "hh:mm:ss" in UTC onto the epoch day, so the epoch milliseconds of the parsed time
     * equal the duration. Example: "01:00:05" gives 3,605,000. On a ParseException the stack trace
     * is printed and 0 is returned.
     */
    private static long parseTimeMillis(final String timeout) {

        long msec = 0;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm:ss");
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (timeout != null && timeout != "") {
            try {
                calendar.setTime(timeFormatter.parse(timeout));
                msec = calendar.getTimeInMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return msec;
    }

    /**
     * Free bytes available to the app on the volume that holds dir, computed as available blocks
     * times block size. A failed StatFs is retried once; if the retry also fails, the outer catch
     * logs it and 0 is returned.
     */
    private static long getAvailableSpace(File dir) {
        long availableSpace = 0L;
        try {
            StatFs stat = null;
            boolean bNeedNewFileStats = false;
            try {
                stat = new StatFs(dir.getAbsolutePath());
            } catch (Exception e) {
                android.util.Log.e("contentListFragment", "Exception in getAvailableSpace() while doing StatFs.");
                e.printStackTrace();
                bNeedNewFileStats = true;
            }

            // Retry once if the first StatFs attempt failed
            if (bNeedNewFileStats) {
                stat = new StatFs(dir.getAbsolutePath());
            }

            // The long-returning block methods need API level 18
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The long-returning methods keep the product from overflowing int on large
                // volumes.
                availableSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            } else {
                // Casts before multiplying so the product is computed in long.
                availableSpace = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
            }

        } catch (Exception e) {
            android.util.Log.e("contentListFragment", "Exception in getAvailableSpace().");
            e.printStackTrace();
        }

        return availableSpace;
    }

    @Override
    public final void onInventoryUpdated() {
        // Inventory callback; the refresh does nothing once transferStarted is set.
        updateAdapterDataSet();
    }



    @Override
    public final void onItemsSizeExceeded(String size) {

        long sizeSelected = 0;
        boolean isSpaceAvailable = false;

        sizeSelected = Long.parseLong(size);


        if (spaceWarningText != null) {
            if (sizeSelected > 0) {

                try {

                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    String extdir = dir.getAbsolutePath();
                    File dirs = new File(extdir);

                    long availableSpace = getAvailableSpace(dirs);
                    long remainingSpace = availableSpace - sizeSelected;
                    long extra = remainingSpace;
                    long KB = 1024;
                    String msg = null;
                    // Same 1024-byte threshold as in updateSelectionSize.
                    if (extra <= KB) {
                        msg = getString(R.string.content_list_space_warning);
                    }
                    if (msg != null) {
                        isSpaceAvailable = true;
                        spaceWarningText.setVisibility(View.VISIBLE);
                        spaceWarningText.setText(msg);
                    } else {
                        spaceWarningText.setVisibility(View.GONE);
                    }
                } catch (Exception er) {
                    log.debug("contentListFragment", "onItemsSizeExceededDuringPartialTransfer err : " + er.getMessage());
                }
            } else {
                spaceWarningText.setVisibility(View.GONE);
            }
        }

        updateTransferButton(sizeSelected, isSpaceAvailable, 0);
    }

    /**
     * For each position i in itemKeys, scans the inventory values for the selection with that key
     * and stores it in adapter.selections[i]. Keys missing from the inventory are skipped, and
     * their slot keeps its earlier value, which is null on the first fill. Afterwards it notifies
     * the adapter and recomputes the totals.
     */
    private void updateAdapterDataSet() {
        log.debug("contentListFragment", "updateAdapterDataSet()");
        HashMap<String, MctSelection> inventory = ClientInventoryDataSet.getInstance().getInventory();
        if (inventory == null || transferStarted) {
            return;
        }
        Collection<MctSelection> mctSelection = inventory.values();

        if (itemKeys != null) {
            for (int i = 0; i < itemKeys.size(); i++) {
                String key = itemKeys.get(i);
                MctSelection selection = null;
                if (key != null && mctSelection != null) {
                    for (MctSelection selct : mctSelection) {
                        if (selct.getKey().equals(key)) {
                            selection = selct;
                            break;
                        }
                    }
                }
                if (selection == null) {
                    continue;
                }
                // Default tick: a category holding at least one item starts checked, and an empty
                // one starts unchecked.
                boolean checked = (selection.getCount() > 0);
                String catKey = selection.getKey();
                // A key the user has already ticked or unticked keeps that recorded state instead
                // of the count-based default.
                boolean isKeyPresent = (selectionsByKey != null && catKey != null && selectionsByKey.containsKey(catKey));
                if (isKeyPresent) {
                    String selectionKey = selection.getKey();
                    if (selectionsByKey != null && selectionsByKey.get(selectionKey) != null
                            && selectionKey != null && selectionsByKey.containsKey(selectionKey)) {
                        // This selection has already been in the ListView, so we want to respect its current
                        // selected/checked state.
                        MctSelection selectionsCheck = selectionsByKey.get(selectionKey);
                        if (selectionsCheck != null) {
                            checked = selectionsCheck.isChecked();
                        } else {
                            checked = false;
                        }
                    } else {
                        checked = false;
                    }

                }
                selection.setChecked(checked);

                // Place the selection at the position of its key in the adapter's items
                SntContentAdapter adapter = contentAdapter;
                int size = itemKeys.size();
                // The array is sized once from itemKeys and then reused, so its length matches the
                // key list at the first fill.
                if (adapter.selections == null) {
                    adapter.selections = new MctSelection[size];
                }
                if (adapter.selections != null) {
                    adapter.selections[i] = selection;
                }
            }
        }

        if (contentAdapter != null) {
            log.debug("contentListFragment", "NotifyDatasetChanged");
            contentAdapter.notifyDataSetChanged();
            // Recomputing after the notify keeps the labels, the warning and the button in step
            // with the new data.
            updateSelectionSize();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        TextView transferTxt = null;
        android.util.Log.d("contentListFragment", "OnResume");
        View viw =  getView();
        if (viw != null) {
            View btnPanel = viw.findViewById(R.id.h);
            View btnContainer = null;
            View transfer = null;
            if (btnPanel != null) btnContainer = btnPanel.findViewById(R.id.i);
            if (btnContainer != null) {
                transfer = btnContainer.findViewById(R.id.b);
                transferTxt = (TextView) btnContainer.findViewById(R.id.p);
            }
            if(transfer != null){
                if(transfer.isEnabled()){
                    transferTxt.setAlpha(1.0f);
                    android.util.Log.d("contentListFragment", "Transfer button is enable mode");
                }else {
                    android.util.Log.d("contentListFragment", "Transfer button is disable mode");
                    transferTxt.setAlpha(0.5f);
                }
            }
        }
    }

    // Implemented by the host activity to receive callbacks from this list.
    public interface IContentListSelections {
    }

    // Orders selections by the position of their key in the fragment's item keys.
    static class MCTSelectionSortComparator implements Comparator {

        /**
         * Fragment whose itemKeys decide the order; it must be set before compare is called.
         */
        contentListFragment cl;

        @Override
        public int compare(Object o1, Object o2) {
            MctSelection m1 = (MctSelection)o1;
            MctSelection m2 = (MctSelection)o2;
            // A key missing from itemKeys has index -1 and sorts before every listed key; for
            // example, indexes 3 and 1 give 2, so the first item sorts after the second.
            return cl.itemKeys.indexOf(m1.getKey()) - cl.itemKeys.indexOf(m2.getKey());
        }
    }

}
