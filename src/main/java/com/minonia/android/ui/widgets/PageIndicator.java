package com.minonia.android.ui.widgets;

import android.support.v4.view.ViewPager;

/**
 * A ViewPager page indicator.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener
{

}
