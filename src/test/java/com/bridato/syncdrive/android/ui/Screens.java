package com.bridato.syncdrive.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What a person sees on a screen, and moving on to the screen an activity opens. */
public final class Screens {

    private Screens() {
    }

    /** The rows of a content provider that the selection names. */
    public static int rows(String uri, String selection) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, selection, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** The texts of the visible text views (buttons included), top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The same of a dialog. */
    public static List<String> visibleTexts(android.app.Dialog dialog) {
        List<String> texts = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), texts);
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

    /** Taps the link of the visible text view showing the text; false when none does. */
    public static boolean tapLink(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)) {
            return false;
        }
        Spanned spanned = (Spanned) ((TextView) view).getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        if (links.length == 0) {
            return false;
        }
        links[0].onClick(view);
        return true;
    }

    /** Taps the visible view showing the text; false when none does. */
    public static boolean click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        return view != null && view.performClick();
    }

    /** Taps the visible button of a dialog showing the text; false when none does. */
    public static boolean click(android.app.Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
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

    /**
     * Touches the view as a finger would: it must have a size and lie on the screen, below the
     * action bar (a scrolling parent first scrolls it into sight), and be the top view that takes a
     * touch at its centre, or at its first link.
     */
    public static void touch(View view) {
        View root = view.getRootView();
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError(name(view) + " is 0 px: " + view.getWidth() + "x" + view.getHeight());
        }
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        TextView text = view instanceof TextView ? (TextView) view : null;
        if (text != null && text.getText() instanceof Spanned && text.getLayout() != null) {
            Spanned spanned = (Spanned) text.getText();
            ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
            if (links.length > 0) {
                Layout layout = text.getLayout();
                int middle = (spanned.getSpanStart(links[0]) + spanned.getSpanEnd(links[0])) / 2;
                int line = layout.getLineForOffset(middle);
                x = at[0] + text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(middle);
                y = at[1] + text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
            }
        }
        View content = root.findViewById(android.R.id.content);
        int[] top = new int[2];
        content.getLocationInWindow(top);
        boolean inContent = false;
        for (View v = view; v != null && !inContent; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            inContent = v == content;
        }
        if (x < 0 || x >= root.getWidth() || y < (inContent ? top[1] : 0) || y >= root.getHeight()) {
            throw new AssertionError(name(view) + " is off the screen at " + x + "," + y);
        }
        View reached = reached(root, x, y);
        View up = view; // a list's row or a view that is not clickable hands the touch up
        while (up != reached && up.getParent() instanceof View && !up.isClickable()) {
            up = (View) up.getParent();
        }
        if (reached != up) {
            throw new AssertionError("a touch at " + x + "," + y + " reaches "
                    + (reached == null ? "nothing" : name(reached)) + ", not " + name(view));
        }
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(500);
    }

    /** The same of the screen that opened, which must be of the type. */
    public static void assertUsable(Activity screen, Class<? extends Activity> type) {
        if (screen == null || screen.getClass() != type) {
            throw new AssertionError("opened " + (screen == null ? "nothing" : screen.getClass().getSimpleName())
                    + ", not " + type.getSimpleName());
        }
        assertUsable(screen);
    }

    /**
     * Each control and text of the screen that shows has a size and lies on the screen (or in a
     * scrolling parent), takes a touch where it shows, and differs in colour from what lies behind it.
     */
    public static void assertUsable(Activity screen) {
        View root = screen.getWindow().getDecorView();
        List<String> faults = new ArrayList<String>();
        usable(root, root, false, faults);
        if (!faults.isEmpty()) {
            throw new AssertionError(screen.getClass().getSimpleName() + ": " + faults);
        }
    }

    private static void usable(View root, View view, boolean scrolls, List<String> faults) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean text = view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0;
        if (text || view.isClickable() && view.isEnabled() && !(view instanceof ViewGroup)) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            float x = at[0] + view.getWidth() / 2f;
            float y = at[1] + view.getHeight() / 2f;
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                faults.add(name(view) + " is 0 px");
            } else if (!scrolls && (x < 0 || x >= root.getWidth() || y < 0 || y >= root.getHeight())) {
                faults.add(name(view) + " is off the screen");
            } else if (view.isClickable() && !scrolls && reached(root, x, y) != view) {
                faults.add(name(view) + " is covered");
            } else if (text && behind(view) != null
                    && alike(((TextView) view).getCurrentTextColor(), behind(view))) {
                faults.add(name(view) + " is in the colour of its background");
            }
        }
        if (view instanceof ViewGroup) {
            boolean scrolling = scrolls || view instanceof ScrollView || view instanceof AbsListView;
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                usable(root, group.getChildAt(i), scrolling, faults);
            }
        }
    }

    /** Colours that the eye hardly tells apart: no channel differs by more than a sixth. */
    private static boolean alike(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 42) {
                return false;
            }
        }
        return true;
    }

    /** The plain colour behind the view: its own background or its nearest parent's; null for a picture. */
    private static Integer behind(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getBackground() != null) {
                return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : null;
            }
        }
        return null;
    }

    /** The view that takes a touch at the point: the top clickable one, as a window hands it on. */
    private static View reached(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int[] at = new int[2];
                child.getLocationInWindow(at);
                if (child.getVisibility() == View.VISIBLE && x >= at[0] && x < at[0] + child.getWidth()
                        && y >= at[1] && y < at[1] + child.getHeight()) {
                    View found = reached(child, x, y);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    private static String name(View view) {
        if (view.getId() == View.NO_ID) {
            return view.getClass().getSimpleName()
                    + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "");
        }
        return view.getResources().getResourceEntryName(view.getId());
    }

    /** Grants the runtime permissions the manifest asks for, as a user tapping Allow would. */
    public static void grantManifestPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
    }

    /**
     * Runs each service the app started, as Android would; true when any ran.
     */
    @SuppressWarnings("unchecked")
    public static boolean runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean ran = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ran = true) {
            // Android hands the service a copy of the intent, written to a parcel and read back
            Parcel out = Parcel.obtain();
            out.writeParcelable(started, 0);
            byte[] bytes = out.marshall();
            out.recycle();
            Parcel in = Parcel.obtain();
            in.unmarshall(bytes, 0, bytes.length);
            in.setDataPosition(0);
            Intent intent = in.readParcelable(Intent.class.getClassLoader());
            in.recycle();
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("service: " + type.getSimpleName());
            if (IntentService.class.isAssignableFrom(type)) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
        return ran;
    }

    /**
     * When the app binds the transfer service, Android hands its binder to the app's connection
     * (set up before the app starts, so each bind gets it).
     */
    public static void bindTransferServiceOnBind() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class),
                Robolectric.setupService(TransferService.class).onBind(new Intent(app, TransferService.class)));
    }

    /** Runs the services the app started until the screen moves on (the start's screens wait for them). */
    public static void waitForServices(Activity screen) throws Exception {
        idle(2000);
        for (int wait = 0; wait < 20 && shadowOf(screen).peekNextStartedActivity() == null; wait++) {
            runServices();
            Thread.sleep(100);
            idle(500);
        }
    }

    /**
     * The app's exit stops a started launcher, whose command 8 releases the engine's session. The
     * launcher keeps what it started in static fields: later tests start without it, and the
     * receivers that launchers of earlier tests left registered hear no broadcast of a later one.
     */
    public static void stopTheLauncher() {
        MctLauncherWrapper.initialize(RuntimeEnvironment.getApplication()).stop();
        shadowOf(Looper.getMainLooper()).idle();
        for (String field : new String[] {"helper", "startThread", "mobileContentTransfer",
                "transferServiceRemote", "serviceConnection"}) {
            ReflectionHelpers.setStaticField(LauncherIntentService.class, field, null);
        }
        ReflectionHelpers.setStaticField(LauncherIntentService.class, "running", false);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MCTBroadcastManager.class, "instance", null);
    }

    /** The phone is on a Wi-Fi network, with this machine's loopback address as its own. */
    public static WifiManager joinWifi() throws UnknownHostException {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNetwork");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        return wifi;
    }

    /** The phone is charged and on a Wi-Fi network whose gateway is this machine too. */
    public static void chargedOnWifi() throws UnknownHostException {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        shadowOf(joinWifi()).setDhcpInfo(dhcp);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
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
     * The screen the activity opens, once it opens one; the screens that the sending phone, in the
     * same process here, opens by their actions are passed over, into senderScreens when given.
     */
    public static Activity nextOfReceivingPhone(Activity activity, List<Intent> senderScreens) throws Exception {
        for (int i = 0; i < 100; i++) {
            Intent opened = shadowOf(activity).peekNextStartedActivity();
            if (opened != null && opened.getComponent() == null
                    && String.valueOf(opened.getAction()).startsWith("com.minonia.p2p.ACTION_SERVER_")) {
                Intent passed = shadowOf(activity).getNextStartedActivity();
                if (senderScreens != null) {
                    senderScreens.add(passed);
                }
            } else if (opened != null) {
                break;
            }
            Thread.sleep(100);
            idle(100);
        }
        Activity next = next(activity);
        if (next == null) {
            throw new AssertionError("no screen opened from " + activity.getClass().getSimpleName());
        }
        return next;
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

    /**
     * Starts the app as the launcher would, lets the services it starts run, agrees on the consent
     * screen, and returns the screen the flow rests on (the landing screen).
     */
    public static Activity startApp() throws Exception {
        return startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The same from the intent that Android sends (the launcher's, or a USB device's attach). */
    @SuppressWarnings("unchecked")
    public static Activity startApp(Intent start) throws Exception {
        start.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String first = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(start, 0).get(0).activityInfo.name;
        grantManifestPermissions();
        bindTransferServiceOnBind();
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(first), start)
                .setup().get();
        for (Activity next = screen; next != null; next = next(screen)) {
            screen = next;
            for (int wait = 0; wait < 20 && shadowOf(screen).peekNextStartedActivity() == null; wait++) {
                runServices();
                Thread.sleep(100);
                idle(500);
            }
            View allow = screen.findViewById(R.id.allow_button);
            if (allow != null && allow.performClick()) { // the consent screen: as a user agreeing would
                idle(2000);
            }
        }
        return screen;
    }
}
