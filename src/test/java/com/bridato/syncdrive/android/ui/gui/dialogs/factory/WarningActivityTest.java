package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.application.Graph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The warning screen shows what it is given, and closes (or answers) on its button. */
@RunWith(RobolectricTestRunner.class)
public class WarningActivityTest {

    private static Intent warning(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("TITLE", R.string.gx).putExtra("HEAD", R.string.gz).putExtra("BODY_FULL", "Try again later.");
    }

    @Test
    public void theWarningShowsItsTextsAndClosesOnOk() {
        WarningActivity screen = Robolectric.buildActivity(WarningActivity.class, warning(WarningActivity.class)).setup().get();
        List<String> texts = Screens.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.gz)));
        assertTrue(texts.toString(), texts.contains("Try again later."));
        assertTrue(Screens.click(screen, screen.getString(R.string.warning_button_default)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aWarningOpenedForAResultAnswersOk() {
        WarningResultActivity screen = Robolectric.buildActivity(WarningResultActivity.class,
                warning(WarningResultActivity.class)).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        Screens.click(screen, screen.getString(R.string.warning_button_default));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void backOnAnExitWarningEndsTheApplication() {
        Intent intent = warning(WarningActivity.class).putExtra("DO_EXIT", true);
        WarningActivity screen = Robolectric.buildActivity(WarningActivity.class, intent).setup().get();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isExiting());
        assertEquals(ApplicationState.EXITING, new Graph().apiConfigManager().getApplicationState());
    }
}
