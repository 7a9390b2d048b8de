/*
 * Shows a two-button confirmation dialog for cancelling a restore. A click on the view whose id is
 * R.id.bT asks the transfer service to stop its server on a background thread. Every click closes
 * the activity.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.minonia.android.ui.widgets.DialogButtons;
import com.minonia.android.ui.widgets.DialogTitle;

public class CancelRestoreActivity extends ContentTransferBaseActivity implements View.OnClickListener {
    @Override
    protected final Object getLogTag() {
        return "MCT_RestoreCancel";
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.z);

        DialogTitle titlart = (DialogTitle) findViewById(R.id.bI);
        titlart.setTitle(R.string.aY);
        findViewById(R.id.R).setVisibility(View.GONE);

        DialogButtons buttons = (DialogButtons) findViewById(R.id.w);
        buttons.setThirdButton(getString(R.string.aW), this);
        buttons.setFirstButton(getString(R.string.aX), this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bT) {
            //Go for cancelling restore
            Thread serverStopThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // When transferService is null nothing is stopped; a RemoteException is only
                    // logged.
                    if (transferService != null) {
                        try {
                            // stop the server
                            transferService.stopServer();
                        } catch (RemoteException re) {
                            mLog.error("CancelRestoreActivity", "Error transferService.stopServer()", re);
                        }
                    }
                }
            });
            serverStopThread.start();
        }
        // Runs for every click, including the button that does not cancel, so either button
        // dismisses the screen.
        finish();
    }
}
