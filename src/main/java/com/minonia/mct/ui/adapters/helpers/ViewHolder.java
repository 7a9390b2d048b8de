/*
 * Public widget references for one list row that adapter code fills and reads directly; no method
 * here touches them, and any field never assigned stays null.
 */
package com.minonia.mct.ui.adapters.helpers;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

public class ViewHolder {

	public View container;
	public TextView title;
	public TextView subtitle;
	public TextView summary;
	public TextView date;
	public TextView size;
	public ImageView thumbnail;
	public ImageView icon;
	public ProgressBar progressBar;
	public CheckBox checkBox;
	public Switch toggle;

}
