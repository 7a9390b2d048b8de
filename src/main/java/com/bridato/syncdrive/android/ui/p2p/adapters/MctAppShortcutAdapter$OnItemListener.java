package com.bridato.syncdrive.android.ui.p2p.adapters;

import com.minonia.p2p.containers.ApplicationShortcut;

/**
 * Told when the user switches an app shortcut row on or off.
 */
public interface MctAppShortcutAdapter$OnItemListener {

	void onItemChecked(ApplicationShortcut item, boolean isChecked);
}
