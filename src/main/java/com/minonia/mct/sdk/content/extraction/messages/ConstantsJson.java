/*
 * Key names for the message JSON layout, shared by toJson and parseMessage. Renaming a key means
 * JSON written under the old name will no longer be read back.
 */
package com.minonia.mct.sdk.content.extraction.messages;

public class ConstantsJson {
    //Messages json Keys
    public final static String JSON_MESSAGE_ID = "id";
    public final static String JSON_MESSAGE_SUBTYPE = "subtype";
    public final static String JSON_MESSAGE_TYPE = "type";
    public final static String JSON_MESSAGE_SENDER = "sender";
    public final static String JSON_MESSAGE_RECIPIENTS = "recipients";
    public final static String JSON_MESSAGE_ATTRBUTES = "attributes";
    public final static String JSON_MESSAGE_TITLE = "title";
    public final static String JSON_MESSAGE_BODY = "body";
    public final static String JSON_MESSAGE_SENT = "sent";
    public final static String JSON_MESSAGE_RECEIVED = "received";
    public final static String JSON_MESSAGE_DIRECTION = "direction";
    public final static String JSON_MESSAGE_DURATION = "duration";
    public final static String JSON_MESSAGE_ATTACHMENTS = "attachments";
    /**
     * Attachment objects use these att_ keys, plus the message-level attributes key for their own
     * attribute array.
     */
    public final static String JSON_ATTACHMENT_CONTENT = "att_content";
    public final static String JSON_ATTACHMENT_CONTENT_TYPE = "att_content_type";
    public final static String JSON_ATTACHMENT_FILENAME = "att_filename";
    public final static String JSON_ATTACHMENT_CHECKSUM = "att_checksum";
    public final static String JSON_ATTACHMENT_CONTENT_TOKEN = "att_content_token";
    public final static String JSON_ATTACHMENT_SIZE = "att_size";
}
