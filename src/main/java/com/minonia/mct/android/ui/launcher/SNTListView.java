/*
 * A ListView that sizes itself to the full height of all its rows rather than to the space it is
 * given, then stores that height in its layout params so the parent lays it out at that size.
 */
package com.minonia.mct.android.ui.launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class SNTListView extends ListView
{
    public SNTListView( Context context )
    {
        super( context );
    }

    public SNTListView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    @TargetApi( 21 )
    public SNTListView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
    }

    public SNTListView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // measure with an effectively unbounded height so every row is laid out
        int expandSpec = View.MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST );
        // The size is shifted right by two because a MeasureSpec keeps its mode in the top two
        // bits; under AT_MOST the list reports its rows' total height.
        super.onMeasure( widthMeasureSpec, expandSpec );
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = getMeasuredHeight();
    }
}
