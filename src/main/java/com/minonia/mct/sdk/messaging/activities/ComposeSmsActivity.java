package com.minonia.mct.sdk.messaging.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.minonia.mct.sdk.messaging.services.NoConfirmationSendService;

/**
 * Target of SENDTO sms:/smsto:/mms: while this app is the default SMS app: a message that comes
 * with its text ("sms_body") is sent at once; the activity shows nothing and closes.
 */
public class ComposeSmsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String body = intent == null ? null : intent.getStringExtra("sms_body");
        if (intent != null && intent.getData() != null && !TextUtils.isEmpty(body)) {
            Intent send = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", intent.getData(), this,
                    NoConfirmationSendService.class);
            send.putExtra(Intent.EXTRA_TEXT, body);
            startService(send);
        }
        finish();
    }
}
