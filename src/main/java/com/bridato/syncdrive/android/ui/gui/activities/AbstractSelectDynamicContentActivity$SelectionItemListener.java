/*
 * Handles row events from the content selection adapter. A change on a selectable row updates a
 * shared static flag for three specific categories, broadcasts a RestoreDetails update for that
 * row, then refreshes the list and the transfer button. Info clicks show a dialog chosen by the
 * row's selection type, and summary clicks pass the row to updateSelection.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.ui.adapters.ContentSelectionAdapter;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

class AbstractSelectDynamicContentActivity$SelectionItemListener implements ContentSelectionAdapter.OnItemListener{
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$SelectionItemListener(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

	@Override
	public final void onSelectionChanged(MctSelection selection) {
		// The timespan value is read only for the log line below.
		int timespan = this.activity.transferSpinner.getSelectedValue();
		// Rows that are not selectable are ignored entirely: no flags, broadcast or refresh.
		if(selection.isSelectable()) {
			selection.setChecked(selection.isChecked());
			// Message categories, contacts.sync and calllogs.sync each mirror the checked state
			// into their own static flag; any other key leaves all three unchanged.
			if(AbstractSelectDynamicContentActivity.isMessageCategory(selection.getKey())) {
				ContentTransferBaseActivity.activeTransferFlag = selection.isChecked();
				
			} else if ("contacts.sync".equals(selection.getKey())) {
				ContentTransferBaseActivity.otgTransferFlag = selection.isChecked();
				
			} else if ("calllogs.sync".equals(selection.getKey())) {
				ContentTransferBaseActivity.wifiTransferFlag = selection.isChecked();
			}
			
			RestoreDetails details = this.activity.createRestoreDetails();
			// A checked row is reported with its real count and size; an unchecked row is reported
			// with zero count and size, and its name is passed as an extra broadcast argument.
			if(selection.isChecked()) {
				ItemCategory cat = new ItemCategory(selection.getName(), selection.getCount(), 0 , 0, selection.getSize(), 0L);
				details.setCategory(selection.getName(), cat);
				MctUpdateBroadcast.buildAndSendEvent(this.activity.getApplicationContext(), this.activity.getDefaultSortIndex(), details, null, null);
			} else {
				ItemCategory cat = new ItemCategory(selection.getName(), 0, 0 , 0, 0L, 0L);
				details.setCategory(selection.getName(), cat);
				MctUpdateBroadcast.buildAndSendEvent(this.activity.getApplicationContext(), this.activity.getDefaultSortIndex(), details, selection.getName(), null);
			}
			this.activity.mLog.d("MCT-UI-AbstractSelectDynamicContent", "OnItemCheckedChanged(): key=%s, checked=%b, timespan=%d, mIsMessagesSelected=%b, mIsContactsSelected=%b, mIsCallLogsSelected=%b",
						selection.getKey(), selection.isChecked(), timespan,
						ContentTransferBaseActivity.activeTransferFlag,
						ContentTransferBaseActivity.otgTransferFlag,
						ContentTransferBaseActivity.wifiTransferFlag);
			// Refreshing after the broadcast lets the list and the transfer button show the new
			// check state.
			this.activity.contentAdapter.notifyDataSetChanged();
			AbstractSelectDynamicContentActivity.refreshTransferButton(activity);
        }
	}

	@Override
	public final void onInfoClicked(MctSelection selection) {
		// Only these three selection types open a dialog; any other type does nothing.
		if(selection.getSelectionType() == MctSelection.SelectionType.NON_TRANSFERABLE) {
			AbstractSelectDynamicContentActivity.setNonTransferrableFlag(this.activity, true);
			this.activity.showInfoDialog(activity.getString(R.string.alert_title_non_transferrable),
					activity.getString(R.string.alert_message_non_transferrable));
			
		} else if(selection.getSelectionType() == MctSelection.SelectionType.PERMISSION_DENY) {
			// The denied category name fills two format arguments of the message.
			String cat = AbstractSelectDynamicContentActivity.getDeniedCategoryName(this.activity, selection.getName());
			this.activity.showInfoDialog(activity.getString(R.string.dlg_title_could_not_transfer),
					activity.getString(R.string.dlg_info_category_denied_permission,
						activity.getString(R.string.common_bring_them_over),
						cat,
						cat));
			
		} else if(selection.getSelectionType() == MctSelection.SelectionType.NOT_FOUND) {
			this.activity.showInfoDialog(activity.getString(R.string.dlg_title_no_items_found),
					activity.getString(R.string.dlg_info_no_items_found,
						activity.getString(R.string.common_bring_them_over),
						selection.getName()));
		}
	}

	@Override
	public final void onSummaryClicked(MctSelection selection) {
		this.activity.updateSelection(selection);
	}
}
