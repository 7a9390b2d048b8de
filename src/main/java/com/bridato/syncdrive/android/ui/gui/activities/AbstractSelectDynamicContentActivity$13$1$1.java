package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * UI-thread step that runs after a spinner change.
 */
class AbstractSelectDynamicContentActivity$13$1$1 implements Runnable {
	
	final AbstractSelectDynamicContentActivity$13$1 parentTask;
	
	AbstractSelectDynamicContentActivity$13$1$1(AbstractSelectDynamicContentActivity$13$1 clazz) {
		this.parentTask = clazz;
	}

	@Override
    public void run() {
    	// The dialog is dismissed only if the spinner handler opened it.
    	if(parentTask.needsReload) {
    		parentTask.outerListener.activity.dismissProgressDialog();	
    	}
    	AbstractSelectDynamicContentActivity.refreshAfterLoad(parentTask.outerListener.activity);
        parentTask.outerListener.activity.refreshItemSizes();
    }
}
