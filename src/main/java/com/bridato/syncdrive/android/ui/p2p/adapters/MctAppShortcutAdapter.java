/*
 * Shows app shortcuts as rows with an icon, a label and a switch, and lets callers read or set
 * which shortcuts are selected. A switch change is passed to the OnItemListener together with its
 * shortcut. The shown row code never calls setSelected, so getSelectedItems reflects only what the
 * listener or setSelectAll stored. Each log call is skipped when no log was given.
 */
package com.bridato.syncdrive.android.ui.p2p.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.p2p.containers.ApplicationShortcut;
import com.minonia.util.Log;

import java.util.ArrayList;

public class MctAppShortcutAdapter extends ArrayAdapter<ApplicationShortcut> {

	private final LayoutInflater inflater;

	Log log = null;

	final MctAppShortcutAdapter.OnItemListener listener;

	public MctAppShortcutAdapter(final Context context,
			final MctAppShortcutAdapter.OnItemListener listener, Log log_) {
		// Resource id 0 is passed because getView inflates its own layout instead of using
		// ArrayAdapter's default view.
		super(context, 0);
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
		log = log_;
	}

	@Override
	public void add(ApplicationShortcut item) {
		super.add(item);
		if (log != null) {
			log.d("MctAppShortcutAdapter", "add(): item=%s, checked=%b",
					item.getString("short_label"), item.isSelected());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ApplicationShortcut item = getItem(position);

		final AppShortcutViewHolder mkvh = new AppShortcutViewHolder();
		// A new row is inflated on every call and convertView is ignored, so each row gets fresh
		// views and its own switch listener.
		convertView = this.inflater.inflate(R.layout.G, null);
		mkvh.icon = (ImageView) convertView.findViewById(R.id.az);
		mkvh.label = (TextView) convertView.findViewById(R.id.aB);
		mkvh.toggle = (Switch) convertView.findViewById(R.id.aA);
		mkvh.icon.setImageBitmap(item.getIcon());
		mkvh.label.setText(item.getString("short_label"));
		// The checked state is set before the listener is attached, so showing the stored state is
		// not reported as a user change.
		mkvh.toggle.setChecked(item.isSelected());
		mkvh.toggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (listener != null) {
							listener.onItemChecked(item, isChecked);
						}
						if (log != null) {
							log.d("MctAppShortcutAdapter",
									"getView(): onCheckedChanged(): item=%s, checked=%b",
									item.getString("short_label"),
									item.isSelected());
						}

					}
				});
		if (log != null) {
			log.d("MctAppShortcutAdapter", "getView: item=%s, checked=%b",
					item.getString("short_label"), item.isSelected());
		}
		return convertView;
	}

	public final ArrayList<ApplicationShortcut> getSelectedItems() {
		if (log != null) {
			log.d("MctAppShortcutAdapter", "getSelectedItems()");
		}
		ArrayList<ApplicationShortcut> selectedItems = new ArrayList<ApplicationShortcut>();
		// Walks the items in adapter order; the result is empty when no item is selected.
		for (int i = 0; i < getCount(); i++) {
			ApplicationShortcut item = getItem(i);
			if (item.isSelected()) {
				selectedItems.add(item);
				if (log != null) {
					log.d("MctAppShortcutAdapter",
							"getSelectedItems(): item=%s, checked=%b",
							item.getString("short_label"),
							item.isSelected());
				}
			}
		}
		return selectedItems;
	}

	public final void setSelectAll(boolean state) {
		if (log != null) {
			log.d("MctAppShortcutAdapter", "setSelectAll()");
		}
		for (int i = 0; i < getCount(); i++) {
			ApplicationShortcut item = getItem(i);
			if (item != null) {
				item.setSelected(state);
			}
			if (log != null) {
				log.d("MctAppShortcutAdapter",
						"setSelectAll(): item=%s, checked=%b",
						item.getString("short_label"), item.isSelected());
			}

		}
	}


	/**
	 * Told when the user switches an app shortcut row on or off.
	 */
	public static interface OnItemListener {

		/**
		 * isChecked is the switch's new state; item.isSelected() keeps its old value unless the
		 * listener updates it.
		 */
		void onItemChecked(ApplicationShortcut item, boolean isChecked);
	}
}
