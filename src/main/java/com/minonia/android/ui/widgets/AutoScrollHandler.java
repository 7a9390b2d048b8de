/*
 * Moves a SwiperControl's pager one page in its scroll direction on each MSG_AUTO_SCROLL message.
 * It then calls scheduleScroll so the next message arrives after scrollInterval. The control is
 * held weakly, so a queued message does not keep it alive. Once the control is collected, no
 * message is posted again and the loop ends.
 */
package com.minonia.android.ui.widgets;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;

import java.lang.ref.WeakReference;

class AutoScrollHandler extends Handler {

    /**
     * Message code shared with SwiperControl, which posts and removes it.
     */
    final static int MSG_AUTO_SCROLL = 18001;
    private final WeakReference<SwiperControl> controlRef;

    public AutoScrollHandler(SwiperControl swiperControl) {
        this.controlRef = new WeakReference<SwiperControl>(swiperControl);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_AUTO_SCROLL:
            SwiperControl control = controlRef.get();
            if (control != null) {
                PagerAdapter adapter = control.viewPager.getAdapter();
                int currentItem = control.viewPager.getCurrentItem();
                if (adapter != null) {
                    int numberOfItem = adapter.getCount();
                    // With zero or one page nothing moves, but the message is still rescheduled
                    // below, so scrolling starts once more pages exist.
                    if (numberOfItem > 1) {
                        // A scroll direction of 0 scrolls backward.
                        int nextItem = control.scrollDirection == 0 ?
                                currentItem - 1 : currentItem + 1;
                        // Stepping past either end wraps only when wrapAround is set; otherwise
                        // the page stays put. Example: with five pages, current 4 and forward
                        // direction, nextItem is 5, which equals the count, so page 0 is shown.
                        if (nextItem < 0) {
                            if (control.wrapAround) {
                                // If wrap around option is enabled, scroll to last item.
                                control.viewPager.setCurrentItem(numberOfItem - 1, true);
                            }
                        } else if (nextItem == numberOfItem) {
                            if (control.wrapAround) {
                                // If wrap around option is enabled, show first item.
                                control.viewPager.setCurrentItem(0, true);
                            }
                        } else {
                            // Show next item
                            control.viewPager.setCurrentItem(nextItem, true);
                        }
                    }
                }

                // send message for the next auto scroll.
                control.scheduleScroll(control.scrollInterval);
            }
            break;

        default:
            break;
        }
    }
}
