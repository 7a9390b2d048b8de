/*
 * Expandable list that reads title and subtitle colors and text sizes from XML attributes, which
 * ContentListAdapter applies to group headers. It also stops groups flagged as childless from
 * expanding or collapsing, and it expects its adapter to be a ContentListAdapter.
 */
package com.minonia.mct.ui.controls.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.minonia.mct.sdk.R;

public class ContentListView extends ExpandableListView {

    private int titleColor = -1;
    private int subtitleColor = -1;

    private float titleTextSize = -1f;
    private float subtitleTextSize = -1f;

    public ContentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public ContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(final Context context, final AttributeSet attrs) {
        // The built-in indicator is removed because the adapter draws its own indicator in each
        // group header.
        setGroupIndicator(null);

        setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView lv, View v, int groupPosition, long id) {

                boolean hasChildren = ((ContentListAdapter) getExpandableListAdapter()).groups.get(groupPosition).hasChildren();

                if (hasChildren)
                    ((ContentListAdapter) getExpandableListAdapter()).groups.get(groupPosition);

                // Returning true consumes the click, so only groups whose hasChildren flag is set
                // get the default expand or collapse.
                return !hasChildren;
            }
        });

        // Without attributes every value stays -1, and a color of -1 read as an ARGB int is opaque
        // white.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ContentListView);
            titleColor = array.getColor(R.styleable.ContentListView_titleColor, -1);
            subtitleColor = array.getColor(R.styleable.ContentListView_subtitleColor, -1);

            // When an attribute is absent the defaults are 20 and 12; getDimension returns pixels.
            titleTextSize = array.getDimension(R.styleable.ContentListView_titleTextSize, 20f);
            subtitleTextSize = array.getDimension(R.styleable.ContentListView_subtitleTextSize, 12f);
        }
    }

    public final int getTitleColor() {
        return this.titleColor;
    }

    public final int getSubtitleColor() {
        return this.subtitleColor;
    }

    public final float getTitleTextSize() {
        return this.titleTextSize;
    }

    public final float getSubtitleTextSize() {
        return this.subtitleTextSize;
    }
}
