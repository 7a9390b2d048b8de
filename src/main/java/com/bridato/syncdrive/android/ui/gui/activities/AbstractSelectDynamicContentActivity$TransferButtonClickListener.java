/*
 * Handles a transfer button click. It records the selected payload size, tags the transfer type as
 * otg or p2p from isOtgModeActive, then runs handleTransferPayload before confirmAndStartTransfer.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class AbstractSelectDynamicContentActivity$TransferButtonClickListener implements View.OnClickListener {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$TransferButtonClickListener(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

	@Override
	public void onClick(View v){
		this.activity.mLog.d("MCT-UI-AbstractSelectDynamicContent", "User just pressed the Transfer button!");
		// The payload size is stored only when an adapter exists; the transfer still proceeds
		// without it.
		if(this.activity.contentAdapter != null) {
			this.activity.mDataCollectionWrapper.getCollection().getFunctionalDuration().putLong("selected_payload", this.activity.contentAdapter.getSizeInBytes());
		}

		if(this.activity.isOtgModeActive()) {
			this.activity.mLog.d("MCT-UI-AbstractSelectDynamicContent", " otg mode ");
			this.activity.setAdditionalValue("transfer_type", "otg"); 
		} else {
			this.activity.mLog.d("MCT-UI-AbstractSelectDynamicContent", " p2p mode");
			this.activity.setAdditionalValue("transfer_type", "p2p");
		}
		AbstractSelectDynamicContentActivity.handleTransferPayload(this.activity);
		this.activity.confirmAndStartTransfer();
		
	}
}
