package com.minonia.mct.sdk.content.extraction.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.TelephonyTestProvider;
import com.minonia.util.Log;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SMS and call log rows are exported from the phone's providers into the category
 * files, and a received file is written back into the providers (already present rows are kept
 * once).
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MctMessagesUtilTest {

    private Context context;
    private Log log;
    private final List<String> events = new ArrayList<String>();

    private final MctMessagesUtil.ProgressListener listener = new MctMessagesUtil.ProgressListener() {
        public void onProgress(int done, int total) {
            events.add("progress " + done + "/" + total);
        }

        public void onError(Exception e) {
            events.add("error " + e);
        }

        public void onComplete(int count) {
            events.add("complete " + count);
        }

        public void onCancelled(int left) {
            events.add("cancelled " + left);
        }
    };

    private final MctMessagesUtil.CancelHandler notCancelled = new MctMessagesUtil.CancelHandler() {
        public boolean isCancelled() {
            return false;
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        log = MctTestSupport.log();
        MctTestSupport.initializedMct(context, log);
        Robolectric.setupContentProvider(TelephonyTestProvider.class, "sms");
        Robolectric.setupContentProvider(TelephonyTestProvider.class, "call_log");
    }

    private void sms(String address, int type, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("type", type);
        v.put("body", body);
        v.put("date", date);
        v.put("date_sent", date);
        v.put("thread_id", 1);
        v.put("protocol", 0);
        v.put("status", -1);
        v.put("reply_path_present", 0);
        v.put("locked", 0);
        v.put("error_code", 0);
        context.getContentResolver().insert(Uri.parse("content://sms"), v);
    }

    /** The category files of one transfer, in a folder of the cache. */
    private Result categoryFiles() {
        File dir = new File(context.getCacheDir(), "msgs");
        dir.mkdirs();
        return new Result(new File(dir, "calllogs.sync.json").getPath(), new File(dir, "sms.sync.json").getPath(),
                new File(dir, "mms.sync.json").getPath(), new File(dir, "settings.sync.json").getPath());
    }

    private int smsRows() {
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void smsExportedToTheCategoryFileAndRestoredIntoAnEmptyStore() throws Exception {
        sms("+15550001", 1, "hello from the old phone", 1500000000000L);
        sms("+15550002", 1, "second message", 1500000100000L);
        sms("+15550003", 3, "draft is not transferred", 1500000200000L);

        Result result = categoryFiles();
        MctMessagesUtil util = new MctMessagesUtil(context, log, null);

        assertEquals(2, util.exportSms(result, "sms.sync", listener));
        JSONObject json = new JSONObject(FileUtils.readFileToString(result.getFileForType("sms.sync"), "UTF-8"));
        assertEquals(2, json.getJSONArray("messages").length());
        assertEquals("hello from the old phone", json.getJSONArray("messages").getJSONObject(0).getString("body"));

        context.getContentResolver().delete(Uri.parse("content://sms"), null, null);
        util.importSms(result, listener, notCancelled, 2, 0);
        assertEquals(2, smsRows());
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), null, "address='+15550002'", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(c.getColumnIndex("type")));
        assertEquals("second message", c.getString(c.getColumnIndex("body")));
        assertEquals(1, c.getInt(c.getColumnIndex("read")));
        c.close();

        // a second restore of the same file finds the rows and adds none
        util.importSms(result, listener, notCancelled, 2, 0);
        assertEquals(2, smsRows());
        assertTrue(events.toString(), events.contains("complete 2"));
    }

    @Test
    public void aReceivedMessageWithAFieldThisAppDoesNotKnowIsRestoredWithTheOthers() throws Exception {
        sms("+15550001", 1, "hello from the old phone", 1500000000000L);
        sms("+15550002", 1, "second message", 1500000100000L);
        Result result = categoryFiles();
        MctMessagesUtil util = new MctMessagesUtil(context, log, null);
        util.exportSms(result, "sms.sync", listener);
        // the sending phone's newer app adds a field to each message
        JSONObject json = new JSONObject(FileUtils.readFileToString(result.getFileForType("sms.sync"), "UTF-8"));
        for (int i = 0; i < json.getJSONArray("messages").length(); i++) {
            json.getJSONArray("messages").getJSONObject(i).put("priority", "normal");
        }
        FileUtils.writeStringToFile(result.getFileForType("sms.sync"), json.toString(), "UTF-8");
        context.getContentResolver().delete(Uri.parse("content://sms"), null, null);

        util.importSms(result, listener, notCancelled, 2, 0);

        assertEquals(events.toString(), 2, smsRows());
    }

    @Test
    public void aSentMessageWithoutItsSentDateIsRestored() throws Exception {
        sms("+15550001", 2, "sent before the phone kept send times", 1500000000000L);
        ContentValues noSentDate = new ContentValues();
        noSentDate.putNull("date_sent");
        context.getContentResolver().update(Uri.parse("content://sms"), noSentDate, null, null);
        Result result = categoryFiles();
        MctMessagesUtil util = new MctMessagesUtil(context, log, null);
        util.exportSms(result, "sms.sync", listener);
        context.getContentResolver().delete(Uri.parse("content://sms"), null, null);

        util.importSms(result, listener, notCancelled, 1, 0);

        assertEquals(events.toString(), 1, smsRows());
    }

    @Test
    public void theSettingsFileIsReadOnImport() throws Exception {
        // a settings file that did not arrive is told to the listener, as the other imports do
        Result result = categoryFiles();
        result.getFileForType("settings.sync").delete();

        new MctMessagesUtil(context, log, null).importSettings(context, result, listener, notCancelled);

        assertEquals(1, events.size());
        assertTrue(events.toString(), events.get(0).startsWith("error java.io.FileNotFoundException"));
    }

    @Test
    public void theMessageStateTableOpensAndKeepsARow() {
        MessageStateDatabaseHelper helper = new MessageStateDatabaseHelper(context) {
        };
        ContentValues state = new ContentValues();
        state.put("client_id", "1");
        state.put("server_id", "s1");

        assertTrue(helper.getWritableDatabase().insert("message_state", null, state) > 0);
        helper.close();
    }
}
