/*
 * Decides the transfer button's enabled and clickable state and which state view to show, from the
 * filtered list items, the selected count, the space check and the transfer-in-progress flag. If
 * any filtered item is both checked and still scanning, it only calls onStillScanning and changes
 * nothing else.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.mct.ui.adapters.MctSelection;

import java.util.Iterator;

class AbstractSelectDynamicContentActivity$CheckEnableTransferButtonRunnable implements Runnable {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$CheckEnableTransferButtonRunnable(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}
	
	@Override
	public void run() {
		// Check for scanning state
		boolean oneOrMoreScanning = false;
		boolean haveChecked = false;
		// Only items that pass filterSelections for the source OS are examined; the loop stops at
		// the first one that is checked and still scanning.
		for (final Iterator<MctSelection> it = this.activity.filterSelections(this.activity.contentAdapter.getAllItems(), this.activity.sourceOs).iterator(); it.hasNext();) {
			final MctSelection selection = it.next();
			if (selection.isScanning() && selection.isChecked()) {
				this.activity.mLog.d("MCT-UI-AbstractSelectDynamicContent", "checkEnableTransferButton(): key=%s, checked=%b is still scanning!!", selection.getKey(), selection.isChecked(), selection.isScanning());
				oneOrMoreScanning = true;
				break;
			}
		}

		if (!oneOrMoreScanning) {
			if (this.activity.contentAdapter.getSelectedCount() > 0) {
				haveChecked = true;
			}

			// The space check runs only once no checked item is scanning.
			final boolean enableSpace = this.activity.checkRequiredSize();
			this.activity.mLog.d("MCT-UI-AbstractSelectDynamicContent", "checkEnableTransferButton(): enableSpace=%b (scan=%b, haveChecked=%b)", enableSpace, !oneOrMoreScanning, haveChecked);

			// With a transfer in progress and something checked, the controls follow the space
			// check; with nothing checked this branch leaves the views as they are.
			if (this.activity.transferInProgress.get()) {
				if (haveChecked) {
					if (enableSpace) {
						this.activity.showTransferLimitControls();
						this.activity.transferButton.setClickable(true);
					} else {
						if (this.activity.pendingItemCount > 0) {
							this.activity.showLoadingState();
							this.activity.transferButton.setClickable(false);
						} else {
							this.activity.showEmptyState();
							this.activity.transferButton.setClickable(true);
						}
					}
				}
			} else {
				this.activity.transferButton.setClickable(true);
				this.activity.hideTransferControls();
			}

			// Enabling needs both space and at least one checked item; e.g. 3 selected with too
			// little space leaves it disabled and shows the loading view when pendingItemCount >
			// 0, else the empty view.
			this.activity.transferButton.setEnabled(enableSpace && haveChecked);
			if (!enableSpace || !haveChecked) {
				if (this.activity.pendingItemCount > 0) {
					this.activity.showLoadingState();
					this.activity.transferButton.setClickable(false);
				} else {
					this.activity.showEmptyState();
					this.activity.transferButton.setClickable(true);
					// The shared static flag is updated only in the empty-view case.
					ContentTransferBaseActivity.fileShareActive = this.activity.isOtgSourceActive();
				}
			}

			// The secondary button is optional, so it is touched only when present.
			if (this.activity.secondaryButton != null) {
				this.activity.secondaryButton.setEnabled(true);
			}
		} else {
			this.activity.onStillScanning();
		}

	}
}
