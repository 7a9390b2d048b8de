package com.minonia.syncdrive.android.nab.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.ui.Screens;
import com.minonia.mct.sdk.content.extractors.AggregatedContactsExtractor;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.vallevel.service.CoreServiceRunner;
import com.vallevel.transfer.FakeContactsProvider;
import com.vallevel.transfer.IContactImportListener;
import com.vallevel.transfer.impl.ContactVcardImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SIM's entries imported into the app's default contacts account through the NAB facade,
 * as the app calls it (connect, setAccountFilePath, importSim), under the manifest's application;
 * the transfer's contact scan looks the accounts up the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportSimTest {

    /** The SIM phonebook (content://icc/adn): a name with its phone-type suffix, a number, emails. */
    public static class SimCard extends ContentProvider {
        static volatile boolean unreadable;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (unreadable) {
                throw new IllegalStateException("SIM not ready");
            }
            MatrixCursor sim = new MatrixCursor(new String[] {"_id", "name", "number", "emails"});
            sim.addRow(new Object[] {1, "Ann Lee/W", "+33100000001", null});
            sim.addRow(new Object[] {2, "Ben Kay", "+33600000002", null});
            sim.addRow(new Object[] {3, "Cy Dow", "+33600000003", "cy@example.org"});
            sim.addRow(new Object[] {4, "Dee Fox/H", "+33100000004", null});
            return sim;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** As Android does, lists the sync adapters that the app's enabled services declare. */
    private static void listSyncAdapters(CoreServiceRunner runner) throws Exception {
        List<SyncAdapterType> types = new ArrayList<SyncAdapterType>();
        for (ResolveInfo service : runner.app.getPackageManager().queryIntentServices(
                new Intent("android.content.SyncAdapter").setPackage(runner.app.getPackageName()),
                PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = service.serviceInfo.loadXmlMetaData(runner.app.getPackageManager(),
                    "android.content.SyncAdapter");
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            String ns = "http://schemas.android.com/apk/res/android";
            int type = xml.getAttributeResourceValue(ns, "accountType", 0);
            types.add(new SyncAdapterType(xml.getAttributeValue(ns, "contentAuthority"), type == 0
                    ? xml.getAttributeValue(ns, "accountType") : runner.app.getString(type), true, true));
        }
        ShadowContentResolver.setSyncAdapterTypes(types.toArray(new SyncAdapterType[0]));
    }

    private static int count(ContentResolver resolver, Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static Map<String, Object> importSim(NabServiceImpl nab) {
        final List<OperationResult> ends = new ArrayList<OperationResult>();
        final List<String> progress = new ArrayList<String>();
        nab.importSim(null, (total, position, name) -> progress.add(position + "/" + total + " " + name), ends::add);
        assertEquals(progress.toString(), 4, progress.size());
        assertEquals(1, ends.size());
        assertEquals(0, ends.get(0).getResultCode());
        return ends.get(0).getExtras();
    }

    private ContentResolver resolver;
    private NabServiceImpl nab;

    /** A new user's phone, two contacts on it and four on the SIM; the app connects and sets its account. */
    @Before
    public void connect() throws Exception {
        Screens.grantManifestPermissions();
        Robolectric.setupContentProvider(SimCard.class, "icc");
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        CoreServiceRunner runner = new CoreServiceRunner();
        // the NAB's account analysis is kept for the process; each test starts like a new one
        ReflectionHelpers.setStaticField(SdkAccess.class, "defaultAccountState", SdkAccess.DefaultAccountState.STATE_NOT_INITIALIZED);
        listSyncAdapters(runner);
        resolver = runner.app.getContentResolver();
        FakeContactsProvider.addContact(resolver, "Ann", "Lee", "+33600000001");
        FakeContactsProvider.addContact(resolver, "Ben", "Kay", "+33600000002");

        nab = new NabServiceImpl(runner.app, NabServiceImplTest.LOG);
        List<OperationResult> connected = new CopyOnWriteArrayList<OperationResult>();
        nab.connect(connected::add);
        assertTrue(runner.runUntil(() -> !connected.isEmpty(), 20000));
        assertEquals(0, connected.get(0).getResultCode());
        nab.setAccountFilePath(null);
        listSyncAdapters(runner);
    }

    @Test
    public void simEntriesGoIntoTheDefaultAccountOnce() throws Exception {
        Map<String, Object> first = importSim(nab);
        assertEquals(4L, first.get("nab_contacts_to_import"));
        assertEquals(2L, first.get("nab_contacts_imported"));
        assertEquals(1L, first.get("nab_contacts_partially_imported"));
        assertEquals(1L, first.get("nab_contacts_not_imported"));
        assertEquals(2, count(resolver, ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", "com.bridato.syncdrive.android.ui.nabaccount"));
        assertEquals(1, count(resolver, ContactsContract.Data.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", "+33100000001"));
        int rows = count(resolver, ContactsContract.Data.CONTENT_URI, null);

        Map<String, Object> again = importSim(nab);
        assertEquals(0L, again.get("nab_contacts_imported"));
        assertEquals(4L, again.get("nab_contacts_not_imported"));
        assertEquals(4, count(resolver, ContactsContract.RawContacts.CONTENT_URI, null));
        assertEquals(rows, count(resolver, ContactsContract.Data.CONTENT_URI, null));
    }

    /** A number saved without a type on a contact already in the account does not stop the next import. */
    @Test
    public void aNumberWithoutATypeDoesNotStopTheImport() throws Exception {
        importSim(nab);
        Cursor ben = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.RAW_CONTACT_ID},
                ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[] {"+33600000002"}, null);
        while (ben.moveToNext()) {
            ContentValues tel = new ContentValues();
            tel.put(ContactsContract.Data.RAW_CONTACT_ID, ben.getLong(0));
            tel.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            tel.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+33700000009");
            resolver.insert(ContactsContract.Data.CONTENT_URI, tel);
        }
        ben.close();

        assertEquals(4L, importSim(nab).get("nab_contacts_not_imported"));
    }

    /** A SIM that cannot be read ends the import as a failure, not as a finished import. */
    @Test
    public void anUnreadableSimEndsTheImportAsAFailure() throws Exception {
        SimCard.unreadable = true;
        try {
            List<OperationResult> ends = new ArrayList<OperationResult>();
            nab.importSim(null, (total, position, name) -> { }, ends::add);
            assertEquals(1, ends.size());
            assertEquals(3, ends.get(0).getResultCode());
        } finally {
            SimCard.unreadable = false;
        }
    }

    /** The transfer's contact scan takes the SIM's entries into the same default account. */
    @Test
    public void transferContactScanTakesInTheSim() throws Exception {
        final List<String> events = new ArrayList<String>();
        new ContactVcardImpl(RuntimeEnvironment.getApplication(), com.minonia.mct.sdk.R.xml.vcard_config).importContacts(
                new IContactImportListener() {
                    public void onProgress(int done, int total) {
                        events.add(done + "/" + total);
                    }

                    public void onFinished() {
                        events.add("finished");
                    }
                });
        assertEquals("[1/4, 2/4, 3/4, 4/4, finished]", events.toString());
        assertEquals(2, count(resolver, ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", "com.bridato.syncdrive.android.ui.nabaccount"));
    }

    /** The transfer's contact scan hears the SIM import end as finished, not as started. */
    @Test
    public void transferContactScanHearsTheSimImportFinish() throws Exception {
        final List<String> events = new ArrayList<String>();
        new AggregatedContactsExtractor(RuntimeEnvironment.getApplication(), new ContactVcardImpl(
                RuntimeEnvironment.getApplication(), com.minonia.mct.sdk.R.xml.vcard_config)).importContacts(new ContentProgress() {
                    public void onStarted() {
                        events.add("started");
                    }

                    public void onFinished() {
                        events.add("finished");
                    }
                });
        assertEquals("[finished]", events.toString());
    }
}
