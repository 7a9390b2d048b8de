/*
 * Shows a fixed screen built from a layout resource, under a title taken from a string resource.
 * Clicking one view in that layout closes the screen by finishing the activity.
 */
package com.bridato.syncdrive.android.ui.p2p.vouchers;

import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

public class MctVoucherActivityEnd extends ContentTransferBaseActivity {

    @Override
    protected final Object getLogTag() {
        return MctVoucherActivityEnd.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById runs. Without it, findViewById returns null
        // and setting the listener throws.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x);
        setActionBarTitleRes(R.string.fv);
        findViewById(R.id.aO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MctVoucherActivityEnd.this.finish();
            }
        });
    }
}
