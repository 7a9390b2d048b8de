/*
 * Writes call records into the Android call log and looks them up again, and also builds a fixed
 * settings message. addMessage stores the duration as given, so a missing duration leaves that
 * column null. In that case listMessageIds switches its selection to duration IS NULL, so the same
 * row is still found. Returned ids are the call-log _ID prefixed with "c". The three attribute
 * descriptions feed putAttributes through columnMap and are also returned as the base
 * descriptions.
 */
package com.minonia.mct.sdk.content.extraction.messages.call;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CallLog;

import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.messages.AbstractClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.AttributeDescription;
import com.minonia.mct.sdk.content.extraction.messages.AttributeDescription.DBType;
import com.minonia.mct.sdk.content.extraction.messages.ClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.MessageDirection;
import com.minonia.mct.sdk.content.extraction.messages.MessageType;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SettingsMessageStore extends AbstractClientMessageStore implements ClientMessageStore {


    public static final AttributeDescription msgBoxAttribute = new AttributeDescription("msg_box", DBType.INT, 8, "g");
    public static final AttributeDescription typeAttribute = new AttributeDescription("type", DBType.INT, 8, "a");
    public static final AttributeDescription newAttribute = new AttributeDescription("new", DBType.INT, 8, "b");

    static final AttributeDescription[] attributes = new AttributeDescription[] { msgBoxAttribute, typeAttribute, newAttribute };

    private static final String[] columnNames = { "duration", "date", "number", "type", "new" };

    /**
     * Filled in the constructor with each description keyed by its internalName.
     */
    HashMap<String, AttributeDescription> columnMap = null;

    public SettingsMessageStore(Log log, ContentResolver contentResolver, int numMessagesLimit,
                                int messageHistoryLimit) {
        super(MessageType.CALL, log, contentResolver, numMessagesLimit, 1048576, -1);
        columnMap = new HashMap<>(attributes.length);
        for (AttributeDescription ad : attributes) {
            columnMap.put(ad.internalName, ad);
        }
    }

    @Override
    public final String addMessage(Message message) throws MessageException {
        String lastPathSegment;
        try {
            ContentResolver db = this.contentResolver;
            Uri uri = CallLog.Calls.CONTENT_URI;
            ContentValues values = new ContentValues();

            // Direction matches OUT case-insensitively; anything else is treated as incoming.
            boolean isOutgoing = message.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString());
            // Outgoing messages take their number from the first recipient, incoming ones from the
            // sender.
            String number = isOutgoing ? message.getRecipients().get(0).toString() : message.getSender();
            long date = isOutgoing ? message.getSentDate().getTime() : message.getReceivedDate().getTime();

            values.put("date", date);
            values.put("duration", message.getDuration());
            values.put("number", number);
            // On KitKat and later the type comes from the direction, and the call is marked
            // presentation-allowed and new, before attributes are applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                values.put("type", isOutgoing ? CallLog.Calls.OUTGOING_TYPE : CallLog.Calls.INCOMING_TYPE);
                values.put("presentation", CallLog.Calls.PRESENTATION_ALLOWED);
                values.put("new", 1);
            }

            putAttributes(values, message.getAttributes(), columnMap);

            // Set default call type to incoming if provided value is incorrect
            int type = values.getAsInteger("type");
            // Types outside 1 to 3 (incoming, outgoing, missed) are replaced with INCOMING_TYPE;
            // for example 0 becomes 1. This runs after putAttributes, so it also checks a type set
            // by an attribute.
            if (type <= 0 || type > 3) {
                values.remove("type");
                values.put("type", CallLog.Calls.INCOMING_TYPE);
            }

            // A null URI means nothing was stored; it becomes an exception, which the catch below
            // logs and wraps.
            Uri insertedUri = db.insert(uri, values);
            if (insertedUri == null) {
                throw new MessageException("No message URI returned from insertion");
            }
            lastPathSegment = insertedUri.getLastPathSegment();
        } catch (Exception e) {
            log.error("CallClientMessageStore", "Failed to insert a message");
            logMessage(message);
            throw new MessageException(e);
        }
        // The id is the inserted URI's last segment with a "c" prefix, such as c17 for a row
        // ending in 17.
        return "c" + lastPathSegment;
    }

    @Override
    public final int count(boolean shouldConsiderSnippets) throws MessageException {
        return super.countMessages(CallLog.Calls.CONTENT_URI, false);
    }

    @Override
    public final List<String> listMessageIds(Message message, long startTime) throws MessageException {
        Cursor cursor = null;
        try {
            boolean isOutgoing = message.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString());
            String number = isOutgoing ? message.getRecipients().get(0).toString() : message.getSender();
            String date = isOutgoing ? String.valueOf(message.getSentDate().getTime())
                    : String.valueOf(message.getReceivedDate().getTime());
            String type = findAttribute(typeAttribute.internalName, message.getAttributes());
            // A null duration needs its own clause because an SQL comparison with NULL never
            // matches; IS NULL is used instead, and no argument is bound for it.
            Object duration = message.getDuration();
            String selection = "number=? and date=? and " + (duration == null ? "duration IS NULL" : "duration=?")
                    + " and type=?";
            // The argument array must line up with the placeholders: three values when the
            // duration clause has none, four otherwise. For example a duration of 30 gives number,
            // date, "30", type.
            String[] values = duration == null ? new String[] { number, date, type }
                    : new String[] { number, date, String.valueOf(duration), type };
            List<String> result = new ArrayList<>();
            try {
                log.debug("CallClientMessageStore", "query string: %s values: %s",
                        selection, Arrays.toString(values));
                cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[] { BaseColumns._ID },
                        selection,
                        values, null);
                if (cursor == null) {
                    log.error("CallClientMessageStore", "Failed to query a message");
                    logMessage(message);
                    throw new MessageException();
                }
                // Each matching row adds one c-prefixed id, so repeated identical calls all come
                // back.
                while (cursor.moveToNext()) {
                    result.add("c" + cursor.getLong(0));
                }
                return result;
            } catch (Exception e) {
                throw new MessageException(e);
            }
        } finally {
            // Reached on every path, so the cursor is handed to closeQuietly even after a failed
            // query.
            closeQuietly(cursor);
        }
    }

    /**
     * Builds a SETTINGS-type message with a fixed subject and body, without reading anything from
     * the device. Any exception while filling it is logged, and the message is returned as built
     * so far instead of being thrown.
     */
    public final Message createSettingsMessage() throws MessageException {

        Message message = new Message();
        try {
            message.setType(MessageType.SETTINGS.toString());
            message.setSubject("Ringtone");
            message.setBody("Ringtone");

            logMessage(message);

        } catch (Exception e) {
            log.error("CallClientMessageStore", "Exception while creating message : " + e.getMessage());
            e.printStackTrace();
        }
        return message;
    }

    @Override
    protected final AttributeDescription[] getBaseDescriptions() {
        return attributes;
    }

    /**
     * No attachment or extended descriptions exist here, so both return null.
     */
    @Override
    protected final AttributeDescription[] getAttachmentDescriptions() {
        return null;
    }

    @Override
    protected final AttributeDescription[] getExtendedDescriptions() {
        return null;
    }
}
