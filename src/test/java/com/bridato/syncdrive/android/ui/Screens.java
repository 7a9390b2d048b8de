package com.bridato.syncdrive.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What a person sees on a screen, and moving on to the screen an activity opens. */
public final class Screens {

    private Screens() {
    }

    /** The texts of the visible text views (buttons included), top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Taps the visible view showing the text; false when none does. */
    public static boolean click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        return view != null && view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets posted and delayed work run, as time passing on the phone would. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen the activity opened last (built and shown), or null. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Leaves the transfer service bound as the startup screen does (the launcher hands it to every
     * later screen); a screen built without it restarts the app.
     */
    public static void bindTransferService() {
        LauncherIntentService.setTransferServiceRemoteInterface(TransferServiceRemoteInterface.Stub.asInterface(
                Robolectric.setupService(TransferService.class).onBind(
                        new Intent(RuntimeEnvironment.getApplication(), TransferService.class))));
    }

    public static void unbindTransferService() {
        LauncherIntentService.setTransferServiceRemoteInterface(null);
    }
}
