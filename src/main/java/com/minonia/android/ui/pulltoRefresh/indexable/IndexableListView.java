package com.minonia.android.ui.pulltoRefresh.indexable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView with the fast-scroll index on: an adapter that is a SectionIndexer shows its sections
 * while the thumb is dragged.
 */
public class IndexableListView extends ListView {

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFastScrollEnabled(true);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFastScrollEnabled(true);
    }
}
