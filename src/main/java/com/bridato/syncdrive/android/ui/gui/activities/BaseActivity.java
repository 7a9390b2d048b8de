/*
 * An abstract base for the app's activities. In onCreate it finishes any non-entry activity when
 * the inherited API config manager asks for that; otherwise it registers the exit receiver and
 * sets up a flat action bar with home-as-up, and the home button later finishes the activity.
 * While a support action mode is active, it routes the menu key to the framework action bar's
 * overflow menu through reflection. After saving state, it reaches the platform fragment manager
 * through reflection to call noteStateNotSaved. On resume, it can start a WarningActivity once
 * after checkWarningOnResume is set.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.OnAppModeChangedListener;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

public abstract class BaseActivity extends RootActivity implements ErrorListener {

    @Inject
    protected Provider<ActivityStateHandler> mActivityStateHandlerProvider;

    /**
     * Taken from the provider in onCreate; it stays null when the activity is already exiting at
     * creation.
     */
    protected ActivityStateHandler stateHandler;

    @Inject
    protected WarningFactory mWarningFactory;

    protected boolean backEnabled = true;

    protected boolean recreateRequested = false;

    protected List<OnAppModeChangedListener> appModeListeners = new ArrayList<OnAppModeChangedListener>();

    /**
     * Set and cleared by the support action mode callbacks; while true, the menu key is handled
     * here instead of by the superclass.
     */
    private boolean actionModeActive = false;

    /**
     * Carries a long press from the menu key's down event to its up event, so that releasing after
     * a long press does not open the overflow menu.
     */
    private boolean menuKeyLongPressed = false;

    /**
     * Read from the is_stand_alone_version intent extra in onCreate, defaulting to false.
     */
    protected boolean standAloneVersion = false;

    /**
     * A one-shot flag: onResume clears it before deciding whether to show the warning screen, so
     * the check runs once each time the flag is set.
     */
    protected boolean checkWarningOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d("gui.activities.BaseActivity", "onCreate(), class name: %s", getClass().getName());
        if (!isExiting()) {
            Intent intent = getIntent();
            standAloneVersion = intent.getBooleanExtra("is_stand_alone_version", false);
            // Only an activity started without the is_app_entry_activity extra finishes here; an
            // entry activity continues even when the manager asks activities to finish.
            if (!intent.getBooleanExtra("is_app_entry_activity", false)
                        && mApiConfigManager.shouldFinishActivities()) {
                finish();
            } else {
                // Paired with unregisterExitReceiver in onDestroy.
                registerExitReceiver();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setElevation(0.0F);
                    getSupportActionBar().setHomeButtonEnabled(true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
            // Also reached after finish() above, so stateHandler is set whenever the activity was
            // not exiting.
            stateHandler = mActivityStateHandlerProvider.get();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the menu key's down event during an action mode so the superclass does not open
        // the options menu; the release is handled by dispatchKeyEvent and onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_MENU && actionModeActive) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // Example: a short press on API 14 or later arrives as a down event without a long press,
        // then an up event, and the up calls showOverflowMenu; if that returns true, the event is
        // not passed on. After a long press, the up only resets the flag and the event goes to
        // super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && actionModeActive) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.isLongPress()) {
                    menuKeyLongPressed = true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (!menuKeyLongPressed && actionModeActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    result = showOverflowMenu();
                }
                menuKeyLongPressed = false;
            }
        }
        // When the overflow menu was not shown, normal dispatch continues, and that is how
        // onKeyDown and onKeyUp are reached.
        if (!result) {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Uses the framework ActionBar, not the support one, and reads its private mContextView field
     * to invoke showOverflowMenu. Any exception, such as a missing class, field or method or an
     * access failure, is printed and yields false, so the caller falls back to normal dispatch.
     */
    @SuppressLint("NewApi")
    private boolean showOverflowMenu() {
        boolean result = true;
        try {
            ActionBar actionbar = getActionBar();
            Class<?> actionBarImplClass = Class.forName("com.android.internal.app.ActionBarImpl");
            Class<?> contextViewClass = Class.forName("com.android.internal.widget.ActionBarContextView");
            Field f = actionBarImplClass.getDeclaredField("mContextView");
            f.setAccessible(true);
            Object o = f.get(actionbar);
            Method m = contextViewClass.getDeclaredMethod("showOverflowMenu");
            m.setAccessible(true);
            m.invoke(o);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // Runs only when dispatchKeyEvent did not already consume the release; it then opens the
        // options menu and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_MENU && actionModeActive) {
            openOptionsMenu();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        actionModeActive = false;
        super.onSupportActionModeFinished(mode);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        actionModeActive = true;
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The home/up button finishes this activity rather than navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mLog.d("gui.activities.BaseActivity", "onSaveInstanceState.called");
        super.onSaveInstanceState(outState);
        mLog.d("gui.activities.BaseActivity", "invokeFragmentManagerNoteStateNotSaved.called");
        // After the superclass saves state, the platform fragment manager's noteStateNotSaved is
        // invoked, which clears its state-saved mark so that later fragment transactions are not
        // rejected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Class classA = getClass();
                // Walks up the class chain to the first class whose simple name is Activity, where
                // mFragments is looked up. If no class matches, getSuperclass eventually returns
                // null, and the resulting exception is caught and logged.
                do {
                    classA = classA.getSuperclass();
                } while(!"Activity".equals(classA.getSimpleName()));
                Field fragmentMgrField = classA.getDeclaredField("mFragments");
                fragmentMgrField.setAccessible(true);
                Object fragmentMgr = fragmentMgrField.get(this);
                Class cls = fragmentMgr.getClass();
                // Looked up on the runtime class of the field's value with getDeclaredMethod;
                // setAccessible is never called, so if the method is not accessible, invoke throws
                // and the failure is only logged.
                Method noteStateNotSavedMethod = cls.getDeclaredMethod("noteStateNotSaved");
                noteStateNotSavedMethod.invoke(fragmentMgr);
                mLog.d("gui.activities.BaseActivity", "noteStateNotSaved.called");
            } catch (Exception e) {
                mLog.d("gui.activities.BaseActivity", "Exception of call noteStateNotSaved: %s", e);
            }
        }
    }

    @Override
    protected void onStart() {
        mLog.d("gui.activities.BaseActivity", "onStart(), class name: %s", getClass().getName());
        super.onStart();
    }

    @Override
    protected void onStop() {
        mLog.d("gui.activities.BaseActivity", "onStop(), class name: %s", getClass().getName());
        super.onStop();
    }

    @Override
    protected void onPause() {
        mLog.d("gui.activities.BaseActivity", "onPause(), class name: %s", getClass().getName());
        // Only cleared here; nothing in this class sets the foreground flag back to true.
        mApiConfigManager.setAppInForeground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mLog.d("gui.activities.BaseActivity", "onDestroy(), class name: %s", getClass().getName());
        // Drops the listener references and undoes the registration made in onCreate.
        appModeListeners.clear();
        unregisterExitReceiver();
        if (!isExiting()) {
            System.gc();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        mLog.d("gui.activities.BaseActivity", "onResume(), class name: %s", getClass().getName());
        super.onResume();
        if (mApiConfigManager.shouldFinishActivities()) {
            finish();
        }
        if (stateHandler != null) {

        }
        if (checkWarningOnResume) {
            checkWarningOnResume = false;
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            boolean isMyAppOnTop = true;
            // Only the most recent task is requested; if the list is empty, isMyAppOnTop keeps its
            // default of true.
            List<ActivityManager.RunningTaskInfo> procInfos = am.getRunningTasks(
                    1);
            if (!procInfos.isEmpty()) {
                ComponentName topActivity = procInfos.get(0).topActivity;
                if (!topActivity.getPackageName().equals(getPackageName())) {
                    isMyAppOnTop = false;
                }
            }
            // The warning is shown only when this app's package owns the top activity and the
            // runtime state allows connectivity warnings.
            if (isMyAppOnTop && mActivityRuntimeState.isConnectivityWarningAllowed()) {
                // App is on top - show the warning screen
                Bundle extras = new Bundle();
                // TITLE, HEAD and BODY carry string resource ids that WarningActivity reads from
                // its extras.
                extras.putInt("TITLE", R.string.gx);
                extras.putInt("HEAD", R.string.gz);
                extras.putInt("BODY", R.string.gy);
                Intent intent = new Intent(this, WarningActivity.class);
                // With CLEAR_TOP and SINGLE_TOP together, an existing WarningActivity in the task
                // has the activities above it cleared and receives the intent through onNewIntent
                // instead of being created again.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(extras);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onRestart() {
        mLog.d("gui.activities.BaseActivity", "onRestart(), class name: %s", getClass().getName());
        super.onRestart();
    }

}
