package com.minonia.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.minonia.common.components.android.uiwidgets.R;

/**
 * 
 * Swiper custom control base on ViewPager with an auto scrolling option.
 * 
 */
public class SwiperControl extends LinearLayout implements OnPageChangeListener, View.OnTouchListener {
    private final Context context;
    
    /**
     * Forward scroll direction value.
     */
    private final int forwardDirection = 1;

    /**
     * Backward scroll direction value.
     */
    private final int backwardDirection = -1;
    
    /**
     * Scroll interval in milliseconds. Ignored if <code>autoScrolling</code> is <code>false</code>. Default is 1500ms.
     */
    long scrollInterval = 1500;
    
    /**
     * Direction of the scroll. Ignored if <code>autoScrolling</code> is <code>false</code>. Default is forward.
     */
    int scrollDirection = forwardDirection;
    
    /**
     * Indicate if the scrolling shall wrap around. Ignored if <code>autoScrolling</code> is <code>false</code>.
     * Default is <code>true</code>.
     */
    boolean wrapAround = true;
    
    /**
     * Indicate if the auto scrolling shall pause when touch.
     * Default is <code>true</code>.
     */
    private boolean pauseOnTouch = true;
    
    /**
     * Indicate if the auto scrolling shall resume after a touch event.
     * Default is <code>false</code> so scrolling will not resume.
     */
    private boolean resumePending = false;
    
    /**
     * The pager holding the pages.
     */
    ViewPager viewPager;
    
    /**
     * Inflates into this view and looks up the pager; must run before any scroll is scheduled,
     * since the scroll handler reads viewPager.
     */
    private synchronized void initViews() {
        // Inflating the layout
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.g, this, true);

        viewPager = (ViewPager) findViewById(R.id.a);
        viewPager.setClickable(false);
        // Touches on the pager reach onTouch, which pauses or resumes auto scrolling; onTouch
        // returns false so the pager still handles the swipe.
        viewPager.setOnTouchListener(this);
    }
    
    /**
     * Holds the control only through a weak reference, so pending delayed messages do not keep the
     * view alive.
     */
    private final Handler autoScrollHandler = new AutoScrollHandler(this);
    
    public SwiperControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        
        // Styled attributes override the field defaults; any attribute left unset keeps the value
        // already in the field.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.aa);
        if (a != null) {
            autoScrolling = a.getBoolean(R.styleable.aa_autoScrolling, autoScrolling);
            wrapAround = a.getBoolean(R.styleable.aa_wrapAround, wrapAround);
            resumePending = a.getBoolean(R.styleable.aa_resumePending, resumePending);
            // Any value other than 0 leaves the forward step in place; only 0 makes the handler
            // step backward, so the backwardDirection value of -1 still scrolls forward.
            scrollDirection = a.getInteger(R.styleable.aa_scrollDirection, scrollDirection);
            // The interval is read as an int, so values above Integer.MAX_VALUE milliseconds
            // cannot come from XML.
            scrollInterval = a.getInteger(R.styleable.aa_scrollInterval, (int) scrollInterval);
            // Auto scrolling starts from the constructor, before the view is attached; the first
            // tick comes one interval later.
            if (autoScrolling) {
                startAutoScroll();
            }
            a.recycle();
        }
    }
    
    @Override
    public void onPageSelected(int position) {
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Indicate if it shall scroll automatically
     */
    private boolean autoScrolling = false;
    
    /**
     * Sets the flag and queues the first tick; later ticks are queued by the handler itself.
     */
    private void startAutoScroll() {
        autoScrolling = true;
        scheduleScroll(scrollInterval);
    }
    
    /**
     * Register a message to automatically scroll in a specified amount of time
     *
     * @param delay delay in milliseconds
     */
    final void scheduleScroll(long delay) {
        // Remove all pending messages, just in case any exists
        autoScrollHandler.removeMessages(AutoScrollHandler.MSG_AUTO_SCROLL);
        // Removing first keeps at most one tick pending, so calling this again restarts the delay
        // instead of doubling the scroll rate.
        autoScrollHandler.sendEmptyMessageDelayed(AutoScrollHandler.MSG_AUTO_SCROLL, delay);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        // A down touch toggles: the first one pauses scrolling and marks it for resume, the next
        // down touch resumes it.
        if (pauseOnTouch) {
            if (action == MotionEvent.ACTION_DOWN) {
	            if (autoScrolling) {
	                resumePending = true;
	                autoScrolling = false;
	                // Remove all pending messages, just in case any exists
	                autoScrollHandler.removeMessages(AutoScrollHandler.MSG_AUTO_SCROLL);
	            } else if (resumePending) {
	                resumePending = false;
	                startAutoScroll();
	            }
            }
        }
        // Returning false leaves the event unconsumed so the pager still swipes.
        return false;
    }

}
