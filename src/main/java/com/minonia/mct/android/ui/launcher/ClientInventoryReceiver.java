/*
 * Builds and keeps up to date the list of data categories found during a content scan, and stores
 * it in ClientInventoryDataSet. One shared instance is made with the first context passed to
 * getInstance. startInventory fills the data set with starting selections, starts a watchdog timer
 * and registers two broadcast receivers. From then on, partial-progress strings and full event
 * bundles are read into MctSelection counts, scan flags and selection types. The receivers set
 * inventoryStarted, which the timer checks so it can stop itself, or broadcast a cancel once the
 * timeout passes. Screen size and runtime permissions decide which message and call-log categories
 * appear and whether they can be transferred.
 */
package com.minonia.mct.android.ui.launcher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ClientInventoryReceiver {

    /**
     * Shared log tag; the logger's debug output is switched on or off by the constructor from the
     * app's debuggable flag.
     */
    static String TAG = ClientInventoryReceiver.class.getSimpleName();
    static Log log = new LogImpl();

    /**
     * The context captured by the first getInstance call; it is used for resources, permission
     * checks and broadcasts for the life of the single instance.
     */
    Context context = null;

    /**
     * Handles partial-progress broadcasts. It acts only when the progress-percentage extra is
     * present, and then reads the semicolon-separated category string from the "partial-inventory"
     * extra.
     */
    private BroadcastReceiver partialInventoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent intent) {
            log.debug(TAG, "mPartialInventoryDataReceiver.onReceive()");
            if (intent != null) {
                if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA")) {
                    // Marking the scan as started lets the watchdog timer stop on its next tick,
                    // and clears any earlier completion flag.
                    inventoryStarted = true;
                    inventoryComplete = false;
                    String categoryInfo = intent.getStringExtra("partial-inventory");
                    populatePartialInventory(categoryInfo);
                }
            }
        }
    };

    /**
     * Handles full status events carried as an int event id plus extras in the intent's bundle.
     * Ids other than the three named below are ignored.
     */
    private BroadcastReceiver fullInventoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent intent) {
            log.debug(TAG, "mFullInventoryDataReceiver.onReceive()");
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // getInt returns 0 when the key is missing, so a bundle without an id matches
                    // none of the branches and is dropped.
                    int eventId = bundle.getInt("MCT_EVENT_ID");
                    // 22 = inventory progress, 23 = inventory complete, 30 = not enough space
                    if ((eventId == 22) || (eventId == 23)) {
                        inventoryStarted = true;
                        inventoryComplete = false;
                        populateFullInventory(eventId, bundle);
                    }else if (eventId== 30) {
                        // An out-of-space event still counts as the scan having started, so the
                        // watchdog does not also send a cancel. inventoryComplete is left
                        // unchanged.
                        inventoryStarted = true;
                        log.debug(TAG, "Received MCT_EVENT_ID_NOT_ENOUGH_SPACE");
                        String dscr = bundle.getString("MCT_EVENT_ID_DSC");
                        ClientInventoryDataSet.getInstance().reportItemsSizeExceeded(dscr);
                    }
                }
            }
        }
    };

    /**
     * Singleton slot, filled on the first getInstance call and never reset by the code shown.
     */
    private static ClientInventoryReceiver instance = null;
    /**
     * Watchdog timer. It runs every progressIntervalMs until a receiver reports activity or
     * progressTimeoutMs passes, and stopProgressTimer nulls it after cancelling.
     */
    private Timer progressTimer;
    private int progressIntervalMs = 1000;
    /**
     * Milliseconds with no inventory activity before the watchdog broadcasts a cancel. With a 1000
     * ms interval, the cancel goes out on the first tick after 30000 ms has passed, around the
     * 31st tick.
     */
    int progressTimeoutMs = 30000;
    /**
     * Set by either receiver and read by the timer thread. startInventory resets it to false
     * before scheduling the timer.
     */
    boolean inventoryStarted = false;

    /**
     * Static, so isInventoryComplete can read it without an instance. It becomes true on the
     * complete event and false again on any later progress event.
     */
    static boolean inventoryComplete = false;

    private ClientInventoryReceiver(Context context) {
        this.context = context;
        // Debug logging is turned on only when the installed app carries FLAG_DEBUGGABLE.
        log.setDebuggable(( (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ));
    }
    /**
     * Later calls return the first instance no matter which context they pass.
     */
    public static ClientInventoryReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new ClientInventoryReceiver(context);
        }
        return instance;
    }

    /**
     * True when the screen layout size is LARGE or bigger, unless the exclude_foldable_devices
     * resource is true and the device model is listed as foldable. For example, with the flag on
     * and a listed model, the result is false on any screen size.
     */
    public static boolean isLargeScreen(Context pContext) {
        return (pContext == null || !pContext.getResources().getBoolean(R.bool.exclude_foldable_devices) || !isFoldableDevice(pContext))
                && (pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Compares Build.MODEL exactly, and case-sensitively, against the foldable_device_models
     * string array. An empty model, an empty array or any exception gives false.
     */
    private static boolean isFoldableDevice(Context pContext) {
        boolean ret = false;
        try {
            if(pContext!= null) {
                Resources res = pContext.getResources();
                String[] cache_foldable_model = res.getStringArray(R.array.foldable_device_models);
                if (cache_foldable_model != null && cache_foldable_model.length > 0) {
                    String modelName = Build.MODEL;
                    if (!TextUtils.isEmpty(modelName)) {
                        for (String model : cache_foldable_model) {
                            if (modelName.equals(model)) {
                                ret = true;
                                break;
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            log.debugWithArgs(TAG, "Exception in isFoldableDevice() : ClientInventoryReceiver", new Object[]{e});
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reports the flag set by the complete event (id 23); it does not check whether any receivers
     * are registered.
     */
    public static boolean isInventoryComplete(){
        return inventoryComplete;
    }

    /**
     * Starts a selection with zero counts, type NOT_FOUND and scanning on. Most callers in
     * startInventory switch scanning off again.
     */
    private MctSelection createSelection(String key){
        MctSelection selection = new MctSelection(key, getCategoryTitle(key),0, 0, MctSelection.SelectionType.NOT_FOUND);
        selection.setScanning(true);
        return selection;
    }

    /**
     * Must run before any events are useful. It resets the started flag, starts the watchdog, puts
     * the starting map into the data set, and only then registers the receivers, so events only
     * ever update a map that already holds these keys.
     */
    public final void startInventory() {
        try {
            log.debug(TAG, "startInventoryProgressTimer()");
            // Any earlier watchdog is cancelled first so that two timers never run at once.
            stopProgressTimer();
            inventoryStarted = false;
            progressTimer = new Timer();
            // The first run happens right away (delay 0). After that the task repeats every
            // progressIntervalMs and measures elapsed time from when the task object was built.
            progressTimer.schedule(new TimerTask() {
                private long startTimeMillis = System.currentTimeMillis();
                @Override
                public void run() {
                    if (inventoryStarted){
                        log.debug(TAG, "isInventoryStarted stop timer");
                        // Cancelling from inside the task is allowed: the current run finishes,
                        // and no further runs occur.
                        stopProgressTimer();
                    }else if (System.currentTimeMillis() - startTimeMillis > progressTimeoutMs) {
                        log.debug(TAG, "Inventory progress is not received");
                        // Without any progress, the scan is given up by broadcasting a CANCEL user
                        // action on the local broadcast manager.
                        Intent intent = new Intent("com.minonia.mct.sntUserAction");
                        intent.putExtra("USER_ACTION", "CANCEL");
                        MCTBroadcastManager.getInstance(context).sendBroadcast(intent);
                        stopProgressTimer();
                    }
                }
            }, 0, progressIntervalMs);
        } catch (Exception e) {
            log.error(TAG, "startWifiConnectionTimer: " + e.toString());
        }

        HashMap<String, MctSelection> inventory = new HashMap<>();

        MctSelection contacts;
        // Contacts start scanning only with write-contacts permission. Without it they are shown
        // as non-transferable and idle.
        if (hasPermission("contacts.sync")) {
            contacts = createSelection("contacts.sync");
        } else {
            contacts = new MctSelection("contacts.sync", getCategoryTitle("contacts.sync"),0, 0,  MctSelection.SelectionType.NON_TRANSFERABLE);
            contacts.setScanning(false);
        }
        inventory.put("contacts.sync", contacts);

        // Contacts that cannot be transferred
        MctSelection contactsNonTransferable;
        // The non-transferable contacts row is for information only: it never scans and is typed
        // INFO.
        contactsNonTransferable = createSelection("contacts.sync.nonTransferrable");
        contactsNonTransferable.setScanning(false);
        contactsNonTransferable.setSelectionType(MctSelection.SelectionType.INFO);
        inventory.put("contacts.sync.nonTransferrable", contactsNonTransferable);

        // On large screens, messages are always listed as non-transferable, whatever the
        // permissions.
        if(isLargeScreen(context)) {
            MctSelection messages = createSelection("messages.sync");
            messages.setScanning(false);
            messages.setSelectionType(MctSelection.SelectionType.NON_TRANSFERABLE);
            inventory.put("messages.sync", messages);
        }else{
            MctSelection messages;
            if (hasPermission("messages.sync")) {
                messages = createSelection("messages.sync");
            } else {
                messages = new MctSelection("messages.sync", getCategoryTitle("messages.sync"), 0, 0, MctSelection.SelectionType.NON_TRANSFERABLE);
                messages.setScanning(false);
            }
            inventory.put("messages.sync", messages);
        }

        // Call logs are left out of the map entirely on large screens, so later events for them
        // find no entry to update.
        if(!isLargeScreen(context)) {
            MctSelection callLogs;
            if (hasPermission("calllogs.sync")) {
                callLogs = createSelection("calllogs.sync");
            } else {
                callLogs = new MctSelection("calllogs.sync", getCategoryTitle("calllogs.sync"), 0, 0, MctSelection.SelectionType.NON_TRANSFERABLE);
                callLogs.setScanning(false);
            }
            inventory.put("calllogs.sync", callLogs);
        }

        // Media, documents and settings start idle as NOT_FOUND, and are filled in only when
        // progress events arrive.
        MctSelection photos = createSelection("photos.sync");
        photos.setScanning(false);
        inventory.put("photos.sync", photos);

        MctSelection videos = createSelection("videos.sync");
        videos.setScanning(false);
        inventory.put("videos.sync", videos);

        MctSelection music = createSelection("music.sync");
        music.setScanning(false);
        inventory.put("music.sync", music);

        MctSelection docs = createSelection("document.sync");
        docs.setScanning(false);
        inventory.put("document.sync", docs);

        MctSelection settings = createSelection("settings.sync");
        settings.setScanning(false);
        inventory.put("settings.sync", settings);

        // The whole starting map replaces the data set's inventory before any receiver can deliver
        // updates.
        ClientInventoryDataSet.getInstance().updateInventory(inventory);

        MCTBroadcastManager.getInstance(context).registerReceiver(partialInventoryReceiver, new IntentFilter("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS"));
        MCTBroadcastManager.getInstance(context).registerReceiver(fullInventoryReceiver, new IntentFilter("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));
    }

    /**
     * Undoes both registrations from startInventory. The watchdog timer is not touched here; use
     * stopProgressTimer for it.
     */
    public final void unregisterReceivers() {
        MCTBroadcastManager.getInstance(context).unregisterReceiver(partialInventoryReceiver);
        MCTBroadcastManager.getInstance(context).unregisterReceiver(fullInventoryReceiver);
    }

    /**
     * Event 22 builds or replaces one category's selection from the bundle. Event 23 marks every
     * existing selection as done and works out whether it is checked. Any exception is logged and
     * the update is dropped.
     */
    public final void populateFullInventory(int eventId, Bundle bundle) {
        log.debug(TAG, "populateFullInventory()");
        try {
            if (eventId == 22) {
                log.debug(TAG, "populateFullInventory." + "MCT_EVENT_ID_INVENTORY_PROGRESS");
                // Missing keys leave these defaults in place, so a bundle with no category name
                // ends up working on the empty string.
                int totalFiles = 0;
                String categoryName = "";
                String eta = "";
                long totalBytes = 0;

                if (bundle.containsKey("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY")) {
                    totalFiles = bundle.getInt("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY");
                }
                if (bundle.containsKey("MCT_EVENT_CURRENT_CATEGORY")) {
                    categoryName = bundle.getString("MCT_EVENT_CURRENT_CATEGORY");
                }

                if (bundle.containsKey("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY")) {
                    totalBytes = bundle.getLong("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY");
                    log.debug(TAG, "Total Bytes: " + totalBytes);
                }

                if (bundle.containsKey("MCT_EVENT_ETA")) {
                    eta = bundle.getString("MCT_EVENT_ETA");
                    log.debug(TAG, "ETA: " + eta);
                }
                MctSelection mctSelection = null;

                if(getCategoryTitle(categoryName).equalsIgnoreCase("contacts.sync.nonTransferrable")){
                    mctSelection =  new MctSelection( categoryName, getCategoryTitle(categoryName), 0,  MctSelection.SelectionType.NON_TRANSFERABLE);
                }else{
                    // The regular path records the file count, byte total and ETA, with the
                    // selection marked as checked.
                    mctSelection =  new MctSelection( categoryName, getCategoryTitle(categoryName), totalFiles, 0, totalBytes, true, 0, eta);
                }

                // The non-transferable contacts row is forced back to an unchecked, idle INFO row,
                // whatever the event held.
                if(categoryName.equalsIgnoreCase("contacts.sync.nonTransferrable")){
                    mctSelection.setSelectionType(MctSelection.SelectionType.INFO);
                    mctSelection.setChecked(false);
                    mctSelection.setScanning(false);
                }
                // Large-screen messages stay non-transferable even when progress reports them.
                if(isLargeScreen(context) && categoryName.equalsIgnoreCase("messages.sync")){
                    mctSelection.setSelectionType(MctSelection.SelectionType.NON_TRANSFERABLE);
                    mctSelection.setChecked(false);
                    mctSelection.setScanning(false);
                }

                // hasPermission is true for every category except contacts, call logs and
                // messages, and for those three it is true only when the permission is granted. A
                // denied category keeps its starting non-transferable entry.
                if (hasPermission(categoryName)) {
                    ClientInventoryDataSet.getInstance().putSelection(categoryName, mctSelection);
                }
                log.debug(TAG, "MCT_EVENT_ID_INVENTORY_PROGRESS" + " - Name: " + categoryName + "; Total Files: " + totalFiles + "; Total Size: " + totalBytes);
            } else if (eventId == 23) {
                log.debug(TAG, "populateFullInventory." + "MCT_EVENT_ID_INVENTORY_COMPLETE");
                MctSelection mctSelection;

                HashMap<String, MctSelection> newInventoryMap = new HashMap<>();
                // Set before the loop, so isInventoryComplete reports true even if the loop below
                // throws.
                inventoryComplete = true;
                for (Map.Entry<String, MctSelection> entry : ClientInventoryDataSet.getInstance().getInventory().entrySet()) {
                    mctSelection = entry.getValue();
                    // A category is selected by default only when it has at least one item; for
                    // example, a count of 0 leaves it unchecked.
                    mctSelection.setChecked(mctSelection.getCount() > 0);
                    mctSelection.setScanning(false);

                    if(mctSelection.getKey().equalsIgnoreCase("contacts.sync.nonTransferrable")){
                        mctSelection.setSelectionType(MctSelection.SelectionType.INFO);
                        mctSelection.setChecked(false);
                        mctSelection.setScanning(false);
                    }else if(isLargeScreen(context) && mctSelection.getKey().equalsIgnoreCase("messages.sync")) {
                        // The large-screen messages row is reset to zero and non-transferable only
                        // when the SMS permission is held. Without it, the row keeps its checked
                        // state from above.
                        if(hasPermission(mctSelection.getKey())){
                            mctSelection.setSelectionType(MctSelection.SelectionType.NON_TRANSFERABLE);
                            mctSelection.setCount(0);
                            mctSelection.setChecked(false);
                            mctSelection.setScanning(false);
                        }
                    }

                    newInventoryMap.put(entry.getKey(), mctSelection);
                }
                // An empty inventory leaves the data set untouched.
                if (newInventoryMap.size() > 0) {
                    ClientInventoryDataSet.getInstance().updateInventory(newInventoryMap);
                }
                newInventoryMap.clear();
            }
        } catch (Exception e) {
            log.debug(TAG, "Exception in populateFullInventory(): " + e.toString());
        }
    }

    /**
     * Parses "name:count:scanState" entries separated by semicolons. It folds SMS, MMS and
     * attachment counts into messages.sync and sums the settings variants into settings.sync.
     * Known categories are changed in place, and the changed ones are pushed through
     * updateInventory. A null or empty string does nothing.
     */
    private void populatePartialInventory(String details) {
        log.debug(TAG, "populatePartialInventory(): " + details);
        try {

            HashMap<String, MctSelection> currentInventoryMap = ClientInventoryDataSet.getInstance().getInventory();
            if (details != null && !details.isEmpty()) {
                HashMap<String, MctSelection> newInventoryMap = new HashMap<>();
                // The split also removes spaces around each semicolon. For example, "sms.sync:4:0;
                // mms.sync:2:1;photos.sync:10:0" gives three entries.
                List<String> stringCategoryDetails = Arrays.asList(details.split("\\s*;\\s*"));
                final int stringCategoryDetailsLength = stringCategoryDetails != null ? stringCategoryDetails.size() : 0;

                int messagesCount = 0;
                boolean messageStillInProgress = false;
                boolean smsScanState = false;
                boolean mmsScanState = false;
                boolean attachmentScanState = false;

                boolean settingsStillInProgress = false;
                int settingsCount = 0;

                // Each entry has the form "name:count:scanState"
                for (int idx = 0; idx < stringCategoryDetailsLength; ++idx) {
                    // Entries without exactly three colon-separated parts are skipped without
                    // notice.
                    List<String> categoryDetails = Arrays.asList(stringCategoryDetails.get(idx).split("\\s*:\\s*"));
                    if (categoryDetails.size() == 3) {
                        String categoryName = categoryDetails.get(0);
                        String categoryCount = categoryDetails.get(1);
                        // A count that is not a number throws here; the outer catch then drops the
                        // whole update, because nothing has been committed yet.
                        Integer count = Integer.parseInt(categoryCount);
                        String categoryScanState = categoryDetails.get(2);
                        boolean scanState = true;
                        if (categoryScanState != null) {
                            // Only the literal "1" means still scanning; any other value means
                            // that category is done.
                            scanState = categoryScanState.contentEquals("1");
                        }

                        log.debug(TAG, "Category Name: " + categoryName + "; Count: " + count + "; Scan State: " + scanState);

                        // In the example above, SMS adds 4 and MMS adds 2, giving messagesCount 6;
                        // MMS reports 1, so messages are still scanning.
                        if (categoryName.equals("sms.sync")) {
                            messagesCount += count;
                            if (scanState) smsScanState = true;
                        } else if (categoryName.equals("mms.sync")) {
                            messagesCount += count;
                            if (scanState) mmsScanState = true;
                        } else if (categoryName.equals("mms.sync.attachments")) {
                            messagesCount += count;
                            if (scanState) attachmentScanState = true;
                        }
                        boolean isSettingsCategory = false;
                        // Every settings variant counts toward the one settings.sync row; any one
                        // still scanning keeps that row scanning.
                        if (categoryName.equals("settings.sync")
                         || categoryName.equals("sound_settings")
                         || categoryName.equals("ringtone_settings")
                         || categoryName.equals("wallpaper_settings")
                         || categoryName.equals("screen_settings")
                         || categoryName.equals("settings")
                         || categoryName.equals("settings_restore_failed")
                         || categoryName.equals("custom_restore_settings")) {
                            isSettingsCategory = true;
                            if (scanState) {
                                settingsStillInProgress = true;
                            }
                            settingsCount += count;
                        }

                        // Message parts and settings variants are shown only through their
                        // combined rows, so they skip the per-category update below.
                        if (categoryName.equals("sms.sync")
                         || categoryName.equals("mms.sync")
                         || categoryName.equals("mms.sync.attachments")
                         || isSettingsCategory) {
                            continue;
                        }

                        MctSelection mctSelection = currentInventoryMap.get(categoryName);
                        // Only categories already in the inventory are updated, and then only when
                        // permitted. In the example, photos.sync gets count 10, stops scanning and
                        // becomes PENDING.
                        if (mctSelection != null && !categoryName.equals("contacts.sync.nonTransferrable") && hasPermission(categoryName)) {
                            mctSelection.setCount(Integer.parseInt(categoryCount));
                            if (scanState) {
                                mctSelection.setScanning(true);
                            } else {
                                mctSelection.setScanning(false);
                                mctSelection.setSelectionType(MctSelection.SelectionType.PENDING);
                            }
                            newInventoryMap.put(categoryName, mctSelection);
                        }
                    }
                }

                //Set the Messages partial counts
                if (hasPermission("messages.sync")) {
                    MctSelection MessageCollection = currentInventoryMap.get("messages.sync");
                    if (MessageCollection != null) {
                        // On large screens the row is forced to zero and non-transferable, in step
                        // with startInventory.
                        if(isLargeScreen(context)) {
                            MessageCollection.setCount(0);
                            messageStillInProgress = false;
                            MessageCollection.setScanning(messageStillInProgress);
                            MessageCollection.setSelectionType(MctSelection.SelectionType.NON_TRANSFERABLE);
                        }else {
                            // Messages keep scanning while any one of SMS, MMS or attachments
                            // reports scanning.
                            messageStillInProgress = smsScanState || mmsScanState || attachmentScanState;
                            MessageCollection.setCount(messagesCount);
                            if (messageStillInProgress) {
                                MessageCollection.setScanning(true);
                            } else {
                                MessageCollection.setScanning(false);
                                MessageCollection.setSelectionType(MctSelection.SelectionType.PENDING);
                            }
                        }
                        newInventoryMap.put("messages.sync", MessageCollection);
                    }
                }

                //Set the Settings partial counts
                MctSelection settingsCollection = currentInventoryMap.get("settings.sync");
                if (settingsCollection != null) {
                    // Each partial update overwrites the settings count with the sum from this
                    // message alone. A message with no settings entries sets it to 0 and PENDING.
                    settingsCollection.setCount(settingsCount);
                    if (settingsStillInProgress) {
                        settingsCollection.setScanning(true);
                    } else {
                        settingsCollection.setScanning(false);
                        settingsCollection.setSelectionType(MctSelection.SelectionType.PENDING);
                    }
                    newInventoryMap.put("settings.sync", settingsCollection);
                }

                // Contacts that cannot be transferred
                MctSelection contactsNonTransferable = currentInventoryMap.get("contacts.sync.nonTransferrable");
                // Re-applied on each partial update to keep this row an unchecked, idle INFO row.
                if (contactsNonTransferable != null) {
                    contactsNonTransferable.setSelectionType(MctSelection.SelectionType.INFO);
                    contactsNonTransferable.setChecked(false);
                    contactsNonTransferable.setScanning(false);
                    newInventoryMap.put("contacts.sync.nonTransferrable", contactsNonTransferable);
                }
                if (newInventoryMap.size() > 0) {
                    ClientInventoryDataSet.getInstance().updateInventory(newInventoryMap);
                }
                newInventoryMap.clear();
            }
        } catch (Exception e) {
            log.debug(TAG, "Exception in populatePartialInventory(): " + e.toString());
        }
    }

    /**
     * Below Android 6.0 (API 23) every category counts as granted. Contacts, call logs and
     * messages are checked against WRITE_CONTACTS, WRITE_CALL_LOG and RECEIVE_SMS; any other name
     * is granted. An exception during the check gives false.
     */
    private boolean hasPermission(String categoryName) {
        boolean permissionGranted = true;
        log.debug(TAG, "hasPermission() - " + categoryName);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return permissionGranted;
            }
            switch (categoryName) {
                case "contacts.sync": {
                    permissionGranted  = context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                    break;
                }
                case "calllogs.sync": {
                    permissionGranted = context.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
                    break;
                }
                case "messages.sync": {
                    permissionGranted = context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
                    break;
                }
            }
        } catch (Exception e) {
            log.debug(TAG, "Exception in hasPermission(): " + e.toString());
            permissionGranted = false;
        }
        log.debug(TAG, "hasPermission() - " + categoryName + "Permission Granted: " + permissionGranted);
        return permissionGranted;
    }

    /**
     * Maps category keys to localized titles, with all message parts sharing the messages title.
     * Unknown keys, including the individual settings variants, give "INVALID_KEY".
     */
    private String getCategoryTitle(String categoryName) {
        if (categoryName.equals("messages.sync") ||
            categoryName.equals("sms.sync") ||
            categoryName.equals("mms.sync") || categoryName.equals("mms.sync.attachments")) {
            return context.getString(R.string.category_messages);
        } else {
            if (categoryName.equals("contacts.sync")) {
                return context.getString(R.string.category_contacts);
            } else if (categoryName.equals("calllogs.sync")) {
                return context.getString(R.string.category_call_logs);
            } else if (categoryName.equals("photos.sync")) {
                return context.getString(R.string.category_photos);
            } else if (categoryName.equals("videos.sync")) {
                return context.getString(R.string.category_videos);
            } else if (categoryName.equals("music.sync")) {
                return context.getString(R.string.category_music);
            } else if (categoryName.equals("document.sync")) {
                return context.getString(R.string.category_documents);
            } else if (categoryName.equals("contacts.sync.nonTransferrable")) {
                return context.getString(R.string.category_non_transferrable_contacts);
            } else if (categoryName.equals("settings.sync")) {
                return context.getString(R.string.category_settings);
            }
        }
        return "INVALID_KEY";
    }

    /**
     * Can be called from the timer's own thread or from startInventory. Nulling the field after
     * cancel lets the next startInventory create a new timer.
     */
    final void stopProgressTimer() {
        try {
            log.debug(TAG, "stopInventoryProgressTimer()");
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        } catch (Exception e) {
            log.error(TAG, "stopInventoryProgressTimer: " + e.toString());
        }
    }
}
