/*
 * Tells the user that the server side has stopped the transfer and notifies the rest of the app.
 * onCreate inflates a dialog-style layout but hides its title, message, buttons and a container.
 * It then shows a warning alert built through the injected DialogFactory, whose positive button
 * shuts the application down. It also broadcasts a cancellation intent whose action depends on
 * whether an OTG device is attached. When launched with "is_app_exit" set to true, it shuts down
 * at once.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;
import com.minonia.android.ui.widgets.DialogButtons;
import com.minonia.android.ui.widgets.DialogTitle;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.otg.OTGManager;

import javax.inject.Inject;

public class ServerTransferStoppedActivity extends BaseActivity {
	@Inject
	protected DialogFactory mDialogFactory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.z);
		
		// A missing extra and a false value both skip the shutdown. In the true case the alert and
		// the broadcast below still run.
		if (getIntent().hasExtra("is_app_exit") && getIntent().getBooleanExtra("is_app_exit", false)) {
		    SyncDrive.shutdown(getApplicationContext());
		}

		((DialogTitle)findViewById(R.id.bI)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.R)).setVisibility(View.GONE);
		((DialogButtons)findViewById(R.id.w)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.Q)).setVisibility(View.GONE);
		
		// onCreate runs on the UI thread, so runOnUiThread executes this Runnable immediately
		// instead of posting it.
		runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                final String title = getString(R.string.bj);
                final String message = getString(R.string.bO);
                
                DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shutdown is given the application context rather than this activity.
                        SyncDrive.shutdown(getApplicationContext());
                    }
                };
                
                AlertDialogUtil.showAlert(MessageType.WARNING, mDialogFactory, ServerTransferStoppedActivity.this, title, message, null, null, getString(R.string.fG), positiveAction, null, false);
            }
        });

		// The OTG check decides which of the two cancellation actions receivers will see.
		final OTGManager mOTGManager = OTGManager.initialize(getApplicationContext(), mLog, null);
		Intent cancelTransferIntent;
		if(mOTGManager.isOtgDevicePresent()) {
			cancelTransferIntent = new Intent("com.bridato.syncdrive.android.ui.otg.SERVER_CANCELLED_TRANSFER");
		} else {
			cancelTransferIntent = new Intent("com.bridato.syncdrive.android.ui.SERVER_CANCELLED_TRANSFER");
		}
		// Called only for its effect before the static sendBroadcast. The returned instance is
		// not used.
		MCTBroadcastManager.getInstance(this);
		MCTBroadcastManager.sendBroadcast(cancelTransferIntent);
	}
}
