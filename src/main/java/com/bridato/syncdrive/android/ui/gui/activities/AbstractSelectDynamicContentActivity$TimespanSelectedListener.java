/*
 * Reloads content when a timespan is picked in the spinner, once the activity is initialized. It
 * shows a please-wait dialog if none is open, then runs the reload task on a new thread.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;
import android.widget.AdapterView;

import com.bridato.syncdrive.android.ui.R;

class AbstractSelectDynamicContentActivity$TimespanSelectedListener implements AdapterView.OnItemSelectedListener {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$TimespanSelectedListener(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        if (activity.isInitialized) {
            // A dialog is opened only when none is showing; the flag goes to the task so that only
            // this case dismisses it later.
            final boolean needsReload = activity.progressDialog == null;
            if (needsReload) activity.showProgressDialogById(R.string.common_please_wait);
            // A new thread starts for each selection, so quick repeated picks start several reload
            // tasks.
            Thread t = new Thread(new AbstractSelectDynamicContentActivity$TimespanSelectedListener$ReloadTask(this, needsReload));
            t.start();
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
