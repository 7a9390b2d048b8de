package com.minonia.mct.sdk.content.transfer.iosotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.content.transfer.db.DB_SOURCE_SIDE;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * An iOS backup folder (hashed layout: Manifest.db and files under two-letter folders) made
 * by the test is parsed into the transfer files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OTGiosDBTest {

    private static final String CALLS_ID = "5a4935c78a5255723f707230a451d79c540d2741";

    private Context context;
    private File backup;
    private File out;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        MctTestSupport.initializedMct(context, MctTestSupport.log());
        backup = new File(context.getCacheDir(), "ios-backup");
        out = new File(context.getCacheDir(), "ios-out");
        FileUtils.deleteQuietly(backup);
        FileUtils.deleteQuietly(out);
        new File(backup, CALLS_ID.substring(0, 2)).mkdirs();
        out.mkdirs();

        SQLiteDatabase manifest = SQLiteDatabase.openOrCreateDatabase(new File(backup, "Manifest.db"), null);
        manifest.execSQL("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
        manifest.execSQL("INSERT INTO Files VALUES (?, 'WirelessDomain', 'Library/CallHistoryDB/CallHistory.storedata', 1, NULL)",
                new Object[]{CALLS_ID});
        manifest.close();

        SQLiteDatabase calls = SQLiteDatabase.openOrCreateDatabase(new File(backup, CALLS_ID.substring(0, 2) + "/" + CALLS_ID), null);
        calls.execSQL("CREATE TABLE ZCALLRECORD (Z_PK INTEGER PRIMARY KEY, ZDATE REAL, ZORIGINATED INTEGER, ZADDRESS BLOB, ZDURATION REAL)");
        // 2017-06-01 (Apple reference date seconds), outgoing 65.5 s and an incoming missed call
        calls.execSQL("INSERT INTO ZCALLRECORD VALUES (1, 518000000, 1, ?, 65.5)", new Object[]{"+15551230001".getBytes("UTF-8")});
        calls.execSQL("INSERT INTO ZCALLRECORD VALUES (2, 518000100, 0, ?, 0)", new Object[]{"+15551230002".getBytes("UTF-8")});
        calls.close();
    }

    @Test
    public void callHistoryOfTheBackupBecomesTheCallLogTransferFile() throws Exception {
        DB_SOURCE_SIDE syncDb = new DB_SOURCE_SIDE(context);
        OTGiosDB db = new OTGiosDB(context, backup.getAbsolutePath(), "Manifest", out.getAbsolutePath(), syncDb);
        assertTrue(db.isDatabaseOpen());

        db.extractCallLogs();

        JSONArray messages = new JSONObject(FileUtils.readFileToString(new File(out, "calllogs.sync.json"), "UTF-8"))
                .getJSONArray("messages");
        assertEquals(2, messages.length());
        JSONObject outgoing = messages.getJSONObject(0);
        assertEquals("out", outgoing.getString("direction"));
        assertEquals(65, outgoing.getLong("duration"));
        assertEquals("+15551230001", outgoing.getJSONArray("recipients").getString(0));
        JSONObject missed = messages.getJSONObject(1);
        assertEquals("in", missed.getString("direction"));
        assertEquals("+15551230002", missed.getString("sender"));
        assertEquals(2, syncDb.getStandardItem("calllogs.sync").getCount());
    }

    @Test
    public void aCallWithoutADurationDoesNotLoseTheCallsAfterIt() throws Exception {
        SQLiteDatabase calls = SQLiteDatabase.openDatabase(new File(backup, CALLS_ID.substring(0, 2) + "/" + CALLS_ID).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        calls.execSQL("UPDATE ZCALLRECORD SET ZDURATION = NULL WHERE Z_PK = 1");
        calls.close();
        OTGiosDB db = new OTGiosDB(context, backup.getAbsolutePath(), "Manifest", out.getAbsolutePath(), new DB_SOURCE_SIDE(context));

        db.extractCallLogs();

        JSONArray messages = new JSONObject(FileUtils.readFileToString(new File(out, "calllogs.sync.json"), "UTF-8"))
                .getJSONArray("messages");
        assertEquals(2, messages.length());
        assertEquals(0, messages.getJSONObject(0).getLong("duration"));
        assertEquals("+15551230002", messages.getJSONObject(1).getString("sender"));
    }

    @Test
    public void backupWithoutManifestOrCallHistoryYieldsNothing() throws Exception {
        OTGiosDB missing = new OTGiosDB(context, new File(context.getCacheDir(), "no-backup").getAbsolutePath(), "Manifest",
                out.getAbsolutePath(), new DB_SOURCE_SIDE(context));
        assertFalse(missing.isDatabaseOpen());

        SQLiteDatabase manifest = SQLiteDatabase.openOrCreateDatabase(new File(backup, "Manifest.db"), null);
        manifest.execSQL("DELETE FROM Files");
        manifest.close();
        OTGiosDB empty = new OTGiosDB(context, backup.getAbsolutePath(), "Manifest", out.getAbsolutePath(), new DB_SOURCE_SIDE(context));
        empty.extractCallLogs();
        assertFalse(new File(out, "calllogs.sync.json").exists());
    }
}
