/*
 * Hides the outer activity's progress, select-all, empty and controls views in one pass, logging
 * the call first. It changes views, so it belongs on the UI thread.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class AbstractSelectDynamicContentActivity$HideAllTransferLimitControlsRunnable implements Runnable
{

	final AbstractSelectDynamicContentActivity activity;

	AbstractSelectDynamicContentActivity$HideAllTransferLimitControlsRunnable(AbstractSelectDynamicContentActivity abstractselectdynamiccontentactivity)
	{
		activity = abstractselectdynamiccontentactivity;
	}

	@Override
	public void run()
	{
        activity.mLog.debug("MCT-UI-AbstractSelectDynamicContent", "hideAllTransferLimitControls()");
        // GONE rather than INVISIBLE, so these containers also give up their layout space.
        activity.progressContainer.setVisibility(View.GONE);
        activity.selectAllContainer.setVisibility(View.GONE);
        activity.emptyView.setVisibility(View.GONE);
        activity.controlsContainer.setVisibility(View.GONE);
    }
}
