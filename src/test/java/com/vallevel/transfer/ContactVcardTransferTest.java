package com.vallevel.transfer;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.RuntimeEnvironment;

import com.vallevel.transfer.impl.ContactVcardImpl;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Contacts exported to an item-list of vCards and imported back, as the MCT extractor and
 * restore manager use IContactVcard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactVcardTransferTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    private long addContact(String given, String family, String phone, String email) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.STARRED, 0);
        long id = Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(CommonDataKinds.StructuredName.GIVEN_NAME, given);
        name.put(CommonDataKinds.StructuredName.FAMILY_NAME, family);
        name.put(CommonDataKinds.StructuredName.DISPLAY_NAME, given + " " + family);
        resolver.insert(Data.CONTENT_URI, name);
        ContentValues tel = new ContentValues();
        tel.put(Data.RAW_CONTACT_ID, id);
        tel.put(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        tel.put(CommonDataKinds.Phone.NUMBER, phone);
        tel.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, tel);
        ContentValues mail = new ContentValues();
        mail.put(Data.RAW_CONTACT_ID, id);
        mail.put(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        mail.put(CommonDataKinds.Email.ADDRESS, email);
        mail.put(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_WORK);
        resolver.insert(Data.CONTENT_URI, mail);
        return id;
    }

    private int count(String selection, String... args) {
        return count(Data.CONTENT_URI, selection, args);
    }

    private int count(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void contactsExportedAsVcardsAreImportedBack() throws Exception {
        addContact("Ada", "Lovelace", "+441234567", "ada@example.org");
        addContact("Alan", "Turing", "+449876543", "alan@example.org");

        // As the MCT extractor and restore manager do, the contact mode is the id of a vCard config.
        int mode = context.getResources().getIdentifier("vcard_config", "xml", context.getPackageName());
        IContactVcard export = new ContactVcardImpl(context, mode);
        export.prepare();
        final AtomicBoolean finished = new AtomicBoolean();
        File file = new File(context.getCacheDir(), "contacts.xml");
        InputStream in = export.export(new ITransferListener() {
            @Override
            public void onProgress(int done, int total, int other) {
            }

            @Override
            public void onFinished() {
                finished.set(true);
            }
        }, file.getAbsolutePath());
        byte[] xml = IOUtils.toByteArray(in);
        in.close();
        assertEquals(2, export.getCount());
        export.close();
        String text = new String(xml, "UTF-8");
        assertTrue(finished.get());
        assertTrue(text, text.startsWith("<?xml") && text.contains("<item-list count=\"2\">"));
        assertTrue(text, text.contains("BEGIN:VCARD") && text.contains("Lovelace") && text.contains("+449876543"));

        // The other phone: no contacts yet; the stream is imported there.
        resolver.delete(RawContacts.CONTENT_URI, null, null);
        assertEquals(0, count(RawContacts.CONTENT_URI, null));

        final int[] progress = new int[2];
        IContactVcard importer = new ContactVcardImpl(context, mode);
        importer.prepare();
        importer.importFrom(new ByteArrayInputStream(xml), new ITransferListener() {
            @Override
            public void onProgress(int done, int total, int other) {
                progress[0] = done;
                progress[1] = total;
            }

            @Override
            public void onFinished() {
                progress[0] = -progress[0];
            }
        });
        importer.close();

        assertEquals(-2, progress[0]);
        assertEquals(2, progress[1]);
        assertEquals(2, count(RawContacts.CONTENT_URI, null));
        assertEquals(1, count(Data.CONTENT_URI, CommonDataKinds.Phone.NUMBER + "=? AND " + Data.MIMETYPE + "=?",
                "+441234567", CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
        assertEquals(1, count(Data.CONTENT_URI, CommonDataKinds.StructuredName.FAMILY_NAME + "=?", "Turing"));
        assertEquals(1, count(Data.CONTENT_URI, CommonDataKinds.Email.ADDRESS + "=?", "alan@example.org"));
    }

    @Test
    public void aNameHoldingTheCdataEndIsImportedWhole() throws Exception {
        // Mend StreamProcessor.java: "]]>" in an entry no longer ends its CDATA section early.
        addContact("Ada", "Love]]>lace", "+441234567", "ada@example.org");
        int mode = context.getResources().getIdentifier("vcard_config", "xml", context.getPackageName());
        IContactVcard export = new ContactVcardImpl(context, mode);
        export.prepare();
        InputStream in = export.export(null, new File(context.getCacheDir(), "contacts.xml").getAbsolutePath());
        byte[] xml = IOUtils.toByteArray(in);
        in.close();
        export.close();
        resolver.delete(RawContacts.CONTENT_URI, null, null);

        IContactVcard importer = new ContactVcardImpl(context, mode);
        importer.prepare();
        importer.importFrom(new ByteArrayInputStream(xml), null);
        importer.close();
        assertEquals(1, count(CommonDataKinds.StructuredName.FAMILY_NAME + "=?", "Love]]>lace"));
    }

    @Test
    public void aPhoneWithNoContactsExportsAnEmptyList() throws Exception {
        int mode = context.getResources().getIdentifier("vcard_config", "xml", context.getPackageName());
        IContactVcard export = new ContactVcardImpl(context, mode);
        export.prepare();
        InputStream in = export.export(null, new File(context.getCacheDir(), "contacts.xml").getAbsolutePath());
        org.w3c.dom.Document list = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        in.close();
        export.close();
        assertEquals("item-list", list.getDocumentElement().getTagName());
        assertEquals(0, list.getElementsByTagName("item").getLength());
    }

    @Test
    public void nonLatinNamesSurviveTheImport() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><item-list count=\"1\"><item id=\"3\"><![CDATA["
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:\u0427\u0435\u0445\u043e\u0432;\u0410\u043d\u0442\u043e\u043d;;;\r\nEND:VCARD\r\n]]></item></item-list>";
        int mode = context.getResources().getIdentifier("vcard_config", "xml", context.getPackageName());
        IContactVcard importer = new ContactVcardImpl(context, mode);
        importer.prepare();
        importer.importFrom(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        importer.close();
        assertEquals(1, count(CommonDataKinds.StructuredName.FAMILY_NAME + "=?", "\u0427\u0435\u0445\u043e\u0432"));
    }

    @Test
    public void fieldsThatCannotBeStoredAreReportedAsPartialTransfers() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><item-list count=\"1\"><item id=\"7\"><![CDATA["
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nTEL;TYPE=X-UNTYPED,CELL:+15550100\r\n"
                + "X-SNAPI;TYPE=TWITTER:@grace\r\nEND:VCARD\r\n]]></item></item-list>";
        int mode = context.getResources().getIdentifier("vcard_config", "xml", context.getPackageName());
        IContactVcard importer = new ContactVcardImpl(context, mode);
        importer.prepare();
        importer.importFrom(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);

        assertEquals(1, count(CommonDataKinds.Phone.NUMBER + "=?", "+15550100"));
        java.util.List<IPIMPartiallyTransferredItem> partial = importer.getPartiallyTransferredItems();
        importer.close();
        assertEquals(1, partial.size());
        assertEquals("7", partial.get(0).getId());
        IPIMNotTransferredField field = partial.get(0).getNotTransferredFields().get(0);
        assertEquals(EPIMFieldType.X_SNAPI_TWITTER, field.getFieldType());
        assertEquals(EPIMNotTransferredReason.UNKNOW_FIELD, field.getReason());
    }

    private void importVcard(String vcard) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><item-list count=\"1\"><item id=\"8\"><![CDATA["
                + vcard + "]]></item></item-list>";
        int mode = context.getResources().getIdentifier("vcard_config", "xml", context.getPackageName());
        IContactVcard importer = new ContactVcardImpl(context, mode);
        importer.prepare();
        importer.importFrom(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        importer.close();
    }

    @Test
    public void aBirthdayWithoutYearKeepsTheRestOfTheContact() throws Exception {
        // Mend BPimObjectEncoder.java: an unparsable date skips the field, not the whole contact.
        importVcard("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nBDAY:--1209\r\n"
                + "TEL;TYPE=X-UNTYPED,CELL:+15550100\r\nEND:VCARD\r\n");
        assertEquals(1, count(CommonDataKinds.Phone.NUMBER + "=?", "+15550100"));
    }

    @Test
    public void aQuotedPrintableValueWithSoftLineBreaksIsReadWhole() throws Exception {
        // Mend BVObjectEncoder.java: "=" at a line end continues the value on the next line.
        importVcard("BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:M=C3=BCller-Hop=\r\n"
                + "per;Grace;;;\r\nEND:VCARD\r\n");
        assertEquals(1, count(CommonDataKinds.StructuredName.FAMILY_NAME + "=?", "M\u00fcller-Hopper"));
    }
}
