package com.minonia.mct.sdk.content.transfer.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.TelephonyTestProvider;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * A phone-to-phone transfer through the transfer service as the launcher drives
 * it. The sending phone scans its call log and serves it (p2p Server on a free port); the
 * receiving phone pairs with the shown PIN, takes the inventory, downloads the category and
 * restores it. Both phones live in this JVM and share one provider, so the rows are removed
 * between scan and restore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneToPhoneTransferTest {

    private Application app;
    private Mct mct;
    private TransferServiceRemoteInterface source;
    private final String[] pin = new String[1];

    @Before
    public void sourcePhoneServesItsCallLog() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        Robolectric.setupContentProvider(TelephonyTestProvider.class, "call_log");
        call("+15550100", 42, 1);
        call("+15550199", 7, 2);

        // the source side as the launcher and gatherContent start it, with a PIN shown to the user
        source = MctTestSupport.sendingPhone(app, pin);
        mct = Mct.getInstance();
        assertNotNull(pin[0]);
    }

    @After
    public void stopServer() throws Exception {
        source.stopServer();
    }

    @Test
    public void callLogMovesToTheTargetPhone() throws Exception {
        app.getContentResolver().delete(Uri.parse("content://call_log/calls"), null, null);

        TransferServiceRemoteInterface target = MctTestSupport.transferService(app);
        target.registerPeer("p2p", "127.0.0.1", source.getCount(), true);
        target.connectWithPin(5000, pin[0]);
        assertTrue(target.isConnected());
        assertTrue(target.fetchSourceInfo(2000).contains("\"os\":\"android\""));
        target.retrievePeerMedia(40000, null, 100000, true);
        assertTrue(target.isMediaRetrieved());
        assertEquals(2, mct.getItemMap().get("calllogs.sync").getCount());

        File storage = new File(app.getFilesDir(), "received");
        target.beginTransfer(storage.getPath(), "com.minonia.p2p.TRANSFER_PROGRESS", "com.minonia.p2p.CANCEL_RESTORE", 5120, true, false);
        for (int i = 0; i < 200 && target.isActive(); i++) {
            Thread.sleep(100);
        }
        assertFalse(target.isActive());

        assertTrue(new File(storage, RemoteStorageManager.callLogsFileName).isFile());
        Cursor c = app.getContentResolver().query(Uri.parse("content://call_log/calls"), null, null, null, "number");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("+15550100", c.getString(c.getColumnIndex("number")));
        assertEquals(1, c.getInt(c.getColumnIndex("type")));
        c.moveToNext();
        assertEquals("+15550199", c.getString(c.getColumnIndex("number")));
        assertEquals(2, c.getInt(c.getColumnIndex("type")));
        c.close();
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        TransferServiceRemoteInterface target = MctTestSupport.transferService(app);
        target.registerPeer("p2p", "127.0.0.1", source.getCount(), true);
        target.connectWithPin(5000, "1".equals(pin[0].substring(0, 1)) ? "2" + pin[0].substring(1) : "1" + pin[0].substring(1));
        assertFalse(target.isConnected());
    }


    private void call(String number, int duration, int type) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("duration", duration);
        v.put("type", type);
        v.put("date", 1500000000000L + duration);
        v.put("new", 0);
        app.getContentResolver().insert(Uri.parse("content://call_log/calls"), v);
    }
}
