/*
 * Keeps a ViewPager and a TabHost showing the same index. Page selections arrive in
 * onPageSelected, which sets the current tab. Tab changes arrive in onTabChanged, which restyles
 * the old and new tab views and moves the pager. Scroll-state and offset events are only passed on
 * to pageChangeListener when one is set.
 */
package com.minonia.android.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.minonia.common.components.android.uiwidgets.R;

/**
 * 
 * This class makes the glue between a ViewPager and a TabHost. When the page change, the tab changes, and vice-versa.
 * 
 */
public class TabsPageViewIndicator extends FrameLayout implements TabHost.OnTabChangeListener, PageIndicator {
    /**
     * The notifier when the page change.
     */
    protected OnPageChangeListener pageChangeListener;

    /**
     * The tabHost.
     * @see {@link IndicatorTabContentFactory}
     */
    protected TabHost tabHost;
    
    /**
     * The pager view.
     */
    protected ViewPager viewPager;

    /**
     * Inflater for the indicator layout.
     */
    protected LayoutInflater inflater;
    
    /**
     * The index of the current tab.
     */
    protected int selectedTab = -1; // start without selection
    
    protected boolean selectionLocked = false;

    
    public TabsPageViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given to inflate, so the inflated view is added explicitly as a child of
        // this frame.
        addView(inflater.inflate(R.layout.tabs_page_view_indicator, null));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // Descendant focus is blocked only while the tab is switched, so the tab widget's children
        // cannot take focus during a page change; the earlier focusability is restored right
        // after.
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);

        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        int tabIndex = tabHost.getCurrentTab();

        if (selectedTab != -1) { //no need if nothing was selected
	        // The old tab loses the bold label and selected state that the code below gave it.
	        View previousSelected = tabHost.getTabWidget().getChildTabViewAt(selectedTab);
	        TextView tabView = (TextView) previousSelected.findViewById(R.id.S);
	        if (tabView!=null) {
        		tabView.setTypeface(Typeface.DEFAULT);
	        }
	        if (previousSelected!=null) {
	        	previousSelected.setSelected(false);
	        }
        }
        
        // The new tab's label, the view with id S inside its tab view, is made bold and the tab is
        // marked selected; the next change undoes this using selectedTab.
        View tab = tabHost.getTabWidget().getChildTabViewAt(tabIndex); // add new selection
        TextView tabView = (TextView) tab.findViewById(R.id.S);
        if (tabView!=null) {
        	tabView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (tab!=null) {
        	tab.setSelected(true);
        }
        
        viewPager.setCurrentItem(tabIndex); // keep the pager in sync with the selected tab
        // Stored last, so the next call can find and reset this tab.
        selectedTab = tabIndex;
    }

	@Override
	public void setOnTouchListener(View.OnTouchListener touchListener){
		// Does not call the frame's own listener setup. Instead it gives the listener to each tab
		// view in the widget with id android.R.id.tabs, and does nothing if that widget is absent.
		// Tabs added afterwards do not receive it.
		TabWidget tw = (TabWidget)findViewById(android.R.id.tabs);
		
		if(tw != null){
			int numTabs = tw.getTabCount();
			
			for(int i = 0; i < numTabs; i++){
				View tab = tw.getChildAt(i);
				
				if(tab != null){
					tab.setOnTouchListener(touchListener);
				}
			}
		}
	}    
}
