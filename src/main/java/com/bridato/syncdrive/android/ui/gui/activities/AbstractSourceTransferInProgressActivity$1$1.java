package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;
import android.content.DialogInterface;

import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTOverviewTransferActivity;
import com.minonia.mct.utils.MctUtils;

/**
 * OK listener for the connection-lost dialog. It closes the dialog and leaves for the overview or
 * intro screen.
 */
class AbstractSourceTransferInProgressActivity$1$1
        implements DialogInterface.OnClickListener
{

    final AbstractSourceTransferInProgressActivity$1 owner;

    AbstractSourceTransferInProgressActivity$1$1(AbstractSourceTransferInProgressActivity$1 runnable)
    {
        owner = runnable;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.cancel();
        // The choice follows the same app-label test as onActivityResult, but here the intro
        // screen is the fallback with no flavor check.
        if (MctUtils.hasAppLabelContaining(owner.activity.getApplicationContext(), owner.activity.getString(R.string.overview_app_label)))
            owner.activity.launchActivity(ATTOverviewTransferActivity.class);
        else
            owner.activity.launchActivity(MobileContentTransferIntro.class);
    }
}
