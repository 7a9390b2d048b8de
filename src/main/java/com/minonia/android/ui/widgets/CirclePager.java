package com.minonia.android.ui.widgets;

import android.support.v4.view.ViewPager;

/**
 * A ViewPager indicator where the pages are represented
 * by small circles. 
 */
public interface CirclePager extends ViewPager.OnPageChangeListener
{

}
