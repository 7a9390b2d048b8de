package com.minonia.mct.ui.controls.content;

/**
 * Supplies group header drawables and subtitle. Icon methods return drawable resource ids passed
 * to setImageResource. getGroupSubtitle is read on every group bind.
 */
public interface ContentListAdapter$ICallback {
	/**
	 * Returns drawable resource id that should be rendered for parent element
	 * which is opened.
	 */
	public int getExpandedGroupIcon();

	/**
	 * Returns drawable resource id that should be rendered for parent element
	 * which is closed.
	 */
	public int getCollapsedGroupIcon();

	/**
	 * Returns drawable resource id that should be rendered for parent element
	 * which does not have children.
	 */
	public int getEmptyGroupIcon();

	/**
	 * Returns dynamic text that should be rendered for the parent element as subtitle
	 */
	public String getGroupSubtitle();
}
