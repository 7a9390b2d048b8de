/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM client),
 * which is not served here. Only the members that the core services call. There is no Google push
 * service behind it: register fails as GCM does on a device without Play services, and incoming
 * messages are read from the intent that the receiver got.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * The "message_type" extra of a received GCM intent; a plain message has none.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * No Google push service is reachable from here.
     */
    public String register(String... senderIds) throws IOException {
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }

    public void unregister() throws IOException {
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }

    public void close() {
    }
}
