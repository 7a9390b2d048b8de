/*
 * Shows the end-of-restore screen: initViews fills the title, icon and message from fixed
 * resources, and getLogTag supplies the log tag.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractContentTransferEndActivity;

public class ContentRestoreEndActivity extends AbstractContentTransferEndActivity
{

    @Override
    protected final Object getLogTag()
    {
        return "MCT_ExitRetore";
    }

    @Override
    protected final void initViews() {
        titleView.setText(R.string.q);
        iconView.setImageResource(R.drawable.C);
        messageView.setText(R.string.p);
    }
    
}
