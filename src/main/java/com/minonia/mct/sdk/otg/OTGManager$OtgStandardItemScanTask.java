/*
 * Runs the standard-item scan of an OTG link as an AsyncTask, off the UI thread. It repeatedly
 * lists the objects in the manager's active folder and parses a status text into per-category
 * counts and states. It then polls per-category status entries, handing each ready category's
 * object to addItem, until a pass finds no new errors. All scan state lives on the shared
 * OTGManager: pendingItems collects the items, inventoryText and several int fields hold the
 * parsed counts, and static flags record the outcome for each category. doInBackground yields 1 on
 * success and 0 otherwise, and onPostExecute stores pendingItems in the manager's database only
 * for 1.
 */
package com.minonia.mct.sdk.otg;

import android.mtp.MtpObjectInfo;
import android.os.AsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Raw AsyncTask: the parameters are ignored and the Integer result travels as Object until
 * onPostExecute casts it back. An AsyncTask instance can be executed only once, so each scan needs
 * a new task.
 */
class OTGManager$OtgStandardItemScanTask extends AsyncTask {
    /**
     * Manager whose fields this task reads and writes from the background thread; apart from
     * locals, the task keeps no scan state of its own.
     */
    final com.minonia.mct.sdk.otg.OTGManager otgManager;

    @Override
    protected Object doInBackground(Object aobj[]) {
        // Runs on the worker thread. The whole scan happens here, including its 5-second sleeps,
        // so the polling phase alone can take up to ten waits before a result arrives.
        return scanStandardItems();
    }

    @Override
    protected void onPostExecute(Object obj) {
        // The cast holds because scanStandardItems only returns Integer.valueOf(0) or
        // Integer.valueOf(1).
        Integer integer = (Integer) obj;
        if(MtpClient.logger != null)
            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  STANDARD ITEM SCAN DONE=%d", integer);
        // Only a result of 1, a polling pass with no new errors, commits the collected items. On 0
        // the items gathered in pendingItems are left there and not stored.
        if(integer.intValue() == 1)
            otgManager.database.storeItems(otgManager.pendingItems);
        // Cleared on the UI thread after the result is handled, which closes the window opened in
        // onPreExecute.
        com.minonia.mct.sdk.otg.OTGManager.deviceLinked = false;
    }

    /**
     * Binds the task to its manager. The manager must already hold the context, storage id, folder
     * handle, database and pendingItems list that the scan and onPostExecute use.
     */
    public OTGManager$OtgStandardItemScanTask(com.minonia.mct.sdk.otg.OTGManager otgManager1) {
        super();
        otgManager = otgManager1;
        // Starts false, so the flag reads true only once this task begins executing.
        com.minonia.mct.sdk.otg.OTGManager.deviceLinked = false;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so deviceLinked stays true for the whole
        // background scan.
        com.minonia.mct.sdk.otg.OTGManager.deviceLinked = true;
    }

    /**
     * Two nested loops drive the result. The outer loop waits for a readable standard-items-status
     * text, parses it, and sleeps 5 seconds between tries. Once every entry is valid and no state
     * is 1, the inner loop polls per-category statuses until a pass adds no new errors. Both loops
     * share retries, so more than ten counted retries in total return 0, and so does an empty or
     * null listing.
     */
    private Integer scanStandardItems() {
        if(MtpClient.logger != null)
            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  STANDARD ITEM SCAN STARTED");
        // This is the only reset of pendingItems; items added during polling passes stay in the
        // list until onPostExecute stores them.
        otgManager.pendingItems.clear();
        // Default inventory of four categories, each with count 1 and state 1. It stays in
        // inventoryText until a retrieved status text replaces it.
        otgManager.inventoryText = "contacts.sync:1:1;sms.sync:1:1;mms.sync:1:1;calllogs.sync:1:1;";
        // Cache directory path ending with the separator, so a directory /x/cache gives
        // "/x/cache/". It is passed to every addItem call below.
        String cachePath = (new StringBuilder()).append(otgManager.context.getCacheDir()).append(File.separator).toString();
        // Bad-entry total after the previous parsed status. Comparing it with the next total shows
        // whether that pass found any bad entry.
        int lastBadCount = 0;
        // Shared by the parse loop and the polling loop, so attempts spent in one reduce what is
        // left for the other; the limit is reached when the count passes 10.
        int retries = 0;
        do
        {
            // Re-listed on every pass, so each lookup below works on the current listing rather
            // than one taken before the 5-second sleep.
            List responderFiles = otgManager.listObjects(otgManager.storageId, otgManager.activeFolderHandle);
            // An empty or null listing ends the scan with 0. Apart from the returns inside the
            // loop, this is the only way out of it.
            if(responderFiles == null || responderFiles.size() == 0)
                break;
            for(MtpObjectInfo info : (List<MtpObjectInfo>) responderFiles)
            {
                String name = info.getName();
                if(MtpClient.logger != null)
                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  responderFileList: %s", name);
            }
            // retrieveStatusData is given a status key and the current listing, and returns the
            // status text or null. A null result skips parsing, and the pass only sleeps before
            // listing again.
            String standardStatus = otgManager.retrieveStatusData("standard-items-status", responderFiles);
            // A missing status does not count toward retries, so the loop keeps polling for as
            // long as the listing stays non-empty.
            if(standardStatus == null)
            {
                if(MtpClient.logger != null)
                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  STANDARD STATUS (not retrieved)");
            } else
            {
                // The trimmed text replaces the default inventory even if it later parses as bad
                // data.
                standardStatus = standardStatus.trim();
                otgManager.inventoryText = standardStatus;
                if(MtpClient.logger != null)
                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD STATUS %s", standardStatus);
                // Set by any malformed entry, any unknown category or any state 1. Only a pass
                // that leaves it false goes on to the polling loop.
                boolean incomplete = false;
                // Entries are separated by semicolons with optional spaces. split drops trailing
                // empty strings, so "contacts.sync:5:3;sms.sync:2:3;" yields two entries. An empty
                // text yields one empty entry, which counts as bad.
                List entries = Arrays.asList(otgManager.inventoryText.split("\\s*;\\s*"));
                // badCount starts from the previous total, so it differs from lastBadCount exactly
                // when this pass finds at least one bad entry.
                int badCount = lastBadCount;
                for(Object entryObject : entries)
                {
                    String entry = (String)entryObject;
                    if(MtpClient.logger != null)
                        MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD ITEM STATUS %s", entry);
                    // Each entry must split into exactly three colon-separated fields,
                    // category:count:state. "sms.sync:12:3" gives category sms.sync, count 12 and
                    // state 3, while "sms.sync:12" has only two fields and is bad.
                    List fields = Arrays.asList(entry.split("\\s*:\\s*"));
                    if(fields.size() != 3)
                    {
                        incomplete = true;
                        badCount++;
                        if(MtpClient.logger != null)
                            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD BAD DATA");
                    } else
                    {
                        String category = (String)fields.get(0);
                        int count;
                        try
                        {
                            // A non-numeric count such as "sms.sync:x:3" marks the entry bad and
                            // skips the rest of it, so no count field or flag changes for that
                            // entry.
                            count = Integer.parseInt((String)fields.get(1));
                        }
                        catch(NumberFormatException numberformatexception)
                        {
                            incomplete = true;
                            badCount++;
                            if(MtpClient.logger != null)
                                MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD BAD DATA");
                            continue;
                        }
                        String state = (String)fields.get(2);
                        // State 1 keeps the scan in the parse loop even when the entry is
                        // otherwise valid. Other states only affect the scanned flags below.
                        if(true == state.contentEquals("1"))
                            incomplete = true;
                        // Each known category copies its count into its own OTGManager field. That
                        // field is later passed as the count argument of addItem for the same
                        // category. Where a flag is set, state 3 makes it true and any other state
                        // makes it false.
                        if(category.equals("contacts.sync"))
                        {
                            otgManager.scanPhase = count;
                            com.minonia.mct.sdk.otg.OTGManager.videosScanned = state.contentEquals("3") ? true : false;
                        } else
                        if(category.equals("contacts.sync.nonTransferrable"))
                            otgManager.scanCount = count;
                        else
                        if(category.equals("sms.sync"))
                        {
                            otgManager.fileCounter = count;
                            // sms.sync, mms.sync and mms.sync.attachments all write photosScanned,
                            // so whichever of them comes last in the text decides the flag.
                            com.minonia.mct.sdk.otg.OTGManager.photosScanned = state.equals("3") ? true : false;
                        } else
                        if(category.equals("mms.sync"))
                        {
                            otgManager.retryCount = count;
                            com.minonia.mct.sdk.otg.OTGManager.photosScanned = state.equals("3") ? true : false;
                        } else
                        if(category.equals("mms.sync.attachments"))
                        {
                            otgManager.lastError = count;
                            com.minonia.mct.sdk.otg.OTGManager.photosScanned = state.equals("3") ? true : false;
                        } else
                        if(category.equals("calllogs.sync"))
                        {
                            otgManager.progressOffset = count;
                            com.minonia.mct.sdk.otg.OTGManager.musicScanned = state.equals("3") ? true : false;
                        } else
                        if(category.equals("settings.sync"))
                            otgManager.syncOffset = count;
                        else
                        if(category.equals("application_shortcuts.sync"))
                        {
                            otgManager.indexCursor = count;
                        } else
                        {
                            // A category outside the listed names counts as bad. That blocks the
                            // polling loop for this pass and also counts a retry.
                            incomplete = true;
                            badCount++;
                            if(MtpClient.logger != null)
                                MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD BAD CATEGORY NAME");
                        }
                    }
                }
                // Called after every parsed status, complete or not, with the trimmed status text.
                otgManager.updateInventory(otgManager.inventoryText, 50);
                if(!incomplete)
                {
                    if(MtpClient.logger != null)
                        MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  STANDARD ITEM SCAN COMPLETED");
                    // Error count accumulated over all passes; a pass without new errors ends the scan.
                    int previousErrors = 0;
                    do
                    {
                        // The polling loop lists again on each pass. An empty or null listing here
                        // returns 0 at once instead of retrying.
                        List files = otgManager.listObjects(otgManager.storageId, otgManager.activeFolderHandle);
                        if(files == null || files.size() == 0)
                        {
                            if(MtpClient.logger != null)
                                MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  NO RESPONDER LIST2");
                            return Integer.valueOf(0);
                        }
                        for(MtpObjectInfo info : (List<MtpObjectInfo>) files)
                        {
                            String name = info.getName();
                            if(MtpClient.logger != null)
                                MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  responderFileList: %s", name);
                        }

                        // Source info is only logged; no later step of the scan reads it.
                        String sourceInfo = otgManager.retrieveStatusData("sourceinfo-status", files);
                        if(sourceInfo != null)
                        {
                            sourceInfo.trim();
                            if(MtpClient.logger != null)
                                MtpClient.logger.info("MCTSDK-OTG-OTGManager", "(REMOTESOURCEINFO)  SourceInfo: %s", sourceInfo);
                        }
                        String itemsStatus = otgManager.retrieveStatusData("getitems-status", files);
                        if(itemsStatus != null)
                            itemsStatus.trim();
                        // errors starts at the total of earlier passes. After all checks it equals
                        // previousErrors only when this pass added none.
                        int errors = previousErrors;
                        // Contacts, messages and calls share one scheme. Text containing ready:
                        // names an object to look up, and denied: counts as done without an item.
                        // Text containing scanning is neither an item nor an error. Any other
                        // text, or a null status, adds an error.
                        String contactsStatus = otgManager.retrieveStatusData("contacts-status", files);
                        String parts[];
                        if(contactsStatus != null)
                        {
                            contactsStatus.trim();
                            // contains is used rather than a prefix test, so the ready: marker may
                            // appear anywhere. The split then runs over the whole text, and any
                            // extra colon changes the part count.
                            if(true == contactsStatus.contains("ready:"))
                            {
                                parts = contactsStatus.split(":");
                                // Exactly two parts are required, as in "ready:c" where c names
                                // the object. "ready:" splits into one part because split drops
                                // trailing empty strings, so it counts as an error.
                                if(parts.length == 2)
                                {
                                    String contactsName = parts[1];
                                    // findObject gets the trimmed name and the current listing. A
                                    // null result counts as an error, so this pass cannot end the
                                    // scan.
                                    MtpObjectInfo contactsInfo = otgManager.findObject(contactsName.trim(), files);
                                    if(contactsInfo != null)
                                    {
                                        // The contacts object backs a contacts.sync item with
                                        // count scanPhase. When scanCount is positive, the same
                                        // object also backs a contacts.sync.nonTransferrable item.
                                        otgManager.addItem("contacts.sync", otgManager.scanPhase, cachePath, contactsInfo, otgManager.pendingItems, otgManager.pendingItems);
                                        if(otgManager.scanCount > 0)
                                            otgManager.addItem("contacts.sync.nonTransferrable", otgManager.scanCount, cachePath, contactsInfo, otgManager.pendingItems, otgManager.pendingItems);
                                    } else
                                    {
                                        errors++;
                                        if(MtpClient.logger != null)
                                            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS BAD OBJECT");
                                    }
                                } else
                                {
                                    errors++;
                                    if(MtpClient.logger != null)
                                        MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA1");
                                }
                            } else
                            if(true == contactsStatus.contains("denied:"))
                            {
                                if(MtpClient.logger != null)
                                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS DENIED ON SOURCE");
                                // A denied category adds no error, so it does not stop the pass
                                // from ending the scan.
                                com.minonia.mct.sdk.otg.OTGManager.videosScanned = true;
                            } else
                            if(true == contactsStatus.contains("scanning"))
                            {
                                // A category still scanning adds no error either, so a pass can
                                // end the scan before that category turns ready.
                                if(MtpClient.logger != null)
                                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS INTERRUPTED ON SOURCE");
                            } else
                            {
                                errors++;
                                if(MtpClient.logger != null)
                                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA2");
                            }
                        } else
                        {
                            errors++;
                            if(MtpClient.logger != null)
                                MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA3");
                        }
                        String messagesStatus = otgManager.retrieveStatusData("messages-status", files);
                        if(messagesStatus != null)
                        {
                            messagesStatus.trim();
                            if(true == messagesStatus.contains("ready:"))
                            {
                                parts = messagesStatus.split(":");
                                // Messages need four parts, ready:s:m:a, naming the SMS, MMS and
                                // attachments objects in that order. For example, "ready:s:m:none"
                                // adds sms.sync and mms.sync and skips attachments.
                                if(parts.length == 4)
                                {
                                    String smsName = parts[1];
                                    MtpObjectInfo smsInfo = otgManager.findObject(smsName.trim(), files);
                                    // The SMS, MMS and attachments lookups are independent. A
                                    // missing SMS object adds an error, but the other two are
                                    // still tried in the same pass.
                                    if(smsInfo != null)
                                        otgManager.addItem("sms.sync", otgManager.fileCounter, cachePath, smsInfo, otgManager.pendingItems, otgManager.pendingItems);
                                    else
                                    {
                                        errors++;
                                        if(MtpClient.logger != null)
                                            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SMS BAD OBJECT");
                                    }
                                    String mmsName = parts[2];
                                    MtpObjectInfo mmsInfo = otgManager.findObject(mmsName.trim(), files);
                                    if(mmsInfo != null)
                                    {
                                        if(MtpClient.logger != null)
                                            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MMS ADDED OBJECT count=%d", Integer.valueOf(otgManager.retryCount));
                                        otgManager.addItem("mms.sync", otgManager.retryCount, cachePath, mmsInfo, otgManager.pendingItems, otgManager.pendingItems);
                                    } else
                                    {
                                        errors++;
                                        if(MtpClient.logger != null)
                                            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MMS BAD OBJECT");
                                    }
                                    String attachmentsName = parts[3].trim();
                                    // The word none, in any letter case, means there are no
                                    // attachments and adds no error.
                                    if(!attachmentsName.equalsIgnoreCase("none"))
                                    {
                                        MtpObjectInfo attachmentsInfo = otgManager.findObject(attachmentsName, files);
                                        if(attachmentsInfo != null)
                                        {
                                            if(MtpClient.logger != null)
                                                MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MMS ATTACHMENTS ADDED OBJECT count=%d", Integer.valueOf(otgManager.lastError));
                                            otgManager.addItem("mms.sync.attachments", otgManager.lastError, cachePath, attachmentsInfo, otgManager.pendingItems, otgManager.pendingItems);
                                        } else
                                        {
                                            errors++;
                                            if(MtpClient.logger != null)
                                                MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD NO MMS ATTACHMENTS");
                                        }
                                    }
                                } else
                                {
                                    errors++;
                                    if(MtpClient.logger != null)
                                        MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MMS_A BAD DATA1");
                                }
                            } else
                            if(true == messagesStatus.contains("denied:"))
                            {
                                if(MtpClient.logger != null)
                                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MESSAGES DENIED ON SOURCE");
                                // A denied messages status sets photosScanned true, the same flag
                                // the sms and mms entries set during parsing.
                                com.minonia.mct.sdk.otg.OTGManager.photosScanned = true;
                            } else
                            if(true == messagesStatus.contains("scanning"))
                            {
                                if(MtpClient.logger != null)
                                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MESSAGES INTERRUPTED ON SOURCE");
                            } else
                            {
                                errors++;
                                if(MtpClient.logger != null)
                                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MESSAGES BAD DATA2");
                            }
                        } else
                        {
                            errors++;
                            if(MtpClient.logger != null)
                                MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD MESSAGES BAD DATA3");
                        }
                        String callsStatus = otgManager.retrieveStatusData("calls-status", files);
                        if(callsStatus != null)
                        {
                            callsStatus.trim();
                            if(true == callsStatus.contains("ready:"))
                            {
                                parts = callsStatus.split(":");
                                // Calls follow the contacts rule: two parts, the second naming the
                                // object, which backs calllogs.sync with count progressOffset.
                                if(parts.length == 2)
                                {
                                    String callsName = parts[1];
                                    MtpObjectInfo callsInfo = otgManager.findObject(callsName.trim(), files);
                                    if(callsInfo != null)
                                        otgManager.addItem("calllogs.sync", otgManager.progressOffset, cachePath, callsInfo, otgManager.pendingItems, otgManager.pendingItems);
                                    else
                                    {
                                        errors++;
                                        if(MtpClient.logger != null)
                                            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS BAD OBJECT");
                                    }
                                } else
                                {
                                    errors++;
                                    if(MtpClient.logger != null)
                                        MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS BAD DATA1");
                                }
                            } else
                            if(true == callsStatus.contains("denied:"))
                            {
                                if(MtpClient.logger != null)
                                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS DENIED ON SOURCE");
                                com.minonia.mct.sdk.otg.OTGManager.musicScanned = true;
                            } else
                            if(true == callsStatus.contains("scanning"))
                            {
                                if(MtpClient.logger != null)
                                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS INTERRUPTED ON SOURCE");
                            } else
                            {
                                errors++;
                                if(MtpClient.logger != null)
                                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS BAD DATA2");
                            }
                        } else
                        {
                            errors++;
                            if(MtpClient.logger != null)
                                MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD CALLS BAD DATA3");
                        }
                        String settingsStatus = otgManager.retrieveStatusData("settings-status", files);
                        if(settingsStatus != null)
                        {
                            settingsStatus.trim();
                            // Settings recognise only ready: and scanning; any other text,
                            // including denied:, adds an error.
                            if(true == settingsStatus.contains("ready:"))
                            {
                                parts = settingsStatus.split(":");
                                if(parts.length == 2)
                                {
                                    String settingsName = parts[1];
                                    MtpObjectInfo settingsInfo = otgManager.findObject(settingsName.trim(), files);
                                    if(settingsInfo != null)
                                        otgManager.addItem("settings.sync", otgManager.syncOffset, cachePath, settingsInfo, otgManager.pendingItems, otgManager.pendingItems);
                                    else
                                    {
                                        errors++;
                                        if(MtpClient.logger != null)
                                            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SETTINGS BAD OBJECT");
                                    }
                                } else
                                {
                                    errors++;
                                    if(MtpClient.logger != null)
                                        MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA1");
                                }
                            } else
                            if(true == settingsStatus.contains("scanning"))
                            {
                                if(MtpClient.logger != null)
                                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SETTINGS INTERRUPTED ON SOURCE");
                            } else
                            {
                                errors++;
                                if(MtpClient.logger != null)
                                    MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA2");
                            }
                        } else
                        {
                            errors++;
                            if(MtpClient.logger != null)
                                MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA3");
                        }
                        // App shortcuts are polled only when the static backupRequested flag is
                        // set. Unlike the other categories, a missing object or a null status here
                        // adds no error.
                        if(com.minonia.mct.sdk.otg.OTGManager.backupRequested)
                        {
                            String shortcutsStatus = otgManager.retrieveStatusData("appshortcuts-status", files);
                            if(shortcutsStatus != null)
                            {
                                shortcutsStatus.trim();
                                if(true == shortcutsStatus.contains("ready:"))
                                {
                                    parts = shortcutsStatus.split(":");
                                    if(parts.length == 2)
                                    {
                                        String shortcutsName = parts[1];
                                        MtpObjectInfo shortcutsInfo = otgManager.findObject(shortcutsName.trim(), files);
                                        if(shortcutsInfo != null)
                                        {
                                            otgManager.addItem("application_shortcuts.sync", otgManager.indexCursor, cachePath, shortcutsInfo, otgManager.pendingItems, otgManager.pendingItems);
                                        } else
                                        if(MtpClient.logger != null)
                                            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD APP SHORTCUTS BAD OBJECT : ASSUME THERE ARE NO SHORTCUTS");
                                    } else
                                    {
                                        errors++;
                                        if(MtpClient.logger != null)
                                            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD APP SHORTCUTS BAD DATA1");
                                    }
                                } else
                                if(true == shortcutsStatus.contains("scanning"))
                                {
                                    if(MtpClient.logger != null)
                                        MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD APP SHORTCUTS INTERRUPTED ON SOURCE");
                                } else
                                {
                                    errors++;
                                    if(MtpClient.logger != null)
                                        MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD APP SHORTCUTS BAD DATA2");
                                }
                            } else
                            if(MtpClient.logger != null)
                                MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  RETRIEVED STANDARD APP SHORTCUTS NOT SUPPORTED BY SOURCE");
                        }
                        // No new errors in this pass means success. Because previousErrors starts
                        // at 0, the first pass succeeds only with zero errors. For example, passes
                        // with running totals 2, 3, 3 return 1 on the third.
                        if(previousErrors == errors)
                            return Integer.valueOf(1);
                        // Counted on the shared retries, so bad parse passes earlier shorten this
                        // loop. The eleventh counted retry in total returns 0.
                        retries++;
                        if(retries > 10)
                            return Integer.valueOf(0);
                        try
                        {
                            // 5-second wait between polls. An interrupt only prints its stack
                            // trace, and the loop goes on at once.
                            Thread.sleep(5000L);
                        }
                        catch(InterruptedException interruptedexception)
                        {
                            interruptedexception.printStackTrace();
                        }
                        // Carries this pass's total forward, so the next pass is judged only on
                        // errors it adds itself.
                        previousErrors = errors;
                    } while(true);
                }
                // A pass with any bad entry counts one retry. A pass held back only by state 1
                // entries counts none, so it can repeat for as long as the listing stays
                // non-empty.
                if(lastBadCount != badCount)
                {
                    retries++;
                    if(retries > 10)
                        return Integer.valueOf(0);
                }
                lastBadCount = badCount;
            }
            try
            {
                // Waits 5 seconds before listing again, whether the status was missing, bad or
                // incomplete.
                Thread.sleep(5000L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        } while(true);
        // Reached only through the break above, when the listing is null or empty.
        if(MtpClient.logger != null)
            MtpClient.logger.debug("MCTSDK-OTG-OTGManager", "otg_populate  NO RESPONDER LIST");
        return Integer.valueOf(0);
    }
}
