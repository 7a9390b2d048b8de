package com.minonia.mct.sdk.messaging.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minonia.mct.sdk.messaging.services.TransactionService;

/**
 * Receives WAP push (WAP_PUSH_DELIVER) while this app is the default SMS app: an MMS
 * notification's content location is handed to TransactionService to retrieve the message.
 */
public class PushReceiver extends BroadcastReceiver {

    private static final int CONTENT_LOCATION = 0x83;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.provider.Telephony.WAP_PUSH_DELIVER".equals(intent.getAction())
                || !"application/vnd.wap.mms-message".equals(intent.getType())) {
            return;
        }
        String location = contentLocation(intent.getByteArrayExtra("data"));
        if (location == null) {
            return;
        }
        Intent service = new Intent(context, TransactionService.class);
        service.putExtra("type", 0);
        service.putExtra("uri", location);
        context.startService(service);
    }

    /** The X-Mms-Content-Location header (0x83, a NUL-terminated text) of an m-notification-ind. */
    static String contentLocation(byte[] pdu) {
        if (pdu == null) {
            return null;
        }
        for (int i = 0; i < pdu.length - 1; i++) {
            if ((pdu[i] & 0xff) == CONTENT_LOCATION) {
                int start = i + 1;
                int end = start;
                while (end < pdu.length && pdu[end] != 0) {
                    end++;
                }
                if (end > start && end < pdu.length) {
                    String text = new String(pdu, start, end - start, java.nio.charset.StandardCharsets.US_ASCII);
                    if (text.startsWith("http")) {
                        return text;
                    }
                }
            }
        }
        return null;
    }
}
