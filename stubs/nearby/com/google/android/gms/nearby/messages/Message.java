package com.google.android.gms.nearby.messages;

import java.util.Arrays;

/**
 * Stand-in for Nearby's Message: a payload with a namespace and type.
 */
public class Message {

    public static final String MESSAGE_NAMESPACE_RESERVED = "__reserved_namespace";
    public static final String MESSAGE_TYPE_EDDYSTONE_UID = "__eddystone_uid";

    private final byte[] content;
    private final String namespace;
    private final String type;

    public Message(byte[] content) {
        this(content, "", "");
    }

    public Message(byte[] content, String type) {
        this(content, "", type);
    }

    public Message(byte[] content, String namespace, String type) {
        this.content = content;
        this.namespace = namespace;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Message && Arrays.equals(content, ((Message) o).content);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(content);
    }

    @Override
    public String toString() {
        return "Message{namespace=" + namespace + ", type=" + type + ", bytes=" + (content == null ? 0 : content.length) + "}";
    }
}
