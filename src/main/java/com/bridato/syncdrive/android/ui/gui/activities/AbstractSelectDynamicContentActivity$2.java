package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Redraws the list and restores its first visible row, so the scroll position is kept.
 */
class AbstractSelectDynamicContentActivity$2 implements Runnable {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$2(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}
    @Override
    public void run() {
        int listPosition = this.activity.listView.getFirstVisiblePosition();
        this.activity.contentAdapter.notifyDataSetChanged();
        this.activity.listView.setSelection(listPosition);
    }
}
