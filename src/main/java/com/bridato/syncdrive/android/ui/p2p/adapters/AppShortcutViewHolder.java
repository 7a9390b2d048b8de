/*
 * Holds the icon, label and on/off switch views of one shortcut row, filled anew by
 * MctAppShortcutAdapter.getView.
 */
package com.bridato.syncdrive.android.ui.p2p.adapters;

import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

class AppShortcutViewHolder {
	public ImageView icon;
	public TextView label;
	public Switch toggle;
}
