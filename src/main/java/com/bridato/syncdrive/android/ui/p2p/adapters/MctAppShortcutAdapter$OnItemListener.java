package com.bridato.syncdrive.android.ui.p2p.adapters;

import com.minonia.p2p.containers.ApplicationShortcut;

public interface MctAppShortcutAdapter$OnItemListener {
	
	/**
	 * Called on every switch toggle with the new checked state.
	 */
	public void onItemChecked(ApplicationShortcut item, boolean checked);
}
