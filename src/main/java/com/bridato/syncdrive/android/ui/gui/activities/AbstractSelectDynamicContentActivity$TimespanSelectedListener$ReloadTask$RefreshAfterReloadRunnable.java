/*
 * Finishes a timespan reload. It dismisses the progress dialog only when the reload task opened
 * it, then refreshes after loading and recomputes item sizes, in that order.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

class AbstractSelectDynamicContentActivity$TimespanSelectedListener$ReloadTask$RefreshAfterReloadRunnable implements Runnable {
	
	final AbstractSelectDynamicContentActivity$TimespanSelectedListener$ReloadTask parentTask;
	
	AbstractSelectDynamicContentActivity$TimespanSelectedListener$ReloadTask$RefreshAfterReloadRunnable(AbstractSelectDynamicContentActivity$TimespanSelectedListener$ReloadTask clazz) {
		this.parentTask = clazz;
	}

	@Override
    public void run() {
    	if(parentTask.needsReload) {
    		parentTask.outerListener.activity.dismissProgressDialog();	
    	}
    	AbstractSelectDynamicContentActivity.refreshAfterLoad(parentTask.outerListener.activity);
        parentTask.outerListener.activity.refreshItemSizes();
    }
}
