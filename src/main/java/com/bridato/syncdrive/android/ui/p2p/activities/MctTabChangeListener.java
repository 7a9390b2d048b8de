/*
 * Slides tab contents horizontally on each tab change. The listener keeps the index and view of
 * the last tab, animates the old view out and the new one in along the direction of travel,
 * records the new tab, then passes the id to the subclass's onTabSelected.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

public abstract class MctTabChangeListener implements TabHost.OnTabChangeListener {

    /**
     * Starts at 0 while previousView is the host's view at construction, so the first change is
     * judged as if it came from tab 0.
     */
    private int previousTab;
    private TabHost tabHost;
    private View currentView;
    private View previousView;

    public abstract void onTabSelected(String tabId);

    public MctTabChangeListener(TabHost tabHost) {
        this.tabHost = tabHost;
        this.previousView = this.tabHost.getCurrentView();
    }

    @Override
    public void onTabChanged(String tabId) {
        currentView = this.tabHost.getCurrentView();
        // Moving to a higher index, such as tab 0 to tab 2, slides the old view one parent width
        // left and brings the new one in from the right. A lower or equal index, such as tab 2 to
        // tab 1, does the mirror image.
        if (this.tabHost.getCurrentTab() > previousTab) {
            previousView.setAnimation(applyTabAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                    0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f)));
            currentView.setAnimation(applyTabAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                    1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f)));
        }
        else {
            previousView.setAnimation(applyTabAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                    0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f)));
            currentView.setAnimation(applyTabAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                    -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f)));
        }

        // Recorded before onTabSelected runs, so a tab switch made from the callback is compared
        // against this tab.
        previousView = currentView;
        previousTab = tabHost.getCurrentTab();

        final int selectedTab = tabHost.getCurrentTab();
        onTabSelected(tabId);
    }

    /**
     * Both views get 240 ms with an accelerating curve, so they move together.
     */
    private static Animation applyTabAnimation(Animation animation) {
        animation.setDuration(240);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
}
