/*
 * Extends ListAdapter without adding any methods of its own.
 */
package com.minonia.android.ui.adapters;

import android.widget.ListAdapter;

public interface SlidesAdapter extends ListAdapter {

}
