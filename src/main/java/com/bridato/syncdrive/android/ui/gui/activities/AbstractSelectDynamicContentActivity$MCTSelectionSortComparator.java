/*
 * Orders MctSelection items by where each key sits in the outer activity's supportedCategories, so
 * the selections follow that collection's order.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.mct.ui.adapters.MctSelection;

import java.util.Comparator;

class AbstractSelectDynamicContentActivity$MCTSelectionSortComparator
		implements Comparator
{

	final AbstractSelectDynamicContentActivity activity;

	private AbstractSelectDynamicContentActivity$MCTSelectionSortComparator(AbstractSelectDynamicContentActivity abstractselectdynamiccontentactivity)
	{
		activity = abstractselectdynamiccontentactivity;
	}

	/**
	 * The byte argument is ignored, and only the activity is kept.
	 */
	AbstractSelectDynamicContentActivity$MCTSelectionSortComparator(AbstractSelectDynamicContentActivity abstractselectdynamiccontentactivity, byte accessMarker)
	{
		this(abstractselectdynamiccontentactivity);
	}

    @Override
    public int compare(Object a, Object b)
    {
        // Both arguments must be MctSelection, or the casts throw ClassCastException. Subtracting
        // the indexes is fine because they are small. For example, keys at index 1 and 3 give -2,
        // so a sorts first. Equal keys give 0.
        return activity.supportedCategories.indexOf(((MctSelection)a).getKey()) - activity.supportedCategories.indexOf(((MctSelection)b).getKey());
    }


}
