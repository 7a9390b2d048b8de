/*
 * Shows the upload summary screen with its own layout and fixed texts. It shuts the app down when
 * the user taps the view whose text initViews sets to R.string.af.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;

public class ContentUploadEndSummaryActivity extends AbstractTransferSummaryActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra title view is looked up through the whole window decor and filled in only when
        // an action bar is present and the view exists.
        if (getSupportActionBar() != null) {
            
            TextView view = (TextView) getWindow().getDecorView().findViewById(R.id.y);
            if (view != null) {
                view.setText(R.string.P);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.n;
    }

    @Override
    protected final void initViews() {
        super.initViews();
        ((TextView) findViewById(R.id.aX)).setText(R.string.O);
        ((TextView) findViewById(R.id.aP)).setText(R.string.af);
    }

    /**
     * Replaces the base click handling entirely, so clicks on views other than aP do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.aP) {
            SyncDrive.shutdown(this);
        }
    }

    @Override
    protected final Object getLogTag()
    {
        return "MCT_CloudUploadSummary";
    }
}
