package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Background step that passes straight back to the UI thread, because views may only be touched
 * there.
 */
class AbstractSelectDynamicContentActivity$13$1 implements Runnable {
	
	final AbstractSelectDynamicContentActivity$13 outerListener;
	final boolean needsReload;
	
	AbstractSelectDynamicContentActivity$13$1(AbstractSelectDynamicContentActivity$13 clazz, boolean reload) {
		this.outerListener = clazz;
		this.needsReload = reload;
	}

    @Override
    public void run() {
        outerListener.activity.runOnUiThread(new AbstractSelectDynamicContentActivity$13$1$1(this));
        
    }
}
