/*
 * Shared base for per-type message stores that sit on an Android ContentResolver. It counts SMS or
 * MMS rows with an optional age cutoff, deletes rows by id, maps cursor columns to Attribute lists
 * and attribute lists back to ContentValues, and converts Message objects to and from JSON.
 * Subclasses supply three AttributeDescription sets: base, extended and attachment. The shared
 * level filters every description by its minLevel when reading, writing and parsing. JSON
 * conversion is lenient: a missing key is skipped, and a JSONException ends the conversion and
 * returns whatever was built up to that point.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractClientMessageStore implements ClientMessageStore {

    protected final Log log;

    /**
     * Detail threshold: an AttributeDescription takes part in cursor reading, ContentValues
     * writing and JSON parsing only when its minLevel is at or below this value.
     */
    protected final int level;

    private final MessageType messageType;

    private final String tag;

    protected final ContentResolver contentResolver;

    private final int mode;

    /**
     * Age window in days for countMessages, where -1 turns the date filter off; the constructor
     * always overwrites this initializer.
     */
    private int days = -1;

    public AbstractClientMessageStore(MessageType messageType, Log log, ContentResolver contentResolver, int level, int mode, int days) {
        this.messageType = messageType;
        this.log = log;
        this.contentResolver = contentResolver;
        this.level = level;
        this.mode = mode;
        this.days = days;
        // Log tag made from the type's string form plus a fixed suffix, used by every log call in
        // this class.
        this.tag = this.messageType.toString() + "ClientMessageStore";
    }

    /**
     * Counts rows at uri whose type or box column is not 3. When byDate is set and days is not -1,
     * only rows newer than the cutoff are counted. The cursor is closed on every path, and any
     * failure reaches the caller as a MessageException.
     */
    protected final int countMessages(Uri uri, boolean byDate) throws MessageException {
        Cursor cursor = null;
        try {
            String whereClause = null;
            String[] whereArgs = null;
            
            // SMS and MMS keep this value in different columns, so the column name comes from the
            // matching subclass description. The cutoff is bound through the "?" placeholder
            // rather than concatenated into the clause.
            if(messageType == MessageType.SMS) {
                if(byDate && days != -1) {
                    whereClause = SmsClientMessageStore.typeColumn.columnName +" !=3 AND date >?";
                } else {
                    whereClause = SmsClientMessageStore.typeColumn.columnName +" !=3";
                }
            } else if(messageType == MessageType.MMS) {
                if(byDate && days != -1) {
                    whereClause = MmsClientMessageStore.msgBoxColumn.columnName +" !=3 AND date >?";
                } else {
                    whereClause = MmsClientMessageStore.msgBoxColumn.columnName +" !=3";
                }
            }
            // This repeats the byDate and days test used for the clause, so for SMS and MMS the
            // single argument lines up with the clause's single placeholder.
            if(byDate && days != -1) {
                long timeInMillis = 0;
                if( messageType == MessageType.SMS) {
                    timeInMillis = System.currentTimeMillis();
                    // Worked example: days=7 subtracts 7*24*60*60*1000 = 604,800,000 ms from now.
                    // The long literals promote the product, so large day counts do not overflow
                    // int.
                    timeInMillis -= (days * 24L * 60L * 60L * 1000L);
                } else if( messageType == MessageType.MMS) {
                    // MMS dates are stored in seconds
                    timeInMillis = System.currentTimeMillis()/1000;
                    // For MMS the same 7 days subtracts 604,800 from the current time in seconds.
                    timeInMillis -= (days * 24L * 60L * 60L);
                }
                whereArgs = new String[] { String.valueOf(timeInMillis)};
            }

            cursor = contentResolver.query(uri, null, whereClause, whereArgs, null);
            if (cursor == null) {
                log.error(tag, "Error occurred querying size");
                throw new MessageException();
            }
            log.debug(tag, "Returning size: %d", cursor.getCount());
            return cursor.getCount();
        } catch (Exception ex) {
            // This catch wraps every failure, so the MessageException thrown above for a null
            // cursor reaches the caller wrapped inside another MessageException.
            throw new MessageException(ex);
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Deletes one row by its _id, with the id appended straight into the where clause text. Any
     * deleted count other than 1 throws, including 0 for an unknown id.
     */
    protected final void deleteMessage(Uri uri, String id) throws MessageException {
        log.debug(tag, "  deleteMessage where id: %s", id);
        if (contentResolver.delete(uri, "_id=" + id, null) != 1) {
            log.error(tag, "Failed to delete message");
            throw new MessageException("Failed to delete message");
        }
    }


    /**
     * The cursor must already be positioned on a row. Adds one Attribute for each description
     * whose minLevel fits the level and whose column is non-null on that row. INT and LONG values
     * become decimal strings, so every attribute carries a string; any other dbType is ignored.
     */
    protected final void readAttributes(Cursor cursor, final java.util.Vector attributes, AttributeDescription[] descriptions) {
        int index;
        for (AttributeDescription description : descriptions) {
            if (description.minLevel <= level) {
                index = cursor.getColumnIndex(description.columnName);
                if (cursor.isNull(index)) {
                    continue;
                }
                if (description.dbType.equals(AttributeDescription.DBType.STRING)) {
                    attributes.add(newAttribute(description.name, cursor.getString(index)));
                } else if (description.dbType.equals(AttributeDescription.DBType.INT)) {
                    attributes.add(newAttribute(description.name, String.valueOf(cursor.getInt(index))));
                } else if (description.dbType.equals(AttributeDescription.DBType.LONG)) {
                    attributes.add(newAttribute(description.name, String.valueOf(cursor.getLong(index))));
                }
            }
        }
    }

    /**
     * Builds a name/value Attribute; used by both the cursor reader and the JSON reader.
     */
    protected static Attribute newAttribute(String name, String value) {
        Attribute attibute = new Attribute();
        attibute.setName(name);
        attibute.setValue(value);
        return attibute;
    }

    /**
     * The reverse of readAttributes. Each attribute is looked up by name, and unknown names or
     * names above the level are skipped. INT and LONG values are parsed, so a non-numeric value
     * there throws NumberFormatException. Two attributes that map to the same column leave the
     * later value in values.
     */
    protected final void putAttributes(ContentValues values, final java.util.Vector attributes, HashMap<String, AttributeDescription> descriptions) {
        AttributeDescription description;
        for (java.util.Iterator attrs = attributes.iterator(); attrs.hasNext(); ) {
            Attribute attribute = (Attribute) attrs.next();
            description = descriptions.get(attribute.getName());
            if (description == null || description.minLevel > level) {
                continue;
            }
            if (description.dbType.equals(AttributeDescription.DBType.STRING)) {
                values.put(description.columnName, attribute.getValue());
            } else if (description.dbType.equals(AttributeDescription.DBType.INT)) {
                values.put(description.columnName, Integer.valueOf(attribute.getValue()));
            } else if (description.dbType.equals(AttributeDescription.DBType.LONG)) {
                values.put(description.columnName, Long.valueOf(attribute.getValue()));
            }
        }
    }

    /**
     * Linear search that returns the value of the first attribute with exactly this name; an
     * absent name throws instead of returning null.
     */
    protected static String findAttribute(String name, final java.util.Vector attributes) throws MessageException {
        for (java.util.Iterator attrs = attributes.iterator(); attrs.hasNext(); ) {
            Attribute attribute = (Attribute) attrs.next();
            if (attribute.getName().equals(name)) {
                return attribute.getValue();
            }
        }
        throw new MessageException("Attribute " + name + " not found");
    }

    /**
     * Used in finally blocks so that a failing close cannot replace the method's result or the
     * exception already being thrown.
     */
    protected static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the one-line dump only when debug logging is enabled, so the string work is skipped
     * otherwise. The dump contains the full body and each attachment's content.
     */
    protected final void logMessage(Message message) {
        if(message == null) {
            return;
        }
        if ( !log.isDebugEnabled() ) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("ID:").append(message.getId()).append(", ");
        sb.append("CORRELATIONID:").append(message.getCorrelationId()).append(", ");
        sb.append("TYPE:").append(message.getType()).append(", ");
        sb.append("SUBTYPE:").append(message.getSubtype()).append(", ");
        sb.append("SENDER:").append(message.getSender()).append(", ");
        sb.append(formatStringList(message.getRecipients(), "RECIPIENTS")).append(", ");
        sb.append("BODY:").append(message.getBody()).append(", ");
        sb.append("SENT:");
        if (message.getSent() != null) {
            sb.append(message.getSent().getTime()).append(", ");
        } else {
            sb.append("null, ");
        }
        sb.append("RECEIVED:");
        if (message.getReceived() != null) {
            sb.append(message.getReceived().getTime()).append(", ");
        } else {
            sb.append("null, ");
        }
        sb.append("DIRECTION:").append(message.getDirection()).append(", ");
        sb.append("DURATION:").append(message.getDuration()).append(", ");
        sb.append("DEVICEID:").append(message.getDeviceId()).append(", ");
        sb.append("LANGUAGE:").append(message.getLanguage()).append(", ");
        sb.append("STATUS:").append(message.getStatus()).append(", ");
        sb.append("TITLE:").append(message.getTitle()).append(", ");
        sb.append(formatAttachments(message.getAttachments())).append(", ");
        sb.append(formatAttributes(message.getAttributes())).append(", ");
        sb.append("}");
        log.debug(tag, sb.toString());
    }

    /**
     * Every item is followed by a comma, so recipients a and b give {RECIPIENTS:a,b,}; attributes
     * are rendered the same way as name:value pairs.
     */
    private static String formatStringList(final java.util.Vector<String> stringList, String descriptor) {
        StringBuilder sb = new StringBuilder();
        sb.append("{" + descriptor + ":");
        for (String item : stringList) {
            sb.append(item).append(",");
        }
        sb.append("}");
        return sb.toString();
    }

    private String formatAttachments(final java.util.Vector<Attachment> attachmentList) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        StringBuilder aSb;
        for (Attachment attachment : attachmentList) {
            aSb = new StringBuilder();
            aSb.append("{");
            aSb.append("FILENAME:").append(attachment.getFilename()).append(", ");
            aSb.append("CHECKSUM:").append(attachment.getChecksum()).append(", ");
            aSb.append("CONTENT:").append(attachment.getContent()).append(", ");
            aSb.append("CONTENTTOKEN:").append(attachment.getContentToken()).append(", ");
            aSb.append("CONTENTTYPE:").append(attachment.getContentType()).append(", ");
            aSb.append("SIZE:").append(attachment.getSize()).append(", ");
            aSb.append("}");
            sb.append(aSb.toString());
            sb.append(",");
        }
        sb.append("}");
        return sb.toString();
    }

    private static String formatAttributes(final java.util.Vector<Attribute> attributeList) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Attribute attribute : attributeList) {
            sb.append(attribute.getName()).append(":").append(attribute.getValue()).append(",");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Writes each field under a ConstantsJson key. Sent and received become epoch milliseconds and
     * are left out when null. Attributes and attachments are written only when non-empty. A
     * JSONException stops the filling, and the partly built object is still returned.
     */
    @Override
    public final JSONObject toJson(Message message) {
        JSONObject jSONMessage = new JSONObject();
        try {
            jSONMessage.put(ConstantsJson.JSON_MESSAGE_ID, message.getId());
            jSONMessage.put(ConstantsJson.JSON_MESSAGE_TYPE, message.getType());
            jSONMessage.put(ConstantsJson.JSON_MESSAGE_SUBTYPE, message.getSubtype());
            jSONMessage.put(ConstantsJson.JSON_MESSAGE_SENDER, message.getSender());
            jSONMessage.put(ConstantsJson.JSON_MESSAGE_TITLE, message.getTitle());
            jSONMessage.put(ConstantsJson.JSON_MESSAGE_RECIPIENTS, recipientsToJson(message.getRecipients()));
            jSONMessage.put(ConstantsJson.JSON_MESSAGE_BODY, message.getBody());
            if (message.getSent() != null) {
                jSONMessage.put(ConstantsJson.JSON_MESSAGE_SENT, message.getSent().getTime());
            }
            if (message.getReceived() != null) {
                jSONMessage.put(ConstantsJson.JSON_MESSAGE_RECEIVED, message.getReceived().getTime());
            }
            jSONMessage.put(ConstantsJson.JSON_MESSAGE_DIRECTION, message.getDirection());
            jSONMessage.put(ConstantsJson.JSON_MESSAGE_DURATION, message.getDuration());
            if (message.getAttributes() != null && !message.getAttributes().isEmpty()) {
                jSONMessage.put(ConstantsJson.JSON_MESSAGE_ATTRBUTES, attributesToJson(message.getAttributes()));
            }
            if (message.getAttachments() != null && !message.getAttachments().isEmpty()) {
                jSONMessage.put(ConstantsJson.JSON_MESSAGE_ATTACHMENTS, attachmentsToJson(message.getAttachments()));
            }
        } catch (JSONException jSONException) {

        }

        return jSONMessage;
    }

    abstract protected AttributeDescription[] getBaseDescriptions();

    /**
     * Mirror of toJson: every key is optional and its field is set only when present, and dates
     * are read back as epoch milliseconds. A JSONException, for example from a value of the wrong
     * type, stops parsing; the partly filled message is returned, and fields checked after the
     * failing key stay unset.
     */
    @Override
    public final Message parseMessage(JSONObject jSONMessage) {
        Message message = new Message();

        try {
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_ID)) {
                message.setId(jSONMessage.getString(ConstantsJson.JSON_MESSAGE_ID));
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_TYPE)) {
                message.setType(jSONMessage.getString(ConstantsJson.JSON_MESSAGE_TYPE));
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_SUBTYPE)) {
                message.setSubtype(jSONMessage.getString(ConstantsJson.JSON_MESSAGE_SUBTYPE));
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_TITLE)) {
                message.setTitle(jSONMessage.getString(ConstantsJson.JSON_MESSAGE_TITLE));
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_SENDER)) {
                message.setSender(jSONMessage.getString(ConstantsJson.JSON_MESSAGE_SENDER));
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_BODY)) {
                message.setBody(jSONMessage.getString(ConstantsJson.JSON_MESSAGE_BODY));
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_SENT)) {
                message.setSent(new Date(jSONMessage.getLong(ConstantsJson.JSON_MESSAGE_SENT)));
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_RECEIVED)) {
                message.setReceived(new Date(jSONMessage.getLong(ConstantsJson.JSON_MESSAGE_RECEIVED)));
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_RECIPIENTS)) {
                JSONArray recipientsArray = jSONMessage.getJSONArray(ConstantsJson.JSON_MESSAGE_RECIPIENTS);
                for (int i = 0; i < recipientsArray.length(); i++) {

                    // Recipients are appended to whatever list the new Message already holds.
                    message.getRecipients().add(recipientsArray.getString(i));
                }
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_ATTRBUTES)) {
                log.debug(tag, "There are attributes to add to messages");
                JSONArray attributesArray = jSONMessage.getJSONArray(ConstantsJson.JSON_MESSAGE_ATTRBUTES);
                JSONObject attributesObject = null;
                // Each element is one single-key object as written by attributesToJson. Only names
                // found in the extended or base descriptions and within the level are kept, and
                // all others are dropped. A name listed in both sets is added once for each set.
                for (int i = 0; i < attributesArray.length(); i++) {
                    attributesObject = attributesArray.getJSONObject(i);

                    //extra attributes
                    if (getExtendedDescriptions() != null) {
                        readJsonAttributes(attributesObject, message.getAttributes(), getExtendedDescriptions());
                    }

                    readJsonAttributes(attributesObject, message.getAttributes(), getBaseDescriptions());
                }
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_ATTACHMENTS)) {
                JSONArray attachmentsArray = jSONMessage.getJSONArray(ConstantsJson.JSON_MESSAGE_ATTACHMENTS);
                for (int i = 0; i < attachmentsArray.length(); i++) {
                    JSONObject attachmentObject = attachmentsArray.getJSONObject(i);
                    message.getAttachments().add(createAttachmentFromJson(attachmentObject));
                }
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_DIRECTION)) {
                message.setDirection(jSONMessage.getString(ConstantsJson.JSON_MESSAGE_DIRECTION));
            }
            if (jSONMessage.has(ConstantsJson.JSON_MESSAGE_DURATION)) {
                message.setDuration(Long.valueOf(jSONMessage.getLong(ConstantsJson.JSON_MESSAGE_DURATION)));
            }

        } catch (JSONException e) {

        }

        return message;
    }

    private static JSONArray recipientsToJson(Vector<String> recipients) {
        JSONArray recipientsArray = new JSONArray();
        for (String item : recipients) {
            recipientsArray.put(item);
        }
        return recipientsArray;
    }

    /**
     * Writes one single-key object per attribute, so a=1 and b=2 give [{"a":"1"},{"b":"2"}]. This
     * keeps duplicate names that a single shared object would merge.
     */
    private static JSONArray attributesToJson(Vector<Attribute> attributes) throws JSONException {
        JSONArray array = new JSONArray();
        for (Attribute attribute : attributes) {
            JSONObject object = new JSONObject();
            object.put(attribute.getName(), attribute.getValue());
            array.put(object);
        }
        return array;
    }

    /**
     * Unlike the message level, each attachment always gets an attributes array, even an empty
     * one, and the content is written in full.
     */
    private JSONArray attachmentsToJson(Vector<Attachment> attachments) throws JSONException {
        JSONArray array = new JSONArray();
        for (Attachment attachment : attachments) {
            JSONObject object = new JSONObject();
            object.put(ConstantsJson.JSON_ATTACHMENT_FILENAME, attachment.getFilename());
            object.put(ConstantsJson.JSON_ATTACHMENT_CHECKSUM, attachment.getChecksum());
            object.put(ConstantsJson.JSON_ATTACHMENT_CONTENT, attachment.getContent());
            object.put(ConstantsJson.JSON_ATTACHMENT_CONTENT_TOKEN, attachment.getContentToken());
            object.put(ConstantsJson.JSON_ATTACHMENT_CONTENT_TYPE, attachment.getContentType());
            object.put(ConstantsJson.JSON_ATTACHMENT_SIZE, attachment.getSize());
            object.put(ConstantsJson.JSON_MESSAGE_ATTRBUTES, attributesToJson(attachment.getAttributes()));
            array.put(object);
        }
        return array;
    }

    /**
     * Walks the descriptions in order and looks each name up in object, so added attributes follow
     * description order rather than the object's key order. Descriptions above the level are
     * skipped.
     */
    private void readJsonAttributes(JSONObject object, Vector attributes, AttributeDescription[] descriptions) throws JSONException {
        for (AttributeDescription attr : descriptions) {
            if (attr.minLevel <= level) {
                if (object.has(attr.name)) {
                    attributes.add(newAttribute(attr.name, object.getString(attr.name)));
                }
            }
        }
    }

    /**
     * May return null, in which case parseMessage uses only the base descriptions.
     */
    abstract protected AttributeDescription[] getExtendedDescriptions();

    /**
     * Builds an attachment from whichever att_ keys are present. Its attribute list is read only
     * when attachment descriptions are non-null; otherwise the attributes stored in the JSON are
     * ignored.
     */
    private Attachment createAttachmentFromJson(JSONObject attachmentObject) throws JSONException {
        log.debug(tag, "createAttachmentFromJSON");
        Attachment attachment = new Attachment();

        if (attachmentObject.has(ConstantsJson.JSON_ATTACHMENT_CONTENT)) {
            attachment.setContent(attachmentObject.getString(ConstantsJson.JSON_ATTACHMENT_CONTENT));
        }
        if (attachmentObject.has(ConstantsJson.JSON_ATTACHMENT_CONTENT_TYPE)) {
            attachment.setContentType(attachmentObject.getString(ConstantsJson.JSON_ATTACHMENT_CONTENT_TYPE));
        }
        if (attachmentObject.has(ConstantsJson.JSON_ATTACHMENT_FILENAME)) {
            attachment.setFilename(attachmentObject.getString(ConstantsJson.JSON_ATTACHMENT_FILENAME));
        }
        if (attachmentObject.has(ConstantsJson.JSON_ATTACHMENT_CHECKSUM)) {
            attachment.setChecksum(attachmentObject.getString(ConstantsJson.JSON_ATTACHMENT_CHECKSUM));
        }
        if (attachmentObject.has(ConstantsJson.JSON_ATTACHMENT_CONTENT_TOKEN)) {
            attachment.setContentToken(attachmentObject.getString(ConstantsJson.JSON_ATTACHMENT_CONTENT_TOKEN));
        }
        if (attachmentObject.has(ConstantsJson.JSON_ATTACHMENT_SIZE)) {
            attachment.setSize(Long.valueOf(attachmentObject.getLong(ConstantsJson.JSON_ATTACHMENT_SIZE)));
        }
        if (getAttachmentDescriptions() != null
            && attachmentObject.has(ConstantsJson.JSON_MESSAGE_ATTRBUTES)) {
            log.debug(tag, "There are attributes to add to this attachment");
            JSONArray attributesArray = attachmentObject.getJSONArray(ConstantsJson.JSON_MESSAGE_ATTRBUTES);
            for (int j = 0; j < attributesArray.length(); j++) {
                readJsonAttributes(attributesArray.getJSONObject(j),
                        attachment.getAttributes(), getAttachmentDescriptions());
            }
        }

        return attachment;
    }

    /**
     * Returning null turns off reading of attachment attributes in createAttachmentFromJson.
     */
    abstract protected AttributeDescription[] getAttachmentDescriptions();
}
