/*
 * Draws a section header pinned over the top of the list and passes touches on it to a separate
 * touch view, both supplied by a PinnedHeaderAdapter. Each measure sizes the header, and each
 * layout asks the adapter for a header state and places the header. Each draw paints the header
 * above the rows. Touches landing on the touch view while the header is shown are intercepted and
 * replayed to that view.
 */
package com.minonia.android.ui.pulltoRefresh.pinnedheader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.minonia.android.ui.pulltoRefresh.indexable.IndexableListView;

public class PinnedHeaderListView extends IndexableListView {
	
	/**
	 * When true, the list measures to its full content height and writes it into its FrameLayout
	 * parameters.
	 */
	boolean matchParentHeight = false;

	/**
	 * Adapter interface.  The list adapter must implement this interface.
	 */
	public interface PinnedHeaderAdapter {
		
		View getHeaderView();
		
		View getTouchView();
		
		int getHeaderState();
	}
	
	private PinnedHeaderAdapter pinnedAdapter;

	private View headerView;
	private int headerWidth;
	private int headerHeight;
	private boolean headerVisible;
	private View touchTarget;
	private boolean hasTouchTarget;
	private final Rect headerRect = new Rect();
	
	private boolean touchInHeader;
	/**
	 * Set after every draw and cleared by positionHeader, so the header moves at most once per
	 * drawn frame.
	 */
	private boolean layoutPending;
	
	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Pinning is enabled only for adapters implementing PinnedHeaderAdapter that return a
		// non-null header view.
		if (adapter instanceof PinnedHeaderAdapter) {
			pinnedAdapter = (PinnedHeaderAdapter)adapter;
			View headerView = pinnedAdapter.getHeaderView();
			if (headerView != null) {
				this.headerView = headerView;
				if (this.headerView != null) {
					setFadingEdgeLength(0);
				}
				requestLayout();
				touchTarget = pinnedAdapter.getTouchView();
				hasTouchTarget = (touchTarget != null) ? true : false;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if (matchParentHeight) {
			// For right calculate of actual height
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
			ViewGroup.LayoutParams lp = getLayoutParams();
			// Requires the parent to be a FrameLayout; any other parameter type fails this cast.
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
			flp.height = getMeasuredHeight();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			// Right padding is added because the header is laid out from the left list padding up
			// to this width.
			headerWidth = headerView.getMeasuredWidth()
					+ getPaddingRight();
			headerHeight = headerView.getMeasuredHeight();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(getListPaddingLeft() + 0, 0, headerWidth, headerHeight);
			
			int firstVisiblePosition = getFirstVisiblePosition();
			if (headerView != null) {
				int headerViewCount = getHeaderViewsCount();
				// While a header view added to the list is still on screen, no section header is
				// pinned.
				if (firstVisiblePosition < headerViewCount) {
					headerVisible = false;
				} else {
					int position = firstVisiblePosition - headerViewCount;
					int state = pinnedAdapter.getHeaderState();
					switch (state) {
					case 0: // no pinned header
						headerVisible = false;
						break;

					case 1: // header fully visible at the top
						positionHeader(position, 255, 0, false);
						break;
						
					case 2: // header pushed up by the next section
						View firstView = getChildAt(0);
						if (firstView != null) {
							int bottom = firstView.getBottom();
							int itemHeight = headerView.getHeight();
							int y;
							int visible;
							// The header slides up with the first row's bottom and fades in
							// proportion; with bottom 30 and header height 50, y is -20 and alpha
							// is 255*30/50 = 153.
							if (bottom < itemHeight) {
								y = bottom - itemHeight;
								visible = 255 * (itemHeight + y) / (itemHeight > 0 ? itemHeight : 1);
							} else {
								y = 0;
								visible = 255;
							}
							positionHeader(position, visible, y, false);
						}
						break;
					}
				}
			}
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		if (headerVisible) {
			if (hasTouchTarget) {
				touchTarget.getHitRect(headerRect);
				
				int x = (int)ev.getX();
				// The event is already in this view's own coordinates, so y needs no shift.
				int y = (int)ev.getY();
				
				touchInHeader = headerRect.contains(x, y);
				if (touchInHeader) {
					// Claiming the gesture routes the rest of it to onTouchEvent, which hands it
					// to the touch view.
					return true;
				}
			}
		}
			
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean processed = false;
		
		if (touchInHeader) {
			Rect headerRect = this.headerRect;
			
			// Shifts the event into the touch view's own coordinates before handing it over.
			ev.offsetLocation(-headerRect.left, -headerRect.top);
			
			// Once the touch view stops consuming, touchInHeader turns false and later events go
			// to the list.
			touchInHeader = touchTarget.onTouchEvent(ev);
			if (touchInHeader) {
				invalidate(headerRect);
			}
			processed = touchInHeader;
		} else {
			processed = super.onTouchEvent(ev);
		}
		
		return processed;
	}

	/**
	 * Positions the pinned header item at the specified y coordinate.
	 * 
	 * @param position the position of the item in the adapter
	 * @param alpha the header opacity from 0 to 255 (unused)
	 * @param y the y coordinate where the header is to be placed.
	 * @param animate true if the position change should be animated 
	 */
	private void positionHeader(int position, int alpha, int y, boolean animate) {
		// Skips repeated layouts between draws; the header keeps its last position until the next
		// frame is drawn.
		if (layoutPending) {
			layoutPending = false;
			
			if (headerView.getTop() != y) {
				headerView.layout(getListPaddingLeft() + 0, y, headerWidth, headerHeight + y);
			}
			
			headerVisible = true;
			
			if (animate) {
				invalidate(headerRect);
			}
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			// Drawn after the rows so the pinned header covers them.
			drawChild(canvas, headerView, getDrawingTime());
		}
		layoutPending = true;
	}
	
}
