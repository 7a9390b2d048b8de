/*
 * Rebuilds the activity's list from a given collection of selections. It clears the adapter, adds
 * each selection after filling in a missing size, records a category per selection, broadcasts
 * those details, and stores the total size and an initial time estimate. It then sorts, restores
 * earlier check states by key and reattaches the adapter. The transfer button refresh runs last,
 * so it sees the final items and check states.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

class AbstractSelectDynamicContentActivity$FillAdapterRunnable implements Runnable {
	
	final AbstractSelectDynamicContentActivity activity; 
	/**
	 * Raw Collection; run() reads each element as MctSelection, so another element type fails with
	 * ClassCastException.
	 */
	final Collection selections;

	
	AbstractSelectDynamicContentActivity$FillAdapterRunnable(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity, Collection list) {
		this.activity = abstractSelectDynamicContentActivity;
		this.selections = list;
	}

	@Override
	public void run() {
		RestoreDetails details = this.activity.createRestoreDetails();
		this.activity.contentAdapter.clear();
		long totalSize = 0;
		for (final Iterator<MctSelection> it = selections.iterator(); it.hasNext();) {
			MctSelection selection = it.next();
			// The size is filled in before adding and summing, so totalSize includes the filled
			// value.
			AbstractSelectDynamicContentActivity.fillMissingSize(selection, 1024L);
			this.activity.contentAdapter.add(selection);
			totalSize += selection.getSize();
			ItemCategory cat = new ItemCategory(selection.getName(), selection.getCount(), 0 , 0, selection.getSize(), 0L);
			// The name is the category key, so two selections with the same name keep only the
			// later one.
			details.setCategory(selection.getName(), cat);
		}
		MctUpdateBroadcast.buildAndSendEvent(this.activity.getApplicationContext(), this.activity.getDefaultSortIndex(), details, null, null);
		// Store total payload size
		this.activity.mDataCollectionWrapper.getCollection().getFunctionalDuration().putLong("total_payload", totalSize);
		// Store initial transfer estimate
		if(this.activity.useMediaEstimate) {
			long estimate = this.activity.computeInitialEta();
            if (estimate > 0) {
                // Only positive estimates are divided; e.g. 90500 ms becomes 90 s by integer
                // division, while 0 or a negative value is stored unchanged.
                estimate /= 1000; //ms to seconds
            }
            this.activity.mDataCollectionWrapper.getCollection().getFunctionalDuration().putInt("initial_transfer_estimate",
                    (int)estimate);
		} else {
			// Otherwise the estimate comes from the shared wire statistic for totalSize, converted
			// from ms to seconds and cast to int.
			this.activity.mDataCollectionWrapper.getCollection().getFunctionalDuration().putInt("initial_transfer_estimate",
					(int)(ContentTransferBaseActivity.wireStatistic.calculateMilliseconds(totalSize) / 1000L));
			
		}
		this.activity.contentAdapter.sort(new AbstractSelectDynamicContentActivity$MCTSelectionSortComparator(activity, (byte) 0));
		

		// Existing activity selections act as defaults: items with a matching key copy their check
		// state, and items without a match keep their own.
		if (this.activity.selections != null) {
			HashMap<String, MctSelection> defaults = new HashMap<String, MctSelection>();
			for (final Iterator<MctSelection> it = this.activity.selections.iterator(); it.hasNext();) {
				final MctSelection selection = it.next();
				defaults.put(selection.getKey(), selection);
			}

			Collection<MctSelection> collFiltered = this.activity.filterSelections(this.activity.contentAdapter.getAllItems(), this.activity.sourceOs);
			for (final Iterator<MctSelection> jt = collFiltered.iterator(); jt.hasNext();) {
				final MctSelection selection = jt.next();
				final MctSelection def = defaults.get(selection.getKey());
				if (def != null) {
					selection.setChecked(def.isChecked());
				}
			}
		}
		// Reattaching after sorting and restoring check states makes the list show the final
		// order.
		this.activity.listView.setAdapter(this.activity.contentAdapter);
		AbstractSelectDynamicContentActivity.refreshTransferButton(this.activity);
	}
}
