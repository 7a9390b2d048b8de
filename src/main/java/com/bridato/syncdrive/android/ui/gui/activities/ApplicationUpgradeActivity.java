/*
 * Shows one of two messages, chosen by the mandatory_update extra, with a single button. If the
 * intent carried failure.updUrl, the button sends a MandatoryUpdateActionTaken event and opens
 * that URL with ACTION_VIEW; the screen finishes either way. Back exits the whole app: it marks it
 * as exiting, sets the EXITING state and finishes all activities.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;

public class ApplicationUpgradeActivity extends MainActivity implements Constants {
    boolean mandatoryUpdate;
    String updateUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mLog.debug("gui.activities.ApplicationUpgradeActivity", "onCreate(), class name: %s", getClass().getName());
        setContentView(R.layout.d);
        this.mLog.debug("gui.activities.ApplicationUpgradeActivity", "initView()");
        ((Button) findViewById(R.id.bW)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationUpgradeActivity.this.mLog.debug("gui.activities.ApplicationUpgradeActivity", "onClick()" + view.getId());
                // Without a URL, the button only closes this screen.
                if (view.getId() == R.id.bW && ApplicationUpgradeActivity.this.updateUrl != null) {
                    ApplicationUpgradeActivity.this.mInstrumentationManager.sendNamedEvent("MandatoryUpdateActionTaken");
                    Intent mandatoryUpdateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationUpgradeActivity.this.updateUrl));
                    ApplicationUpgradeActivity.this.startActivity(mandatoryUpdateIntent);
                }
                ApplicationUpgradeActivity.this.finish();
            }
        });
        TextView appUpdateMsg = (TextView) findViewById(R.id.aQ);
        // A missing extra reads as false, which selects the fH text.
        this.mandatoryUpdate = getIntent().getBooleanExtra("mandatory_update", false);
        if (!this.mandatoryUpdate) {
            appUpdateMsg.setText(R.string.fH);
        } else {
            appUpdateMsg.setText(R.string.an);
        }
        if (getIntent().hasExtra("failure.updUrl")) {
            this.updateUrl = getIntent().getStringExtra("failure.updUrl");
        } else {
            this.mLog.debug("gui.activities.ApplicationUpgradeActivity", "onCreate(), mandatory update url not found");
        }
    }

    /**
     * Overridden with an empty body, so MainActivity's checkOnResume logic does not run on this
     * screen.
     */
    @Override
    protected final void checkOnResume() {
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("MandatoryUpdateScreen");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back here exits the whole app instead of returning to the previous
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setExiting(true);
            this.mApiConfigManager.setApplicationState(ApplicationState.EXITING);
            finishAllActivities();
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
