package com.minonia.syncdrive.android.nab.vox.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.vallevel.api.contactsimport.ContactsImportObserver;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.api.contactsimport.ContactsImportStateKey;
import com.vallevel.tools.account.ContactAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * C12: contacts of the SIM phonebook imported into the target contacts account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactsImportManagerTest {

    /** The SIM phonebook of the device (content://icc/adn), with two entries. */
    public static class SimPhonebook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "number", "emails" });
            cursor.addRow(new Object[] { 1, "Ann/W", "+33100000001", "ann@example.org" });
            cursor.addRow(new Object[] { 2, "Ben", "+33600000002", null });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The contacts provider of the device, keeping the operations that it is sent. */
    public static class ContactsStore extends SimPhonebook {
        static final List<ContentProviderOperation> applied = new ArrayList<ContentProviderOperation>();

        @Override
        public android.content.ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
            applied.addAll(operations);
            android.content.ContentProviderResult[] results = new android.content.ContentProviderResult[operations.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = new android.content.ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/" + (i + 1)));
            }
            return results;
        }
    }

    @Test
    public void simContactsAreWrittenToTheTargetAccount() throws Exception {
        Robolectric.setupContentProvider(SimPhonebook.class, "icc");
        Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
        ContactsStore.applied.clear();
        ContactAccount sim = new ContactAccount(RuntimeEnvironment.getApplication(), "SIM", "com.android.contacts.sim");
        sim.setSim(true);
        ContactAccount target = new ContactAccount(RuntimeEnvironment.getApplication(), "Contacts",
                "com.bridato.syncdrive.android.ui.nabaccount");

        final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());
        ContactsImportManager manager = new ContactsImportManager(RuntimeEnvironment.getApplication());
        manager.registerObserver(new ContactsImportObserver() {
            public void onImportState(ContactsImportState state, Map<ContactsImportStateKey, Object> infos) {
                events.add(new Object[] { state, infos });
            }
        });
        manager.startImport2(null, Collections.singletonList(sim), target, 0);

        assertEquals(ContactsImportState.END_IMPORT, events.get(events.size() - 1)[0]);
        StringBuilder written = new StringBuilder();
        for (ContentProviderOperation op : ContactsStore.applied) {
            written.append(op.toString()).append('\n');
        }
        assertTrue(written.toString(), written.toString().contains("+33100000001"));
        assertTrue(written.toString(), written.toString().contains("+33600000002"));
        assertTrue(written.toString(), written.toString().contains("com.bridato.syncdrive.android.ui.nabaccount"));
    }
}
