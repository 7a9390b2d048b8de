package com.vallevel.sync.client.launcher;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import com.vallevel.service.ServiceParserConfig;
import com.vallevel.api.sync.launcher.SyncHistory;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.api.sync.launcher.impl.SyncHistoryTools;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccountParserConfig;
import com.vallevel.tools.calendar.CalendarTools;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.pim.ContactPhotoHash;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.provider.SyncDatabaseTestProvider;
import com.vallevel.sync.client.provider.TAdditionalField;
import com.vallevel.sync.client.provider.SyncProvider;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.contact.BContactConnector;
import com.vallevel.sync.client.connector.event.BEventConnector;
import com.vallevel.sync.client.connector.event.FakeCalendarProvider;
import com.vallevel.sync.client.engine.engineclient.ASyncLauncher;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.parser.BSyncMLReader;
import com.vallevel.sync.client.engine.parser.BSyncMLWriter;
import com.vallevel.sync.client.engine.parser.IEncoderWriter;
import com.vallevel.sync.client.engine.parser.ISyncHandler;
import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TResults;
import com.vallevel.sync.client.engine.parser.TSyncHeader;
import com.vallevel.sync.server.SyncServer;
import com.vallevel.transfer.FakeContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts and events databases synced through BSyncLauncher, as the sync service starts
 * it, against the stand-in SyncML server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncLauncherTest {

    private Context context;
    private ContentResolver resolver;
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(FakeCalendarProvider.class, CalendarContract.AUTHORITY);
        // The sync database (mappings, history) as the core database provider serves it.
        BAbstractDatabaseComponent.initProviderAuthorities(context);
        Robolectric.setupContentProvider(SyncDatabaseTestProvider.class, BAbstractDatabaseComponent.getProviderAuthorities());
        resolver = context.getContentResolver();
        server = new SyncServer("user", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void addContact(String given, String family, String phone) {
        FakeContactsProvider.addContact(resolver, given, family, phone);
    }

    /** Event state on which the running sync is stopped (suspended), or -1. */
    private int stopOnState = -1;
    private BSyncLauncher launcher;

    private int sync(String login, String password) {
        return sync(2, login, password);
    }

    private BConnectorFactory factory() {
        ServiceParserConfig.TServiceParameters params = new ServiceParserConfig.TServiceParameters();
        Map<String, String> contact = new HashMap<>();
        contact.put("value", BContactConnector.class.getName());
        Map<String, Map<String, String>> connectors = new HashMap<>();
        connectors.put("contact", contact);
        Map<String, String> event = new HashMap<>();
        event.put("value", BEventConnector.class.getName());
        connectors.put("event", event);
        params._parametersList.put("connectors", connectors);
        BConnectorFactory factory = new BConnectorFactory(params);
        // The contact accounts as the sync service reads them (DeviceServiceApi's account resource).
        factory.setAccountController(new AccountController(context, "accountstoolsprefsfile",
                com.minonia.syncdrive.android.nab.vox.R.xml.contact_account_config, null, factory.supportsConnector(1), false, null));
        return factory;
    }

    private int sync(int database, String login, String password) {
        BConnectorFactory factory = factory();
        launcher = new BSyncLauncher(context, false, "en", 2, factory,
                new BASyncLauncher.ISyncLauncherEvent() {
                    @Override
                    public boolean onSyncEvent(int state, int db, String display, long sent, long size, long sentItems,
                            long items, int error) {
                        if (state == stopOnState) {
                            stopOnState = -1;
                            launcher.stopSync(false, 0);
                        }
                        return true;
                    }
                }, false, 10, false, true, null);
        return launcher.startSync(new int[] { database }, new int[] { 200 }, new Object[] { null }, null, false, false,
                false, true, false, "wifi", false, 10, false, "app", server.getUrl(), login, password, 10);
    }

    private int count(String selection, String... args) {
        Cursor c = resolver.query(Data.CONTENT_URI, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void localContactsGoToTheServerAndTheServerContactsComeBack() {
        addContact("Ada", "Lovelace", "+441234567");
        server.addServerItem("./Address", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nTEL;TYPE=X-UNTYPED,CELL:+15550100\r\nEND:VCARD\r\n");

        int result = sync("user", "secret");

        assertEquals(0, result);
        // The first sync is a slow sync: the local contact goes to the server as a Replace.
        assertTrue(server.received.toString(), server.received.contains("Replace"));
        String sent = new String(server.store.get("./Address").values().iterator().next());
        assertTrue(sent, sent.contains("N:Lovelace;Ada") && sent.contains("+441234567"));
        // The server's contact was added to the phone.
        assertEquals(1, count(CommonDataKinds.StructuredName.FAMILY_NAME + "=?", "Hopper"));
        assertEquals(1, count(CommonDataKinds.Phone.NUMBER + "=?", "+15550100"));
    }

    @Test
    public void aSecondSyncIsTwoWayAndSendsTheNewContact() {
        addContact("Ada", "Lovelace", "+441234567");
        server.addServerItem("./Address", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nTEL;TYPE=X-UNTYPED,CELL:+15550100\r\nEND:VCARD\r\n");
        assertEquals(0, sync("user", "secret"));
        server.received.clear();

        addContact("Alan", "Turing", "+449876543");
        assertEquals(0, sync("user", "secret"));

        // Only the new contact goes: the one the first sync sent and the server's are not sent again.
        assertTrue(server.received.toString(), server.received.contains("Alert200"));
        assertEquals(server.received.toString(), 1, java.util.Collections.frequency(server.received, "Replace"));
        assertEquals(2, server.store.get("./Address").size());
    }

    @Test
    public void aServerReplaceKeepsTheContactsGroupAndYearlessBirthday() throws Exception {
        addContact("Ada", "Lovelace", "+441234567");
        ContentValues group = new ContentValues();
        group.put(Data.RAW_CONTACT_ID, 1);
        group.put(Data.MIMETYPE, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        group.put(CommonDataKinds.GroupMembership.GROUP_ROW_ID, 7);
        resolver.insert(Data.CONTENT_URI, group);
        ContentValues birthday = new ContentValues();
        birthday.put(Data.RAW_CONTACT_ID, 1);
        birthday.put(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        birthday.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);
        birthday.put(CommonDataKinds.Event.START_DATE, "--12-10");
        resolver.insert(Data.CONTENT_URI, birthday);

        // A Replace from the server for the contact, as the engine hands it to the connector.
        com.vallevel.sync.client.engine.engineclient.IDataConnector connector = factory().createConnector(2, context);
        connector.open(200);
        com.vallevel.sync.client.engine.engineclient.TSyncItem item = new com.vallevel.sync.client.engine.engineclient.TSyncItem();
        item.ClientId = "1";
        item.Data = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lovelace;Ada;;;\r\nTEL;CELL:+441111111\r\nEND:VCARD\r\n".getBytes();
        connector.replaceEntry(new com.vallevel.sync.client.engine.engineclient.TSyncId("1", false), item);

        assertEquals(1, count(CommonDataKinds.Phone.NUMBER + "=?", "+441111111"));
        assertEquals(1, count(Data.MIMETYPE + "=?", CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE));
        assertEquals(1, count(CommonDataKinds.Event.START_DATE + "=?", "--12-10"));
    }

    @Test
    public void aRefusedLoginEndsTheSync() {
        addContact("Ada", "Lovelace", "+441234567");

        int result = sync("user", "wrong");

        assertEquals(8209, result);
        assertTrue(server.store.isEmpty());
    }

    @Test
    public void aServerBusyStatusEndsTheSync() {
        addContact("Ada", "Lovelace", "+441234567");
        server.forcedHeaderStatus = 503;

        assertEquals(8226, sync("user", "secret"));
        assertTrue(server.store.isEmpty());
    }

    @Test
    public void syncsAreRecordedInTheHistory() {
        addContact("Ada", "Lovelace", "+441234567");
        assertEquals(0, sync("user", "secret"));
        assertEquals(8209, sync("user", "wrong"));

        // The history as the sync API reads it, newest first.
        SyncHistoryTools tools = new SyncHistoryTools();
        tools.load(context, new ContactAccountParserConfig());
        List<SyncHistory> all = new ArrayList<>();
        for (Iterator<SyncHistory> it = tools.getList().getAll(); it.hasNext(); ) {
            all.add(it.next());
        }
        assertEquals(2, all.size());
        assertEquals(SyncRetCode.OK, all.get(1).Status);
        assertTrue(all.get(0).Status != SyncRetCode.OK);
    }

    @Test
    public void localEventsGoToTheServerAndTheServerEventsComeBack() {
        context.getSharedPreferences("syncmanagerprefsfile", Context.MODE_PRIVATE).edit().putLong("CalendarId", 1).apply();
        ContentValues ev = new ContentValues();
        ev.put(CalendarContract.Events.CALENDAR_ID, 1);
        ev.put(CalendarContract.Events.TITLE, "Launch review");
        ev.put(CalendarContract.Events.EVENT_LOCATION, "Room 4");
        ev.put(CalendarContract.Events.DTSTART, 1767261600000L);
        ev.put(CalendarContract.Events.DTEND, 1767265200000L);
        resolver.insert(CalendarContract.Events.CONTENT_URI, ev);
        server.addServerItem("./Event", "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Budget call\r\n"
                + "DTSTART:20260110T090000Z\r\nDTEND:20260110T100000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");

        int result = sync(2048, "user", "secret");

        assertEquals(0, result);
        String sent = new String(server.store.get("./Event").values().iterator().next());
        assertTrue(sent, sent.contains("SUMMARY:Launch review") && sent.contains("DTSTART:20260101T100000Z"));
        Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, new String[] { "dtstart" }, "title=?",
                new String[] { "Budget call" }, null);
        assertTrue(c.moveToFirst());
        assertEquals(1768035600000L, c.getLong(0));
        c.close();
    }

    @Test
    public void aServerEventThatOccursOnceIsStoredWithItsCountAndNoEnd() {
        context.getSharedPreferences("syncmanagerprefsfile", Context.MODE_PRIVATE).edit().putLong("CalendarId", 1).apply();
        server.addServerItem("./Event", "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Budget call\r\n"
                + "DTSTART:20260110T090000Z\r\nDTEND:20260110T100000Z\r\nRRULE:D1 #1\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");

        assertEquals(0, sync(2048, "user", "secret"));

        Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, new String[] { "rrule" }, "title=?",
                new String[] { "Budget call" }, null);
        assertTrue(c.moveToFirst());
        assertEquals("FREQ=DAILY;COUNT=1", c.getString(0));
        c.close();
    }

    @Test
    public void aSyncStoppedByTheUserIsSuspendedAndResumed() {
        for (int i = 0; i < 5; i++) {
            addContact("Given" + i, "Family" + i, "+3312345" + i);
        }
        // Stopped when the first contact has been sent: the engine suspends the session (alert
        // 224), then the launcher resumes it and the rest reaches the server.
        stopOnState = 4;

        assertEquals(0, sync("user", "secret"));

        assertTrue(server.received.toString(), server.received.contains("Alert224"));
        assertEquals(5, server.store.get("./Address").size());
    }

    @Test
    public void thePendingCountTellsTheContactsLeftToSync() {
        addContact("Ada", "Lovelace", "+441234567");
        addContact("Alan", "Turing", "+449876543");

        // The count that getPendingCount reports, taken by the engine outside a sync.
        assertEquals(2, ASyncLauncher.runSync(context, factory(), null, 2));
    }

    /** Mend WbXmlParser: a server message cut short inside a string fails instead of hanging. */
    @Test(timeout = 20000)
    public void aServerMessageCutInsideAStringIsRefused() throws Exception {
        BSyncMLWriter writer = new BSyncMLWriter(1024);
        writer.setMaxSize(1024);
        TSyncHeader h = new TSyncHeader();
        h.verDTD = "1.2";
        h.verProto = "SyncML/1.2";
        h.sessionId = "session-1";
        writer.writeSyncHeader(h, false);
        byte[] message = writer.getBytes();
        int cut = new String(message, "ISO-8859-1").indexOf("session-1") + 4;
        BSyncMLReader reader = new BSyncMLReader((ISyncHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ISyncHandler.class }, (proxy, method, args) -> null));
        reader.setInput(message, cut);
        try {
            reader.parse();
            fail("a cut message was read whole");
        } catch (IOException expected) {
        }
    }

    /** Mend WbXmlWriter: the data of an item given by its encoder is written whole and read back. */
    @Test
    public void anItemGivenByItsEncoderIsReadBack() throws Exception {
        BSyncMLWriter writer = new BSyncMLWriter(1024);
        writer.setMaxSize(1024);
        writer.writeSyncHeader(new TSyncHeader(), false);
        TResults results = new TResults("1");
        results.items = new TItem[] { new TItem() };
        results.items[0].encoder = new IEncoderWriter() {
            public int getPosition() { return 3; }
            public int getLength() { return 1; }
        };
        writer.writeResults(results);
        writer.writeSyncFooter(true);
        byte[] message = writer.getBytes();
        final List<TResults> read = new ArrayList<>();
        BSyncMLReader reader = new BSyncMLReader((ISyncHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ISyncHandler.class }, (proxy, method, args) -> {
                    if (method.getName().equals("handleResults")) {
                        read.add((TResults) args[0]);
                    }
                    return null;
                }));
        reader.setInput(message, message.length);
        reader.parse();
        assertEquals(1, read.size());
        assertEquals("3", new String(read.get(0).items[0].data, "UTF-8"));
    }

    @Test
    public void aSyncDatabaseOfAnOlderVersionIsUpgraded() {
        // Mend SyncProvider.java: the tables rebuilt at versions 5 and 30 already have the
        // columns that later steps add.
        for (int version : new int[] { 5, 30 }) {
            SQLiteDatabase db = SQLiteDatabase.create(null);
            new SyncProvider().onUpgrade(db, version, 41);
            db.rawQuery("SELECT syncId FROM syncaccounthistory", null).close();
            db.close();
        }
    }

    @Test
    public void anAccountLeftOutStaysOutWhenAnotherAccountGoes() {
        // Mend AccountTools.java: the stored accounts after a removed one are kept with their choice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AccountManager am = AccountManager.get(context);
        for (String name : new String[] { "a@example.com", "b@example.com", "c@example.com" }) {
            shadowOf(am).addAccount(new Account(name, "com.example.sync"));
        }
        List<ContactAccount> kept = new ArrayList<>();
        for (ContactAccount account : accounts()) {
            if (!"c@example.com".equals(account.name)) {
                kept.add(account);
            }
        }
        AccountTools.saveListContactAccountToPrefs(context, "accountstoolsprefsfile", kept, ContactAccount.AccountInPrefs.MULTI_ACCOUNT);
        am.removeAccountExplicitly(new Account("b@example.com", "com.example.sync"));
        accounts();

        List<String> names = new ArrayList<>();
        for (ContactAccount account : accounts()) {
            names.add(account.name);
        }
        assertEquals("[a@example.com]", names.toString());
    }

    @Test
    public void aDeletedCalendarIsNotReportedAsSelected() {
        // Mend CalendarTools.java: the account still has a calendar, but the stored one is gone.
        context.getSharedPreferences("syncmanagerprefsfile", Context.MODE_PRIVATE).edit().putLong("CalendarId", 9)
                .putString("CalendarName", "Work").putString("CalendarOwner", "a@example.com")
                .putString("CalendarAccountName", "a@example.com").putString("CalendarAccountType", "com.example.sync").apply();
        ContentValues cal = new ContentValues();
        cal.put(CalendarContract.Calendars.ACCOUNT_NAME, "a@example.com");
        cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example.sync");
        cal.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        resolver.insert(CalendarContract.Calendars.CONTENT_URI, cal);

        assertEquals(2, CalendarTools.checkCalendarState(context, true, null));
    }

    @Test
    public void storedFieldsThatNameNoKnownFieldAreAskedOfTheServerAgain() throws Exception {
        // Mend BFields.java: a stored field list that restores no field does not count as loaded.
        DataOutputStream out = new DataOutputStream(context.openFileOutput("contactinfos", Context.MODE_PRIVATE));
        out.writeInt(99999);
        out.writeInt(-1);
        out.writeInt(-1);
        out.close();
        IDataConnector connector = factory().createConnector(2, context);
        connector.open(200);
        assertTrue(connector.sendDevInf());
    }

    @Test
    public void aSecondBatchReadsThePhotoVersionsOfItsOwnContacts() {
        // Mend ContactPhotoHash.java: contact 2's photo is as it was when its hash was stored.
        for (int id = 1; id <= 2; id++) {
            ContentValues photo = new ContentValues();
            photo.put(Data.RAW_CONTACT_ID, id);
            photo.put(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            photo.put(Data.PHOTO_ID, 10 + id);
            photo.put(Data.DATA_VERSION, 3);
            resolver.insert(Data.CONTENT_URI, photo);
        }
        ContentValues stored = new ContentValues();
        stored.put("dbId", 2);
        stored.put("itemid", "2");
        stored.put("version", 3);
        stored.put("hashcode", "hash-2");
        resolver.insert(TAdditionalField.getContentUri(), stored);
        IFields fields = (IFields) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFields.class },
                (proxy, method, args) -> true);
        PIMItem item = (PIMItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PIMItem.class },
                (proxy, method, args) -> "getId".equals(method.getName()) ? "2" : null);
        ContactPhotoHash photoHash = new ContactPhotoHash();
        photoHash.init(context);

        photoHash.batchModeStart(Collections.singletonList("1"), fields);
        photoHash.batchModeStart(Collections.singletonList("2"), fields);
        photoHash.load(item, fields, null, false);

        assertEquals("hash-2", photoHash.getString(1411, 0));
    }

    private List<ContactAccount> accounts() {
        return AccountTools.getSyncContactsAccounts(context, "accountstoolsprefsfile", false, null,
                ContactAccountParserConfig.AccountMode.MULTI_ACCOUNT);
    }
}
