package com.minonia.mct.sdk.content.extraction.messages.mms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.exceptions.NotDefaultSmsAppException;
import com.minonia.mct.sdk.content.extraction.messages.AbstractClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.AttributeDescription;
import com.minonia.mct.sdk.content.extraction.messages.AttributeDescription.DBType;
import com.minonia.mct.sdk.content.extraction.messages.MessageDirection;
import com.minonia.mct.sdk.content.extraction.messages.MessageType;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * MMS store over content://mms: reads a message with its addresses and parts (binary parts are
 * copied into the attachments folder) and writes them back on the receiving phone.
 */
public class MmsClientMessageStore extends AbstractClientMessageStore {

    private static final String TAG = "MmsClientMessageStore";
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final int ADDRESS_FROM = 137;
    private static final int ADDRESS_TO = 151;
    private static final int CHARSET_UTF8 = 106;

    // pdu table
    public static final AttributeDescription RID = new AttributeDescription("_id", DBType.LONG, 8, "_id");
    public static final AttributeDescription DATE = new AttributeDescription("date", DBType.LONG, 8, "date");
    public static final AttributeDescription READ = new AttributeDescription("read", DBType.INT, 8, "read");
    public static final AttributeDescription MSG_BOX = new AttributeDescription("msg_box", DBType.INT, 8, "msg_box");
    public static final AttributeDescription MESSAGE_TYPE = new AttributeDescription("m_type", DBType.INT, 8, "m_type");
    public static final AttributeDescription MMS_VERSION = new AttributeDescription("v", DBType.INT, 8, "v");
    public static final AttributeDescription RETRIEVE_STATUS = new AttributeDescription("retr_st", DBType.INT, 8, "retr_st");
    public static final AttributeDescription RETRIEVE_TEXT = new AttributeDescription("retr_txt", DBType.STRING, 8, "retr_txt");
    public static final AttributeDescription RETRIEVE_TEXT_CHARSET = new AttributeDescription("retr_txt_cs", DBType.INT, 8, "retr_txt_cs");
    public static final AttributeDescription EXPIRY = new AttributeDescription("exp", DBType.LONG, 8, "exp");
    public static final AttributeDescription DELIVERY_REPORT = new AttributeDescription("d_rpt", DBType.INT, 8, "d_rpt");
    public static final AttributeDescription RESPONSE_STATUS = new AttributeDescription("resp_st", DBType.INT, 8, "resp_st");
    public static final AttributeDescription RESPONSE_TEXT = new AttributeDescription("resp_txt", DBType.STRING, 8, "resp_txt");
    public static final AttributeDescription MESSAGE_ID = new AttributeDescription("m_id", DBType.STRING, 8, "m_id");
    public static final AttributeDescription CONTENT_TYPE = new AttributeDescription("ct_t", DBType.STRING, 8, "ct_t");
    public static final AttributeDescription MESSAGE_CLASS = new AttributeDescription("m_cls", DBType.STRING, 8, "m_cls");
    public static final AttributeDescription PRIORITY = new AttributeDescription("pri", DBType.INT, 8, "pri");
    public static final AttributeDescription TRANSACTION_ID = new AttributeDescription("tr_id", DBType.STRING, 8, "tr_id");
    public static final AttributeDescription READ_REPORT = new AttributeDescription("rr", DBType.INT, 8, "rr");
    public static final AttributeDescription LOCKED = new AttributeDescription("locked", DBType.INT, 8, "locked");
    public static final AttributeDescription MESSAGE_SIZE = new AttributeDescription("m_size", DBType.INT, 8, "m_size");
    public static final AttributeDescription TEXT_ONLY = new AttributeDescription("text_only", DBType.INT, 21, "text_only");
    // addr table
    public static final AttributeDescription ADDRESS_TYPE = new AttributeDescription("type", DBType.INT, 8, "type");
    /** Comma-separated addr types and charsets, in the order of the message's addresses. */
    public static final AttributeDescription ADDRESS_TYPES = new AttributeDescription("addr_types", DBType.STRING, 8, "addr_types");
    public static final AttributeDescription ADDRESS_CHARSETS = new AttributeDescription("addr_charsets", DBType.STRING, 8, "addr_charsets");
    // part table
    public static final AttributeDescription PART_SEQUENCE = new AttributeDescription("seq", DBType.INT, 8, "seq");
    public static final AttributeDescription PART_CONTENT_LOCATION = new AttributeDescription("cl", DBType.STRING, 8, "cl");
    public static final AttributeDescription PART_CONTENT_ID = new AttributeDescription("cid", DBType.STRING, 8, "cid");
    public static final AttributeDescription PART_NAME = new AttributeDescription("name", DBType.STRING, 8, "name");
    public static final AttributeDescription PART_CHARSET = new AttributeDescription("chset", DBType.INT, 8, "chset");

    public static final AttributeDescription msgBoxColumn = MSG_BOX;
    public static final AttributeDescription messageBoxColumn = MSG_BOX;

    static final AttributeDescription[] BASE_DESCRIPTIONS = {MSG_BOX, READ, MESSAGE_TYPE, MMS_VERSION, RETRIEVE_STATUS,
            RETRIEVE_TEXT, RETRIEVE_TEXT_CHARSET, EXPIRY, DELIVERY_REPORT, RESPONSE_STATUS, RESPONSE_TEXT, MESSAGE_ID,
            CONTENT_TYPE, MESSAGE_CLASS, PRIORITY, TRANSACTION_ID, READ_REPORT, LOCKED, MESSAGE_SIZE};
    static final AttributeDescription[] EXTENDED_DESCRIPTIONS = {ADDRESS_TYPES, ADDRESS_CHARSETS, TEXT_ONLY};
    public static final AttributeDescription[] ATTACHMENT_DESCRIPTIONS = {PART_SEQUENCE, PART_CONTENT_LOCATION,
            PART_CONTENT_ID, PART_NAME, PART_CHARSET};

    private final Context context;
    private final FileOutputStreamFactory fileOutputStreamFactory;
    private final int maxMmsSize;
    private final int minMmsSize;
    private final String selfNumber;
    private final HashMap<String, AttributeDescription> baseMap = new HashMap<>();
    private final HashMap<String, AttributeDescription> partMap = new HashMap<>();

    public MmsClientMessageStore(Context context, Log log, ContentResolver contentResolver, FileOutputStreamFactory fileOutputStreamFactory,
                                 int sdkVersion, int maxMmsSize, int minMmsSize, String selfNumber) {
        super(MessageType.MMS, log, contentResolver, sdkVersion, maxMmsSize, -1);
        this.context = context;
        this.fileOutputStreamFactory = fileOutputStreamFactory;
        this.maxMmsSize = maxMmsSize;
        this.minMmsSize = minMmsSize;
        this.selfNumber = selfNumber;
        for (AttributeDescription d : BASE_DESCRIPTIONS) {
            baseMap.put(d.attributeName, d);
        }
        for (AttributeDescription d : ATTACHMENT_DESCRIPTIONS) {
            partMap.put(d.attributeName, d);
        }
    }

    /** Folder that holds the binary parts of exported and received messages. */
    public final String getAttachmentsPath() {
        File dir = new File(context.getFilesDir(), "mms.sync.attachments");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Builds a message from the pdu row under the cursor, with its addresses and parts; null for a
     * null cursor or a message whose parts exceed the size limit.
     */
    public final Message createMmsMessage(Cursor cursor, int idColumn, int subjectColumn, int dateColumn, int boxColumn,
                                          int dateSentColumn) throws MessageException {
        if (cursor == null) {
            return null;
        }
        Message message = new Message();
        message.setType(MessageType.MMS.toString());
        String id = cursor.getString(idColumn);
        message.setId(id);
        if (subjectColumn != -1 && !cursor.isNull(subjectColumn)) {
            message.setSubject(cursor.getString(subjectColumn));
        }
        // the MMS provider keeps dates in seconds
        long date = cursor.getLong(dateColumn) * 1000L;
        boolean incoming = cursor.getInt(boxColumn) == 1;
        if (incoming) {
            message.setDirection(MessageDirection.IN.toString());
            message.setSentDate(new Date(date));
        } else {
            message.setDirection(MessageDirection.OUT.toString());
            message.setCreationDate(new Date(date));
            if (dateSentColumn != -1 && !cursor.isNull(dateSentColumn)) {
                message.setSentDate(new Date(cursor.getLong(dateSentColumn) * 1000L));
            }
        }
        readAttributes(cursor, message.getAttributes(), BASE_DESCRIPTIONS);
        readAddresses(id, message);
        if (!readParts(id, message)) {
            return null;
        }
        return message;
    }

    private void readAddresses(String id, Message message) {
        Cursor addr = null;
        StringBuilder types = new StringBuilder();
        StringBuilder charsets = new StringBuilder();
        try {
            addr = contentResolver.query(Uri.parse("content://mms/" + id + "/addr"), new String[]{"address", "type", "charset"},
                    null, null, null);
            while (addr != null && addr.moveToNext()) {
                String address = addr.getString(0);
                int type = addr.getInt(1);
                if (type == ADDRESS_FROM) {
                    message.setSender(address);
                } else {
                    message.getRecipients().add(address);
                }
                if (types.length() > 0) {
                    types.append(',');
                    charsets.append(',');
                }
                types.append(type);
                charsets.append(addr.isNull(2) ? CHARSET_UTF8 : addr.getInt(2));
            }
        } finally {
            closeQuietly(addr);
        }
        if (types.length() > 0) {
            message.getAttributes().add(newAttribute(ADDRESS_TYPES.name, types.toString()));
            message.getAttributes().add(newAttribute(ADDRESS_CHARSETS.name, charsets.toString()));
        }
    }

    /** False when the binary parts together exceed the size limit. */
    private boolean readParts(String id, Message message) throws MessageException {
        Cursor part = null;
        long total = 0;
        try {
            part = contentResolver.query(Uri.parse("content://mms/part"), null, "mid=?", new String[]{id}, "seq ASC");
            while (part != null && part.moveToNext()) {
                String partId = part.getString(part.getColumnIndex("_id"));
                String contentType = part.getString(part.getColumnIndex("ct"));
                Attachment attachment = new Attachment();
                attachment.setContentType(contentType);
                readAttributes(part, attachment.getAttributes(), ATTACHMENT_DESCRIPTIONS);
                int textIndex = part.getColumnIndex("text");
                if ("text/plain".equals(contentType) && textIndex != -1 && !part.isNull(textIndex)) {
                    String text = part.getString(textIndex);
                    attachment.setContent(text);
                    attachment.setSize(Long.valueOf(text.length()));
                    if (message.getBody() == null) {
                        message.setBody(text);
                    }
                } else if (!"application/smil".equals(contentType)) {
                    String name = part.getString(part.getColumnIndex("cl"));
                    String fileName = id + "_" + partId + "_" + (name == null ? "part" : name);
                    long size = copyPart(partId, new File(getAttachmentsPath(), fileName));
                    total += size;
                    if (maxMmsSize > 0 && total > maxMmsSize) {
                        log.debug(TAG, "MMS %s skipped: parts exceed %d bytes", id, maxMmsSize);
                        return false;
                    }
                    attachment.setFilename(fileName);
                    attachment.setContentToken(fileName);
                    attachment.setSize(Long.valueOf(size));
                } else {
                    int smil = part.getColumnIndex("text");
                    attachment.setContent(smil == -1 ? null : part.getString(smil));
                }
                message.getAttachments().add(attachment);
            }
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            closeQuietly(part);
        }
        return true;
    }

    private long copyPart(String partId, File target) throws java.io.IOException {
        InputStream in = null;
        OutputStream out = null;
        long size = 0;
        try {
            in = contentResolver.openInputStream(Uri.parse("content://mms/part/" + partId));
            if (in == null) {
                return 0;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                size += read;
            }
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
        return size;
    }

    /**
     * Writes the message (pdu, addresses, parts) to the MMS provider and returns its key ("m" + id).
     */
    @Override
    public final String addMessage(Message message) throws MessageException {
        try {
            boolean outgoing = MessageDirection.OUT.toString().equalsIgnoreCase(message.getDirection());
            Date date = outgoing ? message.getCreationDate() : message.getSentDate();
            if (date == null) {
                date = outgoing ? message.getSentDate() : message.getCreationDate();
            }
            ContentValues values = new ContentValues();
            if (date != null) {
                values.put("date", date.getTime() / 1000L);
            }
            values.put("sub", message.getSubject());
            values.put("msg_box", outgoing ? 2 : 1);
            putAttributes(values, message.getAttributes(), baseMap);
            values.put("read", 1);
            values.put("seen", 1);
            Set<String> addresses = new HashSet<>();
            if (message.getSender() != null && !message.getSender().equals(selfNumber)) {
                addresses.add(message.getSender());
            }
            for (Object recipient : message.getRecipients()) {
                if (!recipient.toString().equals(selfNumber)) {
                    addresses.add(recipient.toString());
                }
            }
            if (context != null && !addresses.isEmpty()) {
                values.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, addresses));
            }
            Uri uri = contentResolver.insert(MMS_URI, values);
            if (uri == null) {
                throw new MessageException("No message URI returned from insertion");
            }
            String id = uri.getLastPathSegment();
            if ("0".equals(id)) {
                throw new NotDefaultSmsAppException();
            }
            writeAddresses(id, message);
            writeParts(id, message);
            return "m" + id;
        } catch (MessageException e) {
            throw e;
        } catch (Exception e) {
            log.debug(TAG, "Failed to insert a message", e);
            logMessage(message);
            throw new MessageException(e);
        }
    }

    private void writeAddresses(String id, Message message) {
        Uri addrUri = Uri.parse("content://mms/" + id + "/addr");
        if (message.getSender() != null) {
            insertAddress(addrUri, message.getSender(), ADDRESS_FROM);
        }
        for (Object recipient : message.getRecipients()) {
            insertAddress(addrUri, recipient.toString(), ADDRESS_TO);
        }
    }

    private void insertAddress(Uri addrUri, String address, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("type", type);
        values.put("charset", CHARSET_UTF8);
        contentResolver.insert(addrUri, values);
    }

    private void writeParts(String id, Message message) throws java.io.IOException {
        Uri partUri = Uri.parse("content://mms/" + id + "/part");
        for (Object item : message.getAttachments()) {
            Attachment attachment = (Attachment) item;
            ContentValues values = new ContentValues();
            values.put("mid", id);
            values.put("ct", attachment.getContentType());
            putAttributes(values, attachment.getAttributes(), partMap);
            boolean binary = attachment.getContentToken() != null && attachment.getContent() == null;
            if (!binary && attachment.getContent() != null) {
                values.put("text", attachment.getContent());
            }
            Uri newPart = contentResolver.insert(partUri, values);
            if (binary && newPart != null) {
                File source = new File(getAttachmentsPath(), attachment.getContentToken());
                String attachmentsDir = new File(getAttachmentsPath()).getCanonicalPath() + File.separator;
                if (source.exists() && source.getCanonicalPath().startsWith(attachmentsDir)) {
                    InputStream in = new FileInputStream(source);
                    OutputStream out = contentResolver.openOutputStream(newPart);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while (out != null && (read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        in.close();
                        if (out != null) out.close();
                    }
                }
            }
        }
    }

    @Override
    public final int count(boolean byDate) throws MessageException {
        return countMessages(MMS_URI, byDate);
    }

    /** Keys of stored messages with the same date and box as the given one. */
    @Override
    public final List<String> listMessageIds(Message message, long optionFlag) throws MessageException {
        boolean outgoing = MessageDirection.OUT.toString().equalsIgnoreCase(message.getDirection());
        Date date = outgoing ? message.getCreationDate() : message.getSentDate();
        List<String> ids = new ArrayList<String>();
        if (date == null) {
            return ids;
        }
        Cursor query = null;
        try {
            query = contentResolver.query(MMS_URI, new String[]{"_id"}, "date=? AND msg_box=?",
                    new String[]{String.valueOf(date.getTime() / 1000L), outgoing ? "2" : "1"}, "date ASC");
            if (query == null) {
                throw new MessageException();
            }
            while (query.moveToNext()) {
                ids.add("m" + query.getLong(0));
            }
        } catch (MessageException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            closeQuietly(query);
        }
        return ids;
    }

    @Override
    public final AttributeDescription[] getBaseDescriptions() {
        return BASE_DESCRIPTIONS;
    }

    @Override
    public final AttributeDescription[] getExtendedDescriptions() {
        return EXTENDED_DESCRIPTIONS;
    }

    @Override
    public final AttributeDescription[] getAttachmentDescriptions() {
        return ATTACHMENT_DESCRIPTIONS;
    }
}
