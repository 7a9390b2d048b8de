package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Attaches the adapter to the list, then calls checkRequiredSize with its result unused.
 */
class AbstractSelectDynamicContentActivity$AttachAdapterRunnable implements Runnable {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$AttachAdapterRunnable(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

	@Override
	public void run() {
		this.activity.listView.setAdapter(this.activity.contentAdapter);
		this.activity.checkRequiredSize();
	}
}
