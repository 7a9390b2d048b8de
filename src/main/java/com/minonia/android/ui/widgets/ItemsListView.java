/*
 * ListView that also feeds each touch to a GestureDetector that calls back into this class, and
 * keeps a list of OnListViewActionListener objects. Touch and intercept handling swallow
 * IllegalArgumentException from ListView and then report the event as unhandled. Every gesture
 * callback returns false, so ListView's own scrolling and clicks behave as usual; fling and scroll
 * walk the listener list while holding its lock.
 */
package com.minonia.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A ListView implementation which works with different
 * layout implementations
 */
public class ItemsListView extends ListView implements OnGestureListener
{

	/**
	 * Collection of listeners which are designed to perform actions based
	 * on the action performed on ListView
	 */
	private final List<OnListViewActionListener> listeners = new ArrayList<OnListViewActionListener>();

	/**
	 * Gesture service
	 */
	private final GestureDetector gestureDetector;

	public ItemsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, this);
	}

	public ItemsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean result = false;
		try {
			// The detector sees each event before ListView does, so gesture callbacks fire on the
			// same stream; its return value is ignored.
			gestureDetector.onTouchEvent(event);
			result = super.onTouchEvent(event);
		}
		catch(IllegalArgumentException ignore) {}

		// Stays false if ListView threw, so the event counts as not consumed.
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{

		boolean result = false;
		try {
		  result = super.onInterceptTouchEvent(event);
		}
		catch(IllegalArgumentException ignore) {}

		// False here after an exception means the list does not take the gesture from its
		// children.
		return result;
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// Iteration holds the list's monitor, the same lock onScroll takes.
		synchronized(listeners) {
			Iterator<OnListViewActionListener> iterator = listeners.iterator();
			while(iterator.hasNext()) {
				iterator.next();
				Math.abs(velocityY);
			}
		}

		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		synchronized(listeners) {
			Iterator<OnListViewActionListener> iterator = listeners.iterator();
			while(iterator.hasNext()) {
				iterator.next();
			}
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Gesture results are thrown away in onTouchEvent, so these return values do not affect
		// ListView handling.
		return false;
	}

	/**
	 * Listeners which can be used to trigger actions based on the
	 * actions performed on ListView
	 */
	public interface OnListViewActionListener
	{

	}
}
