/*
 * GridView that measures tall enough to show every row, so it never scrolls by itself.
 */
package com.minonia.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Fixed height gridview which will show all rows without scrolling
 */
public class FixedHeightGridView extends GridView {
	public FixedHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a huge bound lets GridView add up every row height; the shift by 2
		// keeps the size within MeasureSpec's size bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
