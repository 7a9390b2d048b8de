package com.minonia.android.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.minonia.common.components.android.uiwidgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
}
