package com.minonia.android.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.minonia.android.ui.pulltoRefresh.pinnedheader.PinnedHeaderListView;
import com.minonia.common.components.android.uiwidgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetsTest {

    @Test
    public void dialogButtonsShowTheLabelledButtonsWithTheirDividers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.firstButtonText, "Yes")
                .addAttribute(R.attr.secondButtonText, "No")
                .addAttribute(R.attr.thirdButtonEnabled, "false")
                .build();
        DialogButtons buttons = new DialogButtons(activity, attrs);
        Button first = (Button) buttons.findViewById(R.id.first_button);
        Button third = (Button) buttons.findViewById(R.id.third_button);
        assertEquals("Yes", first.getText().toString());
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.second_button).getVisibility());
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.first_divider).getVisibility());
        assertEquals(View.GONE, buttons.findViewById(R.id.second_divider).getVisibility());
        assertFalse(third.isEnabled());

        buttons.setThirdButton("Later", null);
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.second_divider).getVisibility());
    }

    @Test
    public void quickStartShowsItsTextsUntilTappedAway() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.qsvPrefsName, "qs_widgets_test")
                .addAttribute(R.attr.qsvFirstText, "Swipe to start")
                .build();
        QuickStartView quickStart = new QuickStartView(activity, attrs);
        assertEquals(1, quickStart.getChildCount());
        assertEquals("Swipe to start", ((TextView) quickStart.findViewById(R.id.A)).getText().toString());

        assertTrue(quickStart.getChildAt(0).performClick());
        assertEquals(0, quickStart.getChildCount());
        assertEquals(0, new QuickStartView(activity, attrs).getChildCount());
    }

    @Test
    public void checkingTheLayoutShowsAtOnceInItsDrawableState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CheckableRelativeLayout layout = new CheckableRelativeLayout(activity, null);
        assertFalse(contains(layout.getDrawableState(), android.R.attr.state_checked));

        layout.setChecked(true);
        assertTrue(contains(layout.getDrawableState(), android.R.attr.state_checked));
        layout.toggle();
        assertFalse(contains(layout.getDrawableState(), android.R.attr.state_checked));
    }

    private static boolean contains(int[] states, int state) {
        for (int s : states) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTouchOnThePinnedHeaderGoesToItWhenTheListIsNotAtTheTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final View header = new View(activity);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 40));
        class Adapter extends ArrayAdapter<String> implements PinnedHeaderListView.PinnedHeaderAdapter {
            Adapter() {
                super(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c"));
            }
            public View getHeaderView() { return header; }
            public View getTouchView() { return header; }
            public int getHeaderState() { return 1; }
        }
        PinnedHeaderListView list = new PinnedHeaderListView(activity, null);
        list.setAdapter(new Adapter());
        // the list sits 100 px below the top of its parent; the header is pinned once a frame is drawn
        for (int pass = 0; pass < 2; pass++) {
            list.requestLayout();
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 100, 400, 500);
            list.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        }

        assertTrue(list.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
    }
}
