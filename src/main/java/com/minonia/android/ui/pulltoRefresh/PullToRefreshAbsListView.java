/*
 * Keeps a second copy of each loading indicator inside the wrapped ListView, one as a header view
 * and one in a footer container, so a refresh in progress can appear as a row of the list.
 * scrollToLoadingLayout swaps from the outer header or footer layout to the in-list copy, and
 * resetLoadingLayout swaps back, lining up the scroll so the two sit at the same place. Both fall
 * back to the base behaviour when loading in the list is disabled or the adapter is null or empty.
 * The copies are built once, in createRefreshableView, around the list that createListView
 * returns.
 */
package com.minonia.android.ui.pulltoRefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.minonia.android.ui.pulltoRefresh.internal.EmptyViewMethodAccessor;
import com.minonia.android.ui.pulltoRefresh.internal.LoadingLayout;
import com.minonia.common.components.android.uiwidgets.R;

/**
 * Base class for pull-to-refresh list views that show the loading layouts as
 * the list's header and footer.
 * 
 * @param <T> the wrapped list view type
 */
public abstract class PullToRefreshAbsListView<T extends ListView & EmptyViewMethodAccessor> extends PullToRefreshAdapterViewBase {

    /**
     * These stay null until createRefreshableView runs; both swap methods use them whenever the
     * adapter has rows.
     */
    private LoadingLayout headerLoadingLayout;
    private LoadingLayout footerLoadingLayout;
    protected FrameLayout footerContainer;

    public PullToRefreshAbsListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setScrollingWhileRefreshingEnabled(false);
    }

    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // The context menu info comes from the inner list, not from this wrapper view.
        return ((EmptyViewMethodAccessor) ((ListView) refreshableView)).getListContextMenuInfo();
    }

    @Override
    protected final void resetLoadingLayout() {
        final ListAdapter adapter = ((ListView) refreshableView).getAdapter();
        // With no rows there is no list end to line up with, so only the base reset runs.
        if (!isLoadingInListEnabled() || adapter == null || adapter.isEmpty()) {
            super.resetLoadingLayout();
            return;
        }

        final LoadingLayout originalLoadingLayout;
        final LoadingLayout listViewLoadingLayout;
        final int selectionIndex;
        final int scrollToY;
        final boolean scroll;

        // Pull-up works at the footer end: with getCount() 20 the target is index 19, and scroll
        // is true when the last visible position is 18 or 19.
        switch (getCurrentMode()) {
            case PULL_UP_TO_REFRESH:
                originalLoadingLayout = getFooterLayout();
                listViewLoadingLayout = footerLoadingLayout;
                selectionIndex = ((ListView) refreshableView).getCount() - 1;
                scrollToY = getFooterHeight();
                scroll = Math.abs(((ListView) refreshableView).getLastVisiblePosition() - selectionIndex) <= 1;
                break;
            case PULL_DOWN_TO_REFRESH:
            default:
                // Every other mode uses the header and row 0; scrollToY is the negated header
                // height, for example -80 for an 80-pixel header.
                originalLoadingLayout = getHeaderLayout();
                listViewLoadingLayout = headerLoadingLayout;
                selectionIndex = 0;
                scrollToY = -getHeaderHeight();
                scroll = Math.abs(((ListView) refreshableView).getFirstVisiblePosition() - selectionIndex) <= 1;
                break;
        }

        // Set our Original View to Visible
        originalLoadingLayout.setVisibility(View.VISIBLE);

        // Scroll so the View is at the same Y as the ListView header/footer,
        // but only scroll if we've pulled to refresh and it's positioned
        // correctly
        if (scroll && getState() != PullToRefreshBase.State.MANUAL_REFRESHING
                && listViewLoadingLayout.getVisibility() == View.VISIBLE) {
            ((ListView) refreshableView).setSelection(selectionIndex);
            // Selecting the end row and offsetting by the layout height puts the now-visible outer
            // layout where the in-list copy was, before that copy is hidden. This step is skipped
            // during MANUAL_REFRESHING or when the list has been scrolled away from that end.
            scrollTo(0, scrollToY);
        }

        // Hide the ListView Header/Footer
        listViewLoadingLayout.setVisibility(View.GONE);

        // Finally, call up to super
        super.resetLoadingLayout();
    }

    @Override
    protected final void scrollToLoadingLayout(boolean doScroll) {
        final ListAdapter adapter = ((ListView) refreshableView).getAdapter();
        if (!isLoadingInListEnabled() || adapter == null || adapter.isEmpty()) {
            super.scrollToLoadingLayout(doScroll);
            return;
        }

        // The base is told not to scroll, because this method does its own scrolling below.
        super.scrollToLoadingLayout(false);

        final LoadingLayout originalLoadingLayout;
        final LoadingLayout listViewLoadingLayout;
        final int selectionIndex;
        final int scrollToHeight;

        switch (getCurrentMode()) {
            case PULL_UP_TO_REFRESH:
                originalLoadingLayout = getFooterLayout();
                listViewLoadingLayout = footerLoadingLayout;
                selectionIndex = ((ListView) refreshableView).getCount() - 1;
                // The offset is relative to the current scroll; for example, getScrollY() 120 with
                // a 100-pixel footer gives 20.
                scrollToHeight = getScrollY() - getFooterHeight();
                break;
            case PULL_DOWN_TO_REFRESH:
            default:
                originalLoadingLayout = getHeaderLayout();
                listViewLoadingLayout = headerLoadingLayout;
                selectionIndex = 0;
                // For example, getScrollY() -100 with a 100-pixel header gives 0.
                scrollToHeight = getScrollY() + getHeaderHeight();
                break;
        }

        // Set our Original View to Invisible
        originalLoadingLayout.setVisibility(View.INVISIBLE);

        // Show the ListView Header/Footer
        listViewLoadingLayout.setVisibility(View.VISIBLE);
        listViewLoadingLayout.showRefreshing();

        if (doScroll) {
            // Order matters here: the wrapper jumps by the layout height, the list selects the end
            // row so its in-list copy is on screen, and then the wrapper animates back to 0.
            scrollTo(0, scrollToHeight);
            // Make sure the ListView is scrolled to show the loading
            // header/footer
            ((ListView) refreshableView).setSelection(selectionIndex);
            // Smooth scroll as normal
            animateScrollTo(0);
        }
    }

    @Override
    protected final View createRefreshableView(final Context context, final AttributeSet attrs) {

        final T listView = createListView(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        final FrameLayout frame = new FrameLayout(context);
        headerLoadingLayout = createLoadingLayout(context, PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH, a);
        frame.addView(headerLoadingLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        headerLoadingLayout.setVisibility(View.GONE);
        // The header copy is added as a list header with null data and isSelectable false, so it
        // cannot be chosen as an item, and it starts out hidden.
        listView.addHeaderView(frame, null, false);
        footerContainer = new FrameLayout(context);
        footerLoadingLayout = createLoadingLayout(context, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH, a);
        // The footer copy's container is exposed through the protected footerContainer field; this
        // method does not attach it to the list.
        footerContainer.addView(footerLoadingLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        footerLoadingLayout.setVisibility(View.GONE);
        // The TypedArray is recycled only after both layouts have read from it, and it must not be
        // used afterwards.
        a.recycle();
        // Set it to this so it can be used in ListActivity/ListFragment
        listView.setId(android.R.id.list);
        return listView;
    }

    /**
     * Subclasses supply the concrete list, which the type bound requires to implement
     * EmptyViewMethodAccessor as well.
     */
    abstract T createListView(Context context, AttributeSet attrs);

}
