/*
 * Displays the PIN passed in the launching intent and derives the transfer encryption key from it.
 * onCreate reads the "pin" extra and shows it, then calls onTransferReady. That method turns the
 * PIN into a key with getEncryptionKey(pin, false) and hands the key to the transfer service.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

public class ContentTransferServerPinActivity extends ContentTransferBaseActivity implements Constants{

    /**
     * Null until onCreate reads the intent extra. It stays null if the extra is missing, and that
     * null then reaches the key derivation.
     */
    protected String pin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.source_pin_activity);
        setActionBarTitleRes(R.string.pin_display_title);
        pin = getIntent().getStringExtra("pin");
        ((TextView) findViewById(R.id.pin_text)).setText(pin);
        // Called only after pin is assigned; onTransferReady reads the field, so running it
        // earlier would derive the key from null.
        onTransferReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen("SourcePhoneAccessCodeView");
    }

    @Override
    protected final void onTransferReady() {
        // With no service bound, the key is not set at all. A RemoteException is logged, not
        // rethrown.
        if (transferService != null) {
            try {
                String encryptKey = MobileContentTransferUtils.getEncryptionKey(pin, false);
                transferService
                        .setEncryptionKey(encryptKey);
            } catch (RemoteException e) {
                mLog.e("ContentTransferServerPinActivity", "Error on setEncryptionKey()", e, new Object[0]);
            }
        }
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_PinDisplaySource";
    }
}
