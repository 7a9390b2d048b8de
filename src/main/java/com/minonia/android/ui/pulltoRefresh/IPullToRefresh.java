package com.minonia.android.ui.pulltoRefresh;

import android.view.View;

/**
 * Interface for views that support pull-to-refresh.
 */
public interface IPullToRefresh<T extends View> {

}
