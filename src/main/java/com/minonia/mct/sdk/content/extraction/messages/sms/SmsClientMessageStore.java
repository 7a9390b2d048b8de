package com.minonia.mct.sdk.content.extraction.messages.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.exceptions.NotDefaultSmsAppException;
import com.minonia.mct.sdk.content.extraction.messages.AbstractClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.AttributeDescription;
import com.minonia.mct.sdk.content.extraction.messages.ClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.MessageDirection;
import com.minonia.mct.sdk.content.extraction.messages.MessageType;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class SmsClientMessageStore extends AbstractClientMessageStore implements ClientMessageStore {

    // SmsColumns
    public static final AttributeDescription protocolColumn = new AttributeDescription("protocol",
                                                                                       AttributeDescription.DBType.INT, 8, "a");

    /**
     * readColumn and seenColumn are not in defaultColumns: addMessage always writes them as 1
     * instead of copying them from attributes, and createMessage does not read them back.
     */
    public static final AttributeDescription readColumn = new AttributeDescription(
                                                                                   "read", AttributeDescription.DBType.INT, 8, "b");

    public static final AttributeDescription statusColumn = new AttributeDescription("status",
                                                                                     AttributeDescription.DBType.INT, 8, "c");

    public static final AttributeDescription typeColumn = new AttributeDescription("type",
                                                                                   AttributeDescription.DBType.INT, 8, "d");

    public static final AttributeDescription replyPathPresentColumn = new AttributeDescription("reply_path_present",
                                                                                               AttributeDescription.DBType.INT, 8, "e");

    public static final AttributeDescription serviceCenterColumn = new AttributeDescription("service_center",
                                                                                            AttributeDescription.DBType.STRING, 8, "f");

    public static final AttributeDescription lockedColumn = new AttributeDescription("locked",
                                                                                     AttributeDescription.DBType.INT, 8, "g");

    public static final AttributeDescription errorCodeColumn = new AttributeDescription("error_code",
                                                                                        AttributeDescription.DBType.INT, 8, "h");

    public static final AttributeDescription seenColumn = new AttributeDescription("seen",
 AttributeDescription.DBType.INT,
        8, "i");

    /**
     * sms_cc is not a provider column copied as is: attachThreadId turns it into thread_id on
     * insert, and addRecipientsAttribute rebuilds it on read.
     */
    public static final AttributeDescription smsCcColumn = new AttributeDescription("sms_cc",
                                                                                    AttributeDescription.DBType.INT, 8, "j");

    static final AttributeDescription smsCcColumns[] = {smsCcColumn};

    /**
     * The same set drives both directions: createMessage passes it to readAttributes, and the
     * constructor indexes it into columnMap for putAttributes.
     */
    static final AttributeDescription defaultColumns[] = {protocolColumn, statusColumn, typeColumn,
            replyPathPresentColumn, serviceCenterColumn, lockedColumn, errorCodeColumn};

    /**
     * Keyed by attributeName and filled once in the constructor, so it holds exactly the
     * defaultColumns entries.
     */
    HashMap<String, AttributeDescription> columnMap = null;

    /**
     * Five placeholders in a fixed order: address, type, body, lower date bound, upper date bound;
     * listMessageIds builds its argument array in that same order.
     */
    final String duplicateSelection = "address" + "=? and " + typeColumn.columnName
        + "=? and body=? and date>=? and date<=?";

    public SmsClientMessageStore(Log log, ContentResolver contentResolver, int androidVersion,
                                 int threadId, int maxMessages) {
        super(MessageType.SMS, log, contentResolver, androidVersion, 1024 * 1024, maxMessages);

        // Sized to defaultColumns and filled per instance, so addMessage can hand putAttributes a
        // lookup by attribute name.
        columnMap = new HashMap<String, AttributeDescription>(defaultColumns.length);
        for (AttributeDescription description : defaultColumns) {
            columnMap.put(description.attributeName, description);
        }
    }

    @Override
    public final String addMessage(Message message) throws MessageException {
        log.debug("SmsClientMessageStore", "addMessage() - start");
        try {
            long start = System.currentTimeMillis();

            ContentResolver resolver = this.contentResolver;
            Uri uri = Uri.parse("content://sms");
            ContentValues values = new ContentValues();
            long ts = 0;
            String address = null;
            // The direction is compared case-insensitively with OUT, and any other value is
            // treated as inbox; a null direction throws inside the try and ends up as a
            // MessageException.
            boolean isOutboxMessage = message.getDirection().equalsIgnoreCase(
                                                                   MessageDirection.OUT.toString());
            // An outgoing message takes its provider date from the creation date and its address
            // from the first recipient only; other recipients reach the provider through sms_cc
            // and the thread id.
            if (isOutboxMessage) {
                ts = message.getCreationDate().getTime();
                address = message.getRecipients().get(0).toString();
                // date_sent is only written for outgoing messages above API level 13 that have a
                // sent date, while incoming messages always get it.
                if (level > 13 && message.getSentDate() != null) {
                    values.put("date_sent", message.getSentDate().getTime());
                }
            } else { // Inbox
                // An inbox message uses its sent date for both date and date_sent, so a missing
                // sent date fails the whole insert.
                ts = message.getSentDate().getTime();
                address = message.getSender();
                values.put("date_sent", message.getSentDate().getTime());
            }
            values.put("date", ts);
            // Whitespace is removed, so "12 34 56" is stored as "123456"; listMessageIds and
            // createMessage strip addresses the same way so they compare equal.
            values.put("address", StringUtils.deleteWhitespace(address));
            values.put("subject", message.getSubject());
            values.put("body", message.getBody());

            // Only descriptions in columnMap are supplied, so sms_cc is not written here;
            // attachThreadId handles it below.
            putAttributes(values, message.getAttributes(), columnMap);

            // mark it as read
            values.put(readColumn.columnName, "1");
            values.put(seenColumn.columnName, "1");
            // Must run before the insert, because it can add thread_id to the same values.
            attachThreadId(message, values);

            Uri newUri = resolver.insert(uri, values);
            // A null URI is the insert's only failure signal here, so it is turned into an
            // explicit exception.
            if (newUri == null) {
                throw new MessageException("No message URI returned from insertion");
            }

            String lastPathSegment = newUri.getLastPathSegment();
            // A row id of "0" is treated as the provider refusing the write and is raised as
            // NotDefaultSmsAppException.
            if ("0".equals(lastPathSegment)) {
                throw new NotDefaultSmsAppException();
            }

            log.debug(
                  "SmsClientMessageStore",
                  "Inserted %s returned id: %s%s - elapsed=%d mls",
                  newUri,
                  "s",
                  lastPathSegment,
                  System.currentTimeMillis() - start
              );

            // For row 42 this returns "s42", the same form listMessageIds produces, so ids from
            // both methods can be compared directly.
            return "s" + lastPathSegment;
        } catch (Exception e) {
            // Every failure logs the message. MessageException instances are rethrown unchanged
            // and anything else is wrapped, so callers only see MessageException.
            log.debug("SmsClientMessageStore", "Failed to insert a message", e);
            logMessage(message);
            if (e instanceof MessageException) {
                throw (MessageException) e;
            } else {
                throw new MessageException(e);
            }
        }
    }

    @Override
    public final int count(boolean force) throws MessageException {
        return super.countMessages(Uri.parse("content://sms"), false);
    }

    @Override
    public final List<String> listMessageIds(Message message, long threadId)
        throws MessageException {
        // Date and address are chosen by the same rules as addMessage, so a message inserted there
        // produces matching selection values here.
        boolean isOutboxMessage = message.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString());

        long ts = 0;
        if (isOutboxMessage) {
            ts = message.getCreationDate().getTime();
        } else { // Inbox
            ts = message.getSentDate().getTime();
        }

        String address = null;
        if (isOutboxMessage) {
            address = StringUtils.deleteWhitespace(message.getRecipients().get(0).toString());
        } else { // Inbox
            address = StringUtils.deleteWhitespace(message.getSender());
        }

        // Null address or body becomes an empty string so that the selection argument array holds
        // no null entries.
        if (address == null) {
            address = "";
        }
        String body = message.getBody();
        if (body == null) {
            body = "";
        }

        // Both date bounds equal ts, so only an exact date matches: for ts=1000 the window is
        // "1000" to "1000". The type argument comes from the message's own type attribute.
        String[] selectionArgs =
        { address, findAttribute(SmsClientMessageStore.typeColumn.attributeName, message.getAttributes()), body, ts - 0
          + "", ts + 0 + "" }; // threshold is 0 minute

        List<String> ids = new ArrayList<String>();
        Cursor query = null;
        try {
            // Only _id is fetched, in ascending date order, so the oldest matching row comes
            // first.
            query = contentResolver.query(Uri.parse("content://sms"), new String[] {"_id"},
                                          duplicateSelection, selectionArgs, "date ASC");
            if (query == null) {
                log.error("SmsClientMessageStore", "Failed to query a message");
                logMessage(message);
                throw new MessageException();
            }

            while (query.moveToNext()) {
                // The same "s" prefix as addMessage keeps the returned ids comparable.
                ids.add("s" + query.getLong(0));
            }
        } catch (Exception e) {
            // This also wraps the MessageException thrown above for a null cursor, so that case
            // reaches the caller nested inside another MessageException.
            throw new MessageException(e);
        } finally {
            // Runs on every path, including the thrown ones, so the cursor is never left open.
            closeQuietly(query);
        }

        return ids;
    }

    private void attachThreadId(Message message, ContentValues values) throws MessageException {
        String ccsFound = null;
        try {
            // A MessageException from findAttribute is treated as the message having no sms_cc.
            ccsFound = findAttribute("sms_cc", message.getAttributes());
        } catch (MessageException e) { /* we have no ccs */}

        if (ccsFound != null) {
            // we have candidate(s) for conversation id being attached
            long conversationId = -1;
            Cursor threadIdQuery = null;
            Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();
            // "a,b" becomes ?recipient=a&recipient=b. String.split drops trailing empty entries,
            // so the trailing comma that addRecipientsAttribute writes ("a,b,") still yields two
            // recipients.
            for (String recipient : ccsFound.split(",")) {
                uriBuilder.appendQueryParameter("recipient", recipient);
            }
            Uri finalUri = uriBuilder.build();

            try {
                threadIdQuery = contentResolver.query(finalUri, new String[] {"_id"}, null, null,
                                                      null);

                // A null or empty cursor throws; the catch below wraps it again, so no thread id
                // is ever guessed.
                if (threadIdQuery != null) {
                    if (threadIdQuery.moveToFirst()) {
                        conversationId = threadIdQuery.getLong(0);
                    } else {
                        log.error("SmsClientMessageStore", "Error occurred getting thread id");
                        throw new MessageException("No thread id generated");
                    }
                } else {
                    log.error("SmsClientMessageStore", "Error occurred querying for thread id");
                    throw new MessageException("No thread id generated");
                }
            } catch (Exception e) {
                throw new MessageException(e);
            } finally {
                closeQuietly(threadIdQuery);
            }
            // This is reached only after a row was read, so the -1 initial value is never written.
            values.put("thread_id", conversationId);
        }
    }

    /**
     * Builds a Message from the cursor's current row without moving the cursor; a null cursor
     * gives null. dateSentColumn may be -1 when the caller has no such column, and threadIdColumn
     * is read only for rows whose type is not 1.
     */
    public final Message createMessage(Cursor cursor, int idColumn, int keyColumn, int typeColumn,
                                       int addressColumn, int dateColumn, int dateSentColumn,
                                       int threadIdColumn) throws MessageException {
        Message message = new Message();
        message.setType(MessageType.SMS.toString());

        if (cursor != null) {
            Long threadId = null;
            // The exporter passes the subject and body columns here (MctMessagesUtil.writeMessages);
            // they are the message's subject and body, which toJson writes and addMessage restores.
            if (!cursor.isNull(idColumn)) {
                message.setSubject(cursor.getString(idColumn));
            }
            if (!cursor.isNull(keyColumn)) {
                message.setBody(cursor.getString(keyColumn));
            }

            int type = cursor.getInt(typeColumn);
            // Whitespace is stripped the same way addMessage stores it, so a message read back and
            // re-added keeps the same address.
            String address = StringUtils.deleteWhitespace(cursor.getString(addressColumn));
            long date = cursor.getLong(dateColumn);

            // type 1 is an inbox message
            if (type == 1) {
                message.setSender(address);
                message.setSentDate(new Date(date));
                message.setDirection(MessageDirection.IN.toString());
            } else { // Outgoing
                // Every type other than 1 is handled as outgoing: the row date becomes the
                // creation date, and date_sent, when present, becomes the sent date, mirroring
                // addMessage.
                message.getRecipients().add(address);
                message.setCreationDate(new Date(date));
                message.setDirection(MessageDirection.OUT.toString());
                if (dateSentColumn != -1 && !cursor.isNull(dateSentColumn)) {
                    message.setSentDate(new Date(cursor.getLong(dateSentColumn)));
                }
            }

            readAttributes(cursor, message.getAttributes(), defaultColumns);
            if (type != 1) {
                // Only outgoing rows look up their conversation, so inbox messages never get an
                // sms_cc attribute.
                threadId = cursor.getLong(threadIdColumn);

                addRecipientsAttribute(message.getAttributes(), threadId);
            }
        } else {
            message = null;
        }
        return message;
    }

    /**
     * Reads the space-separated recipient_ids of a conversation. It resolves each id through
     * canonical-addresses and joins the stripped addresses with a trailing comma: ids "3 7" give
     * "addrA,addrB,". Errors are only printed, so the message is still returned, just without
     * sms_cc.
     */
    private void addRecipientsAttribute(Vector fullList, long conversationId) {
        Cursor recipientsQuery = null;
        Attribute attribute;
        String addresses;
        try {
            String query = "content://mms-sms/conversations/" + conversationId + "/recipients";
            recipientsQuery = contentResolver.query(Uri.parse(query), new String[] {"recipient_ids"},
                                                    null, null, null);

            if (recipientsQuery != null && recipientsQuery.moveToNext()) {
                String ids = recipientsQuery.getString(0);
                if (ids != null) {
                    String[] split = ids.split(" ");
                    // A single-recipient conversation adds no attribute, so attachThreadId leaves
                    // thread_id unset when such a message is added again.
                    if (split.length > 1) {
                        StringBuilder addrs = new StringBuilder();
                        String[] select = {"address"};
                        for (String id : split) {
                            Cursor canonicalAddressQueryResult = null;
                            try {
                                // The id taken from recipient_ids is concatenated straight into
                                // the selection rather than passed as an argument.
                                canonicalAddressQueryResult = contentResolver.query(Uri
                                                                                    .parse("content://mms-sms/canonical-addresses"),
                                                                                    select,
                                                                                    "_id = " + id,
                                                                                    null, null);
                                // An id with no matching row adds nothing, but the attribute is
                                // still added afterwards, possibly with an empty value.
                                if (canonicalAddressQueryResult != null
                                    && canonicalAddressQueryResult.moveToNext()) {
                                    int addressIndex = canonicalAddressQueryResult
                                        .getColumnIndex("address");
                                    String addr = canonicalAddressQueryResult.getString(addressIndex);
                                    addrs.append(StringUtils.deleteWhitespace(addr)).append(",");
                                }
                            } catch (Exception e) {
                                // A failed lookup only skips that one address; the remaining ids
                                // are still resolved.
                                e.printStackTrace();
                            } finally {
                                if (canonicalAddressQueryResult != null) {
                                    canonicalAddressQueryResult.close();
                                }
                            }
                        }
                        attribute = new Attribute();
                        attribute.setName("sms_cc");
                        addresses = addrs.toString();
                        attribute.setValue(addresses);
                        fullList.add(attribute);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recipientsQuery != null) {
                recipientsQuery.close();
            }
        }
    }

    @Override
    public final AttributeDescription[] getBaseDescriptions() {
        // These are the columns copied through attributes, the same array used by createMessage
        // and columnMap.
        return defaultColumns;
    }

    @Override
    public final AttributeDescription[] getExtendedDescriptions() {
        // sms_cc is the only extended description; it is the attribute turned into thread_id on
        // insert.
        return smsCcColumns;
    }

    @Override
    public final AttributeDescription[] getAttachmentDescriptions() {
        // SMS rows carry no attachments here, so null is returned rather than an empty array.
        return null;
    }

}
