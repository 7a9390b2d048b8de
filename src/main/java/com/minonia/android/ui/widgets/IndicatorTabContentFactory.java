/*
 * Gives every TabHost tab the indicator's ViewPager as its content, whatever the tag.
 */
package com.minonia.android.ui.widgets;

import android.view.View;
import android.widget.TabHost;

class IndicatorTabContentFactory implements TabHost.TabContentFactory {
    
    TabsPageViewIndicator indicator;

    @Override
    public View createTabContent(String tag) {
        return indicator.viewPager;
    }

}
