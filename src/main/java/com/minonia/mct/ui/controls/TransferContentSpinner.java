/*
 * Spinner whose labels and integer values come from two parallel resource arrays, so the selected
 * position can be mapped to a value.
 */
package com.minonia.mct.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class TransferContentSpinner extends Spinner {

	private int[] values;

	public TransferContentSpinner(Context context) {
		super(context);
	}

	public TransferContentSpinner(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	public TransferContentSpinner(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
	}

	public final void loadEntries(Context context, int labelArrayId, int valuesArrayId) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, labelArrayId, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);

		// Undefined entries read as -1; the values array must be at least as long as the label
		// array for every position to map.
		TypedArray typedArray = getResources().obtainTypedArray(valuesArrayId);
		values = new int[typedArray.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = typedArray.getInt(i, -1);
		}
		typedArray.recycle();
	}

	/**
	 * Requires loadEntries first; the selected position is used directly as the index.
	 */
	public final int getSelectedValue() {
		return values[getSelectedItemPosition()];
	}
}
