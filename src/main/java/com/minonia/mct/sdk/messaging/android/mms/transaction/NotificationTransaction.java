package com.minonia.mct.sdk.messaging.android.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Retrieves the MMS announced by a WAP push from its content location and stores it in the MMS
 * inbox: one pdu row, its sender's address row and the retrieved message as its single part.
 */
public class NotificationTransaction extends Transaction implements Runnable {

    private final String contentLocation;

    public NotificationTransaction(Context context, int serviceId, String contentLocation) {
        super(context, serviceId);
        this.contentLocation = contentLocation;
        mId = contentLocation;
    }

    @Override
    public final void process() {
        new Thread(this, "NotificationTransaction").start();
    }

    @Override
    public final void run() {
        try {
            byte[] data = retrieve();
            ContentValues pdu = new ContentValues();
            pdu.put("msg_box", 1);
            pdu.put("m_type", 132);
            pdu.put("ct_l", contentLocation);
            pdu.put("date", System.currentTimeMillis() / 1000L);
            pdu.put("read", 0);
            Uri uri = mContext.getContentResolver().insert(Uri.parse("content://mms/inbox"), pdu);
            if (uri == null) {
                throw new IllegalStateException("MMS not stored");
            }
            String from = from(data);
            if (from != null) {
                ContentValues addr = new ContentValues();
                addr.put("msg_id", uri.getLastPathSegment());
                addr.put("address", from);
                addr.put("type", 137);
                addr.put("charset", 106);
                mContext.getContentResolver().insert(Uri.parse("content://mms/" + uri.getLastPathSegment() + "/addr"), addr);
            }
            ContentValues part = new ContentValues();
            part.put("mid", uri.getLastPathSegment());
            part.put("ct", "application/vnd.wap.mms-message");
            Uri partUri = mContext.getContentResolver().insert(Uri.parse("content://mms/" + uri.getLastPathSegment() + "/part"), part);
            if (partUri != null) {
                OutputStream out = mContext.getContentResolver().openOutputStream(partUri);
                if (out != null) {
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                }
            }
            mTransactionState.setContentUri(uri);
            mTransactionState.setState(TransactionState.SUCCESS);
        } catch (Exception e) {
            mTransactionState.setState(TransactionState.FAILED);
        } finally {
            notifyObservers();
        }
    }

    /** The From header (0x89: length, address-present token 0x80, NUL-terminated address) of the retrieved message. */
    static String from(byte[] pdu) {
        for (int i = 0; i + 3 < pdu.length; i++) {
            if ((pdu[i] & 0xff) == 0x89 && (pdu[i + 2] & 0xff) == 0x80) {
                int start = i + 3;
                int end = start;
                while (end < pdu.length && pdu[end] != 0) {
                    end++;
                }
                if (end > start && end < pdu.length) {
                    String address = new String(pdu, start, end - start, java.nio.charset.StandardCharsets.US_ASCII);
                    return address.contains("/TYPE=") ? address.substring(0, address.indexOf("/TYPE=")) : address;
                }
            }
        }
        return null;
    }

    private byte[] retrieve() throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(contentLocation).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
