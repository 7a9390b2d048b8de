package com.minonia.android.ui.pulltoRefresh.internal;

import android.view.ContextMenu;
import android.view.View;

/**
 * What a pull-to-refresh list exposes of its ListView: its own empty view and context menu info.
 */
public interface EmptyViewMethodAccessor {

    void setEmptyViewInternal(View emptyView);

    ContextMenu.ContextMenuInfo getListContextMenuInfo();
}
