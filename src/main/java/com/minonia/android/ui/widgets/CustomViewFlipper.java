/*
 * Extends ViewFlipper to paint overscroll glows on its left and right edges on top of its
 * children. The constructor creates two EdgeEffectCompat glows and turns drawing on. draw() then
 * renders each glow that is still animating, rotating the canvas so the glow lands on a side, and
 * asks for another frame while either glow has more to show. With no viewListener set, both glows
 * are stopped instead of drawn.
 */
package com.minonia.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.widget.ViewFlipper;

/**
 * Custom Viewflipper which gives a nice edge effect
 */
public class CustomViewFlipper extends ViewFlipper
{

    private final EdgeEffectCompat leftEdge;
    private final EdgeEffectCompat rightEdge;
	
	private ViewListener viewListener;
	private int lastIndex = -1; 
	
	private final int touchSlop;
	
	public CustomViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusable(true);
		leftEdge = new EdgeEffectCompat(context);
		rightEdge = new EdgeEffectCompat(context);
		
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		
	    // ViewGroups skip their own drawing by default; clearing this flag makes draw() run so the
	    // glows can paint.
	    setWillNotDraw(false);
	 
	}

	    @Override
	    public void draw(Canvas canvas) {
	        super.draw(canvas);
	        boolean needsInvalidate = false;
	        if (viewListener != null) {
	            if (!leftEdge.isFinished()) {
	                final int restoreCount = canvas.save();
	                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
	                final int width = getWidth();
	 
	                // A 270-degree rotation turns the glow's top edge into the left side, and the
	                // translate moves it back into view below the top padding. setSize swaps the
	                // dimensions so the glow spans the padded height.
	                canvas.rotate(270);
	                canvas.translate(-height + getPaddingTop(), 0);
	                leftEdge.setSize(height, width);
	                if (leftEdge.draw(canvas)) {
	                    needsInvalidate = true;
	                }
	                canvas.restoreToCount(restoreCount);
	            } if (!rightEdge.isFinished()) {
	                final int restoreCount = canvas.save();
	                final int width = getWidth();
	                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
	 
	                // The right glow mirrors the left one with a 90-degree turn, shifted by the
	                // view width so it sits on the right side.
	                canvas.rotate(90);
	                canvas.translate(-getPaddingTop(), -width);
	                rightEdge.setSize(height, width);
	                if (rightEdge.draw(canvas)) {
	                    needsInvalidate = true;
	                }
	                canvas.restoreToCount(restoreCount);
	            }
	        } else {
	            leftEdge.finish();
	            rightEdge.finish();
	        }
	        // EdgeEffect draw returns true while its animation continues, so invalidating asks for
	        // the next frame until both glows settle.
	        if (needsInvalidate) {
	            invalidate();
	        }
	    }
	
	public interface ViewListener
	{
		
	}
	
}
