package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Background step that passes straight back to the UI thread, because views may only be touched
 * there.
 */
class AbstractSelectDynamicContentActivity$TimespanSelectedListener$ReloadTask implements Runnable {
	
	final AbstractSelectDynamicContentActivity$TimespanSelectedListener outerListener;
	final boolean needsReload;
	
	AbstractSelectDynamicContentActivity$TimespanSelectedListener$ReloadTask(AbstractSelectDynamicContentActivity$TimespanSelectedListener clazz, boolean reload) {
		this.outerListener = clazz;
		this.needsReload = reload;
	}

    @Override
    public void run() {
        outerListener.activity.runOnUiThread(new AbstractSelectDynamicContentActivity$TimespanSelectedListener$ReloadTask$RefreshAfterReloadRunnable(this));
        
    }
}
