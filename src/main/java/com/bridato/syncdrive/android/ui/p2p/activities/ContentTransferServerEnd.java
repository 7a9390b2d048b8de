/*
 * Shows the sending side's transfer-complete screen and shuts the application down when a close,
 * exit or done button is clicked. On tablets the default layout is hidden and the end-button row
 * is shown, with the exit and done buttons wired to this listener. On phones only the base setup
 * applies.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractContentTransferEndActivity;

public class ContentTransferServerEnd extends AbstractContentTransferEndActivity implements View.OnClickListener {

    @Override
    protected final void setupViews() {
        super.setupViews();
        setActionBarTitleRes(R.string.transfer_complete_title);
        hideIcons();
        setActionBarShadow(false);
        // On a tablet both ternaries resolve inside the if: defaultLayout becomes GONE and
        // end_buttons_layout becomes VISIBLE.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        if(isTablet) {
            defaultLayout.setVisibility(isTablet ? View.GONE : View.VISIBLE);
            findViewById(R.id.end_buttons_layout).setVisibility(!isTablet ? View.GONE : View.VISIBLE);
            ((Button) findViewById(R.id.exit_button)).setOnClickListener(this);
            ((Button) findViewById(R.id.done_button)).setOnClickListener(this);
        }
    }

    /**
     * Empty, so nothing extra happens when content is reported ready.
     */
    @Override
    protected void onContentReady() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen("TransferCompleteView");
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_ExitSource";
    }

    @Override
    public void onClick(View v) {
        // Close, exit and done clicks are handled here.
        if(v.getId() == R.id.close_button || v.getId() == R.id.exit_button || v.getId() == R.id.done_button) {
            // Close, exit and done shut the application down.
            SyncDrive.shutdown(getApplicationContext());

        }
    }
}
