package com.minonia.android.ui.pulltoRefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.minonia.android.ui.pulltoRefresh.internal.LoadingLayout;
import com.minonia.common.components.android.uiwidgets.R;

/**
 * A vertical layout of a header LoadingLayout, the refreshable view and a footer LoadingLayout.
 * Pulling the view past its start (or end) by more than the header (footer) height and releasing
 * starts a refresh, reported to the OnRefreshListener; onRefreshComplete scrolls back.
 *
 * @param <T> the refreshable view type
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements IPullToRefresh<T> {

    public enum Mode {
        DISABLED, PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH, BOTH;

        public boolean canPullDown() {
            return this == PULL_DOWN_TO_REFRESH || this == BOTH;
        }

        public boolean canPullUp() {
            return this == PULL_UP_TO_REFRESH || this == BOTH;
        }
    }

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshBase<?> view, Mode mode);
    }

    /** Drag distance is divided by this, so the view follows the finger at half speed. */
    static final float FRICTION = 2.0f;

    protected T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final Scroller scroller;
    private final int touchSlop;
    private Mode mode = Mode.PULL_DOWN_TO_REFRESH;
    private Mode currentMode = Mode.PULL_DOWN_TO_REFRESH;
    private State state = State.RESET;
    private boolean scrollingWhileRefreshingEnabled = true;
    private boolean overScrollEnabled = true;
    private boolean loadingInListEnabled = true;
    private boolean beingDragged;
    private float initialY;
    private float lastY;
    private OnRefreshListener onRefreshListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        mode = Mode.values()[a.getInteger(R.styleable.PullToRefresh_ptrMode, Mode.PULL_DOWN_TO_REFRESH.ordinal())];
        currentMode = mode == Mode.PULL_UP_TO_REFRESH ? mode : Mode.PULL_DOWN_TO_REFRESH;
        headerLayout = createLoadingLayout(context, Mode.PULL_DOWN_TO_REFRESH, a);
        footerLayout = createLoadingLayout(context, Mode.PULL_UP_TO_REFRESH, a);
        a.recycle();
        refreshableView = createRefreshableView(context, attrs);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        headerLayout.setVisibility(mode.canPullDown() ? VISIBLE : GONE);
        footerLayout.setVisibility(mode.canPullUp() ? VISIBLE : GONE);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the view shows its first item at its top, so a pull down may start. */
    protected abstract boolean isReadyForPullDown();

    /** True when the view shows its last item at its bottom, so a pull up may start. */
    protected abstract boolean isReadyForPullUp();

    protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        return new LoadingLayout(context, mode, attrs);
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
        currentMode = mode == Mode.PULL_UP_TO_REFRESH ? mode : Mode.PULL_DOWN_TO_REFRESH;
        headerLayout.setVisibility(mode.canPullDown() ? VISIBLE : GONE);
        footerLayout.setVisibility(mode.canPullUp() ? VISIBLE : GONE);
    }

    public final Mode getCurrentMode() {
        return currentMode;
    }

    public final State getState() {
        return state;
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
    }

    public final void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
        scrollingWhileRefreshingEnabled = enabled;
    }

    public final boolean isOverScrollEnabled() {
        return overScrollEnabled && OverscrollHelper.isOverscrollAllowed(refreshableView);
    }

    public final void setOverScrollEnabled(boolean enabled) {
        overScrollEnabled = enabled;
    }

    public final boolean isLoadingInListEnabled() {
        return loadingInListEnabled;
    }

    public final void setLoadingInListEnabled(boolean enabled) {
        loadingInListEnabled = enabled;
    }

    protected final LoadingLayout getHeaderLayout() {
        return headerLayout;
    }

    protected final LoadingLayout getFooterLayout() {
        return footerLayout;
    }

    protected final int getHeaderHeight() {
        return headerLayout.getHeight();
    }

    protected final int getFooterHeight() {
        return footerLayout.getHeight();
    }

    /**
     * Starts a refresh as if the user had pulled (State.MANUAL_REFRESHING).
     */
    public final void setRefreshing() {
        if (!isRefreshing()) {
            setState(State.MANUAL_REFRESHING);
            scrollToLoadingLayout(true);
            if (onRefreshListener != null) {
                onRefreshListener.onRefresh(this, currentMode);
            }
        }
    }

    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
            resetLoadingLayout();
        }
    }

    private void setState(State newState) {
        state = newState;
        final LoadingLayout layout = currentMode == Mode.PULL_UP_TO_REFRESH ? footerLayout : headerLayout;
        switch (newState) {
            case PULL_TO_REFRESH:
                layout.pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                layout.releaseToRefresh();
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                layout.showRefreshing();
                break;
            case RESET:
            default:
                headerLayout.reset();
                footerLayout.reset();
                break;
        }
    }

    /** Scrolls back so that neither loading layout shows. */
    protected void resetLoadingLayout() {
        headerLayout.reset();
        footerLayout.reset();
        smoothScrollTo(0);
    }

    /** Scrolls so that the loading layout of the current mode shows while refreshing. */
    protected void scrollToLoadingLayout(boolean doScroll) {
        if (doScroll) {
            smoothScrollTo(currentMode == Mode.PULL_UP_TO_REFRESH ? getFooterHeight() : -getHeaderHeight());
        }
    }

    protected final void smoothScrollTo(int y) {
        scroller.forceFinished(true);
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY());
        postInvalidate();
    }

    protected final void animateScrollTo(int y) {
        smoothScrollTo(y);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || (isRefreshing() && !scrollingWhileRefreshingEnabled)) {
            return isRefreshing();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                final float dy = event.getY() - lastY;
                if (Math.abs(dy) > touchSlop) {
                    if (dy > 0 && mode.canPullDown() && isReadyForPullDown()) {
                        currentMode = Mode.PULL_DOWN_TO_REFRESH;
                        beingDragged = true;
                    } else if (dy < 0 && mode.canPullUp() && isReadyForPullUp()) {
                        currentMode = Mode.PULL_UP_TO_REFRESH;
                        beingDragged = true;
                    }
                    lastY = event.getY();
                }
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (beingDragged) {
                    lastY = event.getY();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    if (state == State.RELEASE_TO_REFRESH) {
                        setState(State.REFRESHING);
                        scrollToLoadingLayout(true);
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh(this, currentMode);
                        }
                    } else if (!isRefreshing()) {
                        setState(State.RESET);
                        smoothScrollTo(0);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void pullEvent() {
        final int scroll;
        final int itemHeight;
        if (currentMode == Mode.PULL_UP_TO_REFRESH) {
            scroll = Math.round(Math.max(initialY - lastY, 0) / FRICTION);
            itemHeight = getFooterHeight();
        } else {
            scroll = Math.round(Math.min(initialY - lastY, 0) / FRICTION);
            itemHeight = getHeaderHeight();
        }
        scrollTo(0, scroll);
        if (!isRefreshing() && scroll != 0) {
            setState(itemHeight < Math.abs(scroll) ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
        }
    }
}
