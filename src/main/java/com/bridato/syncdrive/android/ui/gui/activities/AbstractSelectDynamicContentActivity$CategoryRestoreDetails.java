/*
 * Holds one ItemCategory per category name for the content chosen in the activity; setCategory
 * stores or replaces an entry, and getCategory and getCategories read them back. Processed and
 * remaining bytes both report 0.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class AbstractSelectDynamicContentActivity$CategoryRestoreDetails implements RestoreDetails {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$CategoryRestoreDetails(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

	long totalSize = 0;
	/**
	 * A later setCategory with the same name replaces the earlier entry, so each name appears
	 * once.
	 */
	HashMap<String, ItemCategory> categories = new HashMap<String, ItemCategory>();

	@Override
	public final long getTotalBytes() {
		return this.totalSize;
	}

	@Override
	public final long getProcessedBytes() {
		return 0;
	}

	@Override
	public final long getRemainingBytes() {
		return 0;
	}

	@Override
	public final void setCategory(String category, ItemCategory details) {
		categories.put(category, details);
	}

	@Override
	public final ItemCategory[] getCategories() {
		// Array order follows HashMap iteration, not insertion order; an empty map gives a
		// zero-length array.
		ItemCategory[] catArray = new ItemCategory[categories.size()];
		int index = 0;
		for (final Iterator<Map.Entry<String, ItemCategory>> it = categories.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, ItemCategory> category = it.next();
			catArray[index] = category.getValue();
			index += 1;
		}
		return catArray;
	}

	@Override
	public final ItemCategory getCategory(String category) {
		// Returns null for a name that was never set.
		return categories.get(category);
	}
}
