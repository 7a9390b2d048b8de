package com.minonia.mct.sdk.messaging.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.text.TextUtils;

/**
 * Sends a text without showing anything (RESPOND_VIA_MESSAGE, e.g. replying to an incoming call)
 * and files it under sent messages.
 */
public class NoConfirmationSendService extends IntentService {

    public NoConfirmationSendService() {
        super("NoConfirmationSendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"android.intent.action.RESPOND_VIA_MESSAGE".equals(intent.getAction())) {
            return;
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        Uri data = intent.getData();
        if (TextUtils.isEmpty(text) || data == null) {
            return;
        }
        String recipients = data.getSchemeSpecificPart();
        int query = recipients.indexOf('?');
        if (query >= 0) {
            recipients = recipients.substring(0, query);
        }
        SmsManager smsManager = SmsManager.getDefault();
        for (String address : recipients.split("[,;]")) {
            if (TextUtils.isEmpty(address.trim())) {
                continue;
            }
            smsManager.sendMultipartTextMessage(address.trim(), null, smsManager.divideMessage(text), null, null);
            ContentValues values = new ContentValues();
            values.put(Sms.ADDRESS, address.trim());
            values.put(Sms.BODY, text);
            values.put(Sms.DATE, System.currentTimeMillis());
            values.put(Sms.READ, 1);
            getContentResolver().insert(Sms.Sent.CONTENT_URI, values);
        }
    }
}
