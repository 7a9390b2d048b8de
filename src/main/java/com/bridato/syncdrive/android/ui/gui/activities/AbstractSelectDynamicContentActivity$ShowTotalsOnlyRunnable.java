/*
 * Puts the outer activity into its ready state and shows its controls container. The detail text
 * is shown only while transferInProgress is set, and hidden otherwise.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class AbstractSelectDynamicContentActivity$ShowTotalsOnlyRunnable implements Runnable
{
	final AbstractSelectDynamicContentActivity activity;

	AbstractSelectDynamicContentActivity$ShowTotalsOnlyRunnable(AbstractSelectDynamicContentActivity abstractselectdynamiccontentactivity)
	{
		activity = abstractselectdynamiccontentactivity;
	}

	@Override
    public void run()
	{
        activity.mLog.debug("MCT-UI-AbstractSelectDynamicContent", "showTotalsOnly()");
		activity.showReadyState();
		activity.controlsContainer.setVisibility(View.VISIBLE);
		// The flag is read again on every run, so the detail text follows the state at the moment
		// this runs.
		if (activity.transferInProgress.get())
		{
			activity.detailTextView.setVisibility(View.VISIBLE);
			return;
		} else
		{
			activity.detailTextView.setVisibility(View.GONE);
			return;
		}
	}
}
