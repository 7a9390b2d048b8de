package com.minonia.mct.sdk.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.minonia.mct.sdk.ContactsTestProvider;
import com.minonia.mct.sdk.MctTestSupport;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contacts: a received vCard becomes a raw contact with its name, phone and email rows; a
 * contact on the excluded list is skipped but still reported complete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactOperationsTest {

    private static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;;;\r\nFN:Jane Doe\r\n"
            + "TEL;TYPE=CELL:+15551234567\r\nEMAIL;TYPE=WORK:jane@example.com\r\nEND:VCARD\r\n";

    private int rows(Application app, String table, String where) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://" + ContactsContract.AUTHORITY + "/" + table), null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void receivedVcardIsWrittenAsContactRows() {
        Application app = RuntimeEnvironment.getApplication();
        MctTestSupport.initializedMct(app, MctTestSupport.log());
        Robolectric.setupContentProvider(ContactsTestProvider.class, ContactsContract.AUTHORITY);
        ContactOperations operations = new ContactOperations(app, MctTestSupport.log());
        VCard card = Ezvcard.parse(VCARD).first();
        final List<String> results = new ArrayList<String>();
        ContactOperations$ContactsRestoreCallback callback = new ContactOperations$ContactsRestoreCallback() {
            public void onComplete() {
                results.add("complete");
            }

            public void onError(Exception e) {
                results.add("error " + e);
            }
        };

        operations.insertContact(card, callback);
        assertEquals(Collections.singletonList("complete"), results);
        assertEquals(1, rows(app, "raw_contacts", null));
        assertEquals(1, rows(app, "data", "mimetype='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                + "' AND data1='Jane Doe'"));
        assertEquals(1, rows(app, "data", "mimetype='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                + "' AND data1='+15551234567' AND data2=" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
        assertEquals(1, rows(app, "data", "mimetype='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                + "' AND data1='jane@example.com'"));

        operations.setExcludedNames(Collections.singletonList("Jane Doe"));
        operations.insertContact(card, callback);
        assertEquals(1, rows(app, "raw_contacts", null));
        assertTrue(results.size() == 2 && "complete".equals(results.get(1)));
    }
}
