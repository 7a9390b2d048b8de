/*
 * Exports call logs, SMS, MMS and device settings from the device's content providers to
 * per-category JSON files, and imports them back. Each message export counts through the matching
 * store, streams cursor rows into a {"messages":[...]} file chosen by Result, and reports through
 * ProgressListener. Settings are written as a single JSON object. Imports read the same files
 * either with a stream parser or by loading the whole file, add only messages a store does not
 * already list, and for settings restore the wallpapers. exportMms records the attachment
 * directory in Result, and the whole-file MMS import uses it to relocate attachment paths.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.messages.call.CallClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.call.SettingsMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.call.SettingsWMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.mct.sdk.content.extractors.settings.WallpaperIO;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.utils.PermissionUtil;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads message stores and writes JSON files. These files can be read by JSON Stream parsers.
 */
    public class MctMessagesUtil implements TransferConstants {

    private static final String tag = "MctMessagesUtil";
    /**
     * Set through setCancelled and read only by the export loop in writeMessages, which stops
     * after the current row; imports use a CancelHandler instead.
     */
    private boolean cancelled = false;
    private final Log log;
    private final CallClientMessageStore callStore;
    private final SmsClientMessageStore smsStore;
    private final MmsClientMessageStore mmsStore;
    private final SettingsMessageStore settingsStore;
    private final SettingsWMessageStore settingsWStore;
    /**
     * Package-visible switch read by importSettings and importMessages: true hands parsing to the
     * JSON stream parsers, while false loads the whole file into memory and parses it as one
     * JSONObject.
     */
    boolean useStreamParser = true;

    /**
     * Builds one store per category on the context's content resolver. All stores share the
     * running SDK level and a maximum MMS size of 1048576 bytes (1 MiB); the minMMSSize of -1 goes
     * only to the SMS and MMS stores.
     */
    public MctMessagesUtil(Context context,
                           Log log, FileOutputStreamFactory fis) {
        this.log = log;
        int sdkVersion = Build.VERSION.SDK_INT;
        int maxMMSSize = 1048576;
        int minMMSSize = -1;
        callStore = new CallClientMessageStore(log, context.getContentResolver(), sdkVersion, maxMMSSize);
        smsStore = new SmsClientMessageStore(log, context.getContentResolver(), sdkVersion, maxMMSSize, minMMSSize);
        // The device's own line number is looked up only when READ_SMS is granted; without that
        // permission the MMS store gets an empty string.
        String self_number ="";
        if (PermissionUtil.hasPermission(context, Manifest.permission.READ_SMS)) {
            TelephonyManager tphone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            self_number = tphone.getLine1Number();
        }
        mmsStore = new MmsClientMessageStore(context, log, context.getContentResolver(), fis, sdkVersion, maxMMSSize, minMMSSize, self_number);
        settingsStore =new SettingsMessageStore(log, context.getContentResolver(), sdkVersion, maxMMSSize);
        settingsWStore = new SettingsWMessageStore(log, context.getContentResolver(), sdkVersion, maxMMSSize);
        cancelled = false;
    }

    /**
     * No export method resets the flag, so once it is set, every later export also stops at once
     * until setCancelled(false) is called.
     */
    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * The call log, settings and SMS exports differ only in category key and store; exportSettings
     * writes the supplied Settings instead of querying a provider.
     */
    public final int exportCallLogs(Result result, String category, ProgressListener progress) {
        return exportMessages(result, category, callStore, progress);
    }
    public final int exportSettings(Result result, String category, ProgressListener progress,Settings settings) {
        return exportSettingsDetails(result,category, settingsStore, progress,settings);
    }

    public final int exportSms(Result result, String category, ProgressListener progress) {
        return exportMessages(result, category, smsStore, progress);
    }
    public final int exportMms(Result result, String category, ProgressListener progress) {
        // Records the attachment directory as the result's last file before exporting, so the
        // whole-file path of importMessages can rebase attachment paths onto it.
        result.setLastFile(new File(mmsStore.getAttachmentsPath()));
        return exportMessages(result, category, mmsStore, progress);
    }

    /**
     * Writes {"messages":[ ... ]} to bw, one message JSON per line, and picks the provider URI,
     * row filter and column set by category. Rows are built by that category's own store field,
     * while the store argument only serializes them. An unknown category gets no cursor and yields
     * an empty array.
     */
    private void writeMessages(BufferedWriter bw, String category, ClientMessageStore store,
                               int total, ProgressListener progress)
            throws IOException, MessageException {
        bw.write("{");
        bw.newLine();
        bw.write("\"messages\":[");
        long current = 0;
        ContentResolver cr = null;
        Uri baseUri = null;
        String selection = null;
        // SMS and MMS rows whose type or msg_box value is 3, 4, 5 or 6 are left out; call logs are
        // read unfiltered.
        if (category.equals("sms.sync")) {
            cr = smsStore.contentResolver;
            baseUri = Uri.parse("content://sms");
            selection = SmsClientMessageStore.typeColumn.columnName +" NOT IN (3,4,5,6)";
        } else if (category.equals("mms.sync")) {
            cr = mmsStore.contentResolver;
            baseUri = Uri.parse("content://mms");
            selection = MmsClientMessageStore.messageBoxColumn.columnName + " NOT IN (3,4,5,6)";
        } else if (category.equals("calllogs.sync")) {
            cr = callStore.contentResolver;
            baseUri = Uri.parse("content://call_log/calls");
            selection = null;
        }
        Cursor cursor = (cr!=null)? cr.query(baseUri, null, selection, null, null):null;
        if (cursor!=null)
        {
            // Column indexes are resolved once per cursor. Columns the provider lacks stay -1, the
            // not-found value of getColumnIndex, and are passed on as such.
            int indexOfId = -1, indexOfSubject = -1, indexOfDate = -1, indexOfBody = -1, indexOfType = -1, indexOfAdress= -1, indexOfThreadId = -1, indexOfDuration = -1,indexOfNumber = -1,indexOfDateSent = -1;
            if (category.equals("sms.sync")) {
                indexOfSubject = cursor.getColumnIndex("subject");
                indexOfBody = cursor.getColumnIndex("body");
                indexOfType = cursor.getColumnIndex("type");
                indexOfAdress = cursor.getColumnIndex("address");
                indexOfDate = cursor.getColumnIndex("date");
                indexOfDateSent = cursor.getColumnIndex("date_sent");
                indexOfThreadId = cursor.getColumnIndex("thread_id");
            }
            else if (category.equals("calllogs.sync"))
            {
                indexOfDuration = cursor.getColumnIndex("duration");
                indexOfType = cursor.getColumnIndex("type");
                indexOfNumber = cursor.getColumnIndex("number");
                indexOfDate = cursor.getColumnIndex("date");
            }
            else if (category.equals("mms.sync"))
            {
                indexOfId = cursor.getColumnIndex("_id");
                indexOfSubject = cursor.getColumnIndex("sub");
                indexOfDate = cursor.getColumnIndex("date");
                indexOfType = cursor.getColumnIndex("msg_box");
                indexOfDateSent = cursor.getColumnIndex("date_sent");
            }
            // The comma goes before every message except the first. Rows for which the create call
            // returns null therefore never leave a trailing or doubled comma, and the array stays
            // valid JSON.
            boolean isFirst = true;
            // Stops after the current row once cancelled is set. The closing brackets below are
            // still written, so a cancelled export is a well-formed but shorter file.
            while ((!cancelled) && cursor.moveToNext()) {
                current++;
                Message message = null;
                if (category.equals("sms.sync")) {
                    message = smsStore.createMessage(cursor,
                            indexOfSubject, indexOfBody, indexOfType, indexOfAdress, indexOfDate, indexOfDateSent , indexOfThreadId);
                } else if (category.equals("mms.sync")) {
                    message = mmsStore.createMmsMessage(cursor, indexOfId, indexOfSubject, indexOfDate, indexOfType, indexOfDateSent);
                }
                else if (category.equals("calllogs.sync"))
                {
                    message = callStore.createMessageFromCursor(cursor, indexOfDuration, indexOfType, indexOfNumber, indexOfDate);
                }
                if (message != null) {
                    if (isFirst) {
                        isFirst = false;
                    }
                    else
                    {
                        bw.write(",");
                    }
                    bw.newLine();
                    JSONObject messageJSON = store.toJson(message);
                    bw.write(messageJSON.toString());
                }

                // Progress counts cursor rows, including rows that produced no message, against
                // the total from store.count.
                progress.onProgress((int)current, total);
            }
            cursor.close();
        }
        bw.newLine();
        bw.write("]");
        bw.newLine();
        bw.write("}");
        bw.flush();
    }

    /**
     * Counts first so that progress has a total; if counting fails, the error is reported and 0 is
     * returned without creating the file. Otherwise I/O and message errors are reported and the
     * writer is closed. onComplete still receives the counted size, which is also the return value
     * even when fewer rows were written.
     */
    private int exportMessages(Result result, String category, ClientMessageStore store,
                               ProgressListener progress) {
        int size = 0;
        try {
            size = store.count(false);
        } catch (MessageException me) {
            progress.onError(me);
            return 0;
        }
        progress.onProgress(0, size);
        log.debug(tag, "Size is %d", size);
        File file = new File(result.getFileForType(category).getAbsolutePath());
        log.debug(tag, "path to file is %s", file.getPath());
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file.getAbsoluteFile()));
            writeMessages(bufferedWriter, category, store, size, progress);
            bufferedWriter.flush();
        } catch (IOException ioe) {
            log.error(tag, "Yikes", ioe);
            progress.onError(ioe);
        } catch (MessageException me) {
            log.error(tag, "Yikes", me);
            progress.onError(me);
        } finally {
            IOUtils.closeQuietly(bufferedWriter);
        }
        progress.onComplete(size);
        return size;
    }

    /**
     * Size is the number of top-level keys in the settings JSON object, e.g. 2 for an object
     * holding wallpapers and wifis; null settings give 0. Only the settings.sync category writes
     * content, a newline followed by settings.toJsonObject(); any other category leaves an empty
     * file. Errors while writing that content are logged, not passed to progress. After the count
     * succeeds, onComplete receives size even when writing fails.
     */
    private int exportSettingsDetails(Result result, String category, ClientMessageStore store,
                               ProgressListener progress,Settings settings) {
        int size = 0;
        try {
                size = settings!=null? settings.toJsonObject().length():0;
        } catch (Exception me) {
            progress.onError(me);
            return size;
        }
        progress.onProgress(0, size);
        log.debug(tag, "exportSettingsDetials : Size is %d", size);
        File file = new File(result.getFileForType(category).getAbsolutePath());
        log.debug(tag, "exportSettingsDetials : path to file is %s", file.getPath());
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file.getAbsoluteFile()));
            if (category.equals("settings.sync"))
            {
                log.debug(tag, "exportSettingsDetials : Exporting Settings");
                try {
                    if (category.equals("settings.sync"))
                    {
                        bufferedWriter.newLine();
                        JSONObject settingsJSON = store.toJson(settingsStore.createSettingsMessage());
                        settingsJSON= settings.toJsonObject();
                        bufferedWriter.write(settingsJSON.toString());
                        progress.onProgress(1, size);
                    }
                    bufferedWriter.flush();
                }
                catch(Exception e)
                {
                    log.error(tag, "Exception while exporting settings : ", e);
                    e.printStackTrace();
                }
            }
            bufferedWriter.flush();
        } catch (IOException ioe) {
            log.error(tag, "Yikes", ioe);
            progress.onError(ioe);
        } catch (Exception me) {
            log.error(tag, "Yikes", me);
            progress.onError(me);
        } finally {
            IOUtils.closeQuietly(bufferedWriter);
        }
        progress.onComplete(size);
        return size;
    }
    /**
     * Reads settings.sync from Result, parses it into Settings and restores its wallpapers through
     * WallpaperIO. A cancel before starting reports onCancelled(-1) and reads nothing. File, I/O
     * and JSON errors go to progress.onError, while exceptions from the wallpaper restore are only
     * printed; no path here calls progress.onComplete.
     */
    public final void importSettings(Context mContext,Result result, ProgressListener progress,
                                    CancelHandler cancelHandler) {
        String category = "settings.sync";
        log.debug(tag, "importWSettingDetails: %s", category);
        if (cancelHandler.isCancelled()) {
            progress.onCancelled(-1);
        }
        else
        {
            File file = result.getFileForType("settings.sync");
            log.debug(tag, "path to file is %s", file.getPath());
            StringBuilder contents = new StringBuilder();
            try { // open input stream for reading
                Settings settings;
                if (useStreamParser) {
                    MctSettingsJsonStreamParser parser = new MctSettingsJsonStreamParser(log);
                    // The stream is closed in finally even if parsing throws.
                    InputStream in = new FileInputStream(file.getAbsoluteFile());
                    try {
                        settings = parser.parse(in);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
                else {
                BufferedReader reader = new BufferedReader(new FileReader(file.getAbsoluteFile()));
                String input;
                while ((input = reader.readLine()) != null)
                    contents.append(input);
                JSONObject json = new JSONObject(contents.toString());

                settings = new Settings(json);
                }
                try {
                    // The listener passed to restoreSettings ignores every callback, so restore
                    // progress and per-item errors are not forwarded to progress.
                    WallpaperIO walIo = new WallpaperIO(mContext,settings.getWallPapers());
                    walIo.restoreSettings(new ContentProgress() {
                        @Override
                        public void onStarted() {

                        }

                        @Override
                        public void onItemProgress(String itemId, long progressInBytes) {

                        }

                        @Override
                        public void onItemError(String itemId, Exception reason) {

                        }

                        @Override
                        public void onItemInfo(String itemId, ProgressInfo progressInfo) {

                        }

                        @Override
                        public void onProgress(ProgressInfo progressInfo) {

                        }

                        @Override
                        public void onError(Exception reason) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException fnfe) {
                progress.onError(fnfe);
            } catch (IOException ioe) {
                progress.onError(ioe);
            } catch (JSONException je) {
                progress.onError(je);
            }
        }
    }

    /**
     * The SMS, MMS and call log imports differ only in category key and store; total and offset
     * pass straight to importMessages.
     */
    public final void importSms(Result result, ProgressListener progress,
                             CancelHandler cancelHandler, int total, int offset) {
        importMessages(result, "sms.sync", smsStore, progress,
                cancelHandler, total, offset);
    }
    public final void importMms(Result result, ProgressListener progress,
                                CancelHandler cancelHandler, int total, int offset) {
        importMessages(result, "mms.sync", mmsStore, progress,
                cancelHandler, total, offset);
    }

    public final void importCallLogs(Result result, ProgressListener progress,
                                CancelHandler cancelHandler, int total, int offset) {
        importMessages(result, "calllogs.sync", callStore, progress,
                cancelHandler, total, offset);
    }

    /**
     * Adds messages from the category's JSON file to the store, skipping any that the store
     * already lists. With useStreamParser the stream parser does all of this; otherwise the whole
     * file is loaded and processed here.
     */
    private void importMessages(Result result, String category, ClientMessageStore store,
                                ProgressListener progress, CancelHandler cancelHandler,
                                int total, int offset) {
        log.debug(tag, "importMessages: category=%s count=%d from=%d",
                category, total, offset);
        if (cancelHandler.isCancelled()) {
            // A stop requested through TransferHandler does not cancel a call log import, which
            // carries on as if not cancelled. Any other cancel reports onCancelled(-1) and
            // returns.
            if(TransferHandler.stopRequested && category.equalsIgnoreCase("calllogs.sync"))
            {
                log.debug(tag, "importMessages: category=%s cancelled don't break call logs return to caller", category);
            }
            else {
                log.debug(tag, "importMessages: category=%s cancelled", category);
                progress.onCancelled(-1);
                    return;
            }
        }
        if(useStreamParser)
        {
            MctMessagesJsonStreamParser parser = new MctMessagesJsonStreamParser(log);
            parser.importMessages(result,category,store,progress,cancelHandler,total,offset);
        }
        else {
            // Attachment paths are rebased only for MMS, and only when Result's last file has been
            // set, as exportMms does.
            String mmsDir = null;
            if ("mms.sync".equals(category) &&
                    (result.getLastFile() != null)) {
                mmsDir = result.getLastFile().getAbsolutePath();
            }
            File file = result.getFileForType(category);
            log.debug(tag, "path to file is %s", file.getPath());
            StringBuilder contents = new StringBuilder();
            try { // open input stream for reading
                BufferedReader reader = new BufferedReader(new FileReader(file.getAbsoluteFile()));

                String input;
                while ((input = reader.readLine()) != null)
                    contents.append(input);
                JSONObject json = new JSONObject(contents.toString());
                JSONArray messagesJson = json.getJSONArray("messages");
                int done = 0;
                // Starts at offset to resume a partial import. Progress reports n + 1 of the array
                // length, so with offset 5 the first report for a 20-element array is 6/20; the
                // total parameter is only logged on this path.
                for (int n = offset; n < messagesJson.length(); n++) {
                    JSONObject messageJson = messagesJson.getJSONObject(n);
                    // Element reading and parsing sit outside the per-message try, so a
                    // JSONException from a bad element is reported through onError and ends the
                    // whole loop.
                    Message message = store.parseMessage(messageJson);
                    log.debug(tag, "importMessages: %s %d message: %s %s",
                            category, n, message.toString(), messageJson.toString());
                    if ("mms.sync".equals(category)) {
                        if (mmsDir != null) {
                            Vector<Attachment> attachmentsVector = message.getAttachments();
                            for (Attachment attachment : attachmentsVector) {
                                String locfile = attachment.getLocalPath();
                                if (locfile != null) {
                                    log.debug(tag, "importMessages: %s %d message att: %s",
                                            category, n, locfile);
                                    File attachmentFile =
                                            new File(locfile);
                                    // Keeps only the file name and puts it under the export's
                                    // attachment directory, e.g. /a/b/img1.jpg with mmsDir /x/att
                                    // becomes /x/att/img1.jpg.
                                    attachment.setLocalPath(mmsDir + '/' + attachmentFile.getName());
                                }
                            }
                        }
                    }
                    try {
                        if (cancelHandler.isCancelled()) {
                            // The remaining count is the elements after offset that were not
                            // added, e.g. 20 elements, offset 5 and 3 added give 12; skipped
                            // duplicates count as remaining too.
                            progress.onCancelled(messagesJson.length() - offset - done);
                            break;
                        }
                        // Find out if we already have it
                        log.debug(tag, "importMessages: %s %d message progress: %d %d",
                                category, n, n + 1, messagesJson.length());
                        progress.onProgress(n + 1, messagesJson.length());
                        List<String> ids = store.listMessageIds(message, 0L);
                        // An empty id list is the only case that adds a message. done therefore
                        // counts added messages only, and onComplete receives that count rather
                        // than the array size.
                        if (ids.size() == 0) {
                            // Save it since we do not
                            store.addMessage(message);
                            done++;
                            log.debug(tag, "importMessages: %s %d message ADDED  count= %d", category, n, done);
                        }
                    } catch (Exception me) {
                        // A failing lookup or add is reported, and the loop moves on to the next
                        // message.
                        progress.onError(me);
                    }
                }
                if (cancelHandler.isCancelled()) {
                    progress.onCancelled(messagesJson.length() - offset - done);
                } else {
                    progress.onComplete(done);
                }
            } catch (FileNotFoundException fnfe) {
                progress.onError(fnfe);
            } catch (IOException ioe) {
                progress.onError(ioe);
            } catch (JSONException je) {
                progress.onError(je);
            }
        }
    }

    /**
     * Callback contract for export and import. onCancelled receives -1 when cancelled before any
     * work, otherwise the number of messages not imported.
     */
    public interface ProgressListener {
        void onProgress(int num, int total);
        void onError(Exception e);
        void onComplete(int total);
        void onCancelled(int total);
    }

    /**
     * Polled before an import begins and, on the whole-file path, before each message.
     */
    public interface CancelHandler {
        boolean isCancelled();
    }
}
