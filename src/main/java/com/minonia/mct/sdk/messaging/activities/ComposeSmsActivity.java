package com.minonia.mct.sdk.messaging.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.minonia.mct.sdk.messaging.services.NoConfirmationSendService;

/**
 * Target of SENDTO sms:/smsto:/mms: while this app is the default SMS app: a message that comes
 * with its text ("sms_body") is sent once the user confirms it; the activity then closes.
 */
public class ComposeSmsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String body = intent == null ? null : intent.getStringExtra("sms_body");
        if (intent != null && intent.getData() != null && !TextUtils.isEmpty(body)) {
            final Intent send = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", intent.getData(), this,
                    NoConfirmationSendService.class);
            send.putExtra(Intent.EXTRA_TEXT, body);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(intent.getData().getSchemeSpecificPart() + "\n\n" + body)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            startService(send);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    finish();
                }
            });
            dialog.show();
            return;
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The theme shows no window, so while the confirmation is open the activity must count as
        // visible, or it has to finish before onResume completes.
        if (!isFinishing()) {
            setVisible(true);
        }
    }
}
