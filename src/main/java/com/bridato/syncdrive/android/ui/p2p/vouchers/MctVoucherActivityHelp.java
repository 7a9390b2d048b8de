/*
 * Displays a static screen whose content comes from a layout resource and whose action-bar title
 * comes from a string resource. Clicking one view in that layout finishes the activity.
 */
package com.bridato.syncdrive.android.ui.p2p.vouchers;

import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

public class MctVoucherActivityHelp extends ContentTransferBaseActivity {

    @Override
    protected final Object getLogTag() {
        return MctVoucherActivityHelp.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.y);
        setActionBarTitleRes(R.string.ag);
        // findViewById can only resolve the view after setContentView has inflated the layout, so
        // these calls must stay in this order.
        findViewById(R.id.j).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MctVoucherActivityHelp.this.finish();
            }
        });
    }
}
