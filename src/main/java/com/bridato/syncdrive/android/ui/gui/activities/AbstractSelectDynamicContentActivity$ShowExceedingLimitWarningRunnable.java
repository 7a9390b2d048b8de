/*
 * Puts the outer activity into its ready state, logs the call, and then makes its empty view
 * visible.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class AbstractSelectDynamicContentActivity$ShowExceedingLimitWarningRunnable implements Runnable
{

	final AbstractSelectDynamicContentActivity activity;

	AbstractSelectDynamicContentActivity$ShowExceedingLimitWarningRunnable(AbstractSelectDynamicContentActivity abstractselectdynamiccontentactivity)
	{
		activity = abstractselectdynamiccontentactivity;
	}

	@Override
    public void run()
	{
		activity.showReadyState();
        activity.mLog.debug("MCT-UI-AbstractSelectDynamicContent", "showExceedingLimitWarning()");
		// Set after showReadyState, so this visibility is the last one applied to emptyView.
		activity.emptyView.setVisibility(View.VISIBLE);
	}
}
