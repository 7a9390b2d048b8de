/*
 * Holds one content-list group: a title, an icon resource, the child selections and a hasChildren
 * flag kept apart from the list. The adapter and the view read that flag to pick indicator icons
 * and to handle clicks.
 */
package com.minonia.mct.ui.controls.content;

import com.minonia.mct.ui.adapters.MctSelection;

import java.util.List;

public class ContentListParent {

	private boolean hasChildren;

	private List<MctSelection> children;

	private String title;

	private int iconRes;

	public final String getTitle() {
		return this.title;
	}

	public final int getIconRes() {
		return this.iconRes;
	}

	public final List<MctSelection> getChildren() {
		return this.children;
	}

	public final boolean hasChildren() {
		return this.hasChildren;
	}
}
