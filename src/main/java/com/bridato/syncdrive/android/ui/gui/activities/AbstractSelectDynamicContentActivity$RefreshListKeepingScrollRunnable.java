/*
 * Refreshes the list rows after the adapter data changes and moves the list back to the first
 * visible position read beforehand, so the scroll spot stays near where it was.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

class AbstractSelectDynamicContentActivity$RefreshListKeepingScrollRunnable implements Runnable {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$RefreshListKeepingScrollRunnable(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}
    @Override
    public void run() {
        int listPosition = this.activity.listView.getFirstVisiblePosition();
        this.activity.contentAdapter.notifyDataSetChanged();
        this.activity.listView.setSelection(listPosition);
    }
}
