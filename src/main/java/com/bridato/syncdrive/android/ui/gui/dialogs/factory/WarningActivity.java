/*
 * Activity that reuses the custom_dialog layout to show a warning built from intent extras: title,
 * head and body given as string ids or full strings, and one button labelled from a resource id or
 * a default. Pressing the button or back can move the application into the EXITING state through
 * ApiConfigManager, depending on the DO_EXIT and do_intent_activity_manager_exit extras. Each time
 * it resumes, it records warning_displayed in the GeneralPref preferences.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.minonia.android.ui.widgets.DialogButtons;
import com.minonia.android.ui.widgets.DialogTitle;

public class WarningActivity extends BaseActivity implements View.OnClickListener {

    protected boolean doExit = false;

    protected boolean doLogout = false;

    protected boolean doExitActivityManager = false;

    protected boolean resultSet = false;

    private WarningActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_dialog);

        doExit = false;

        instance = this;
        updateFromIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
    }

    private void updateFromIntent() {
        DialogTitle dialogTitle = (DialogTitle) findViewById(R.id.dialog_title);

        // The intent must carry extras, since getExtras() is used without a null check. A missing
        // id reads as 0, so a non-zero id wins over the full string, and with neither the title is
        // left untouched.
        int titleId = getIntent().getExtras().getInt("TITLE");
        String titleFull = getIntent().getExtras().getString("TITLE_FULL");

        if (titleId != 0) {
            dialogTitle.setTitle(titleId);
            setTitle(titleId);
        } else if (titleFull != null) {
            dialogTitle.setTitle(titleFull);
            setTitle(titleFull);
        }

        // HEAD fills dialog_message and BODY fills dialog_detail; each view is hidden when both of
        // its extras are absent.
        setTextFromIntent(R.id.dialog_message, "HEAD", "HEAD_FULL");
        setTextFromIntent(R.id.dialog_detail, "BODY", "BODY_FULL");

        doExit = getIntent().getExtras().getBoolean("DO_EXIT");
        doLogout = getIntent().getExtras().getBoolean("DO_LOGOUT");
        doExitActivityManager = getIntent().getExtras().getBoolean("do_intent_activity_manager_exit");

        // A subclass that returns true reports RESULT_CANCELED until the button is pressed, which
        // changes it to RESULT_OK; leaving with back keeps RESULT_CANCELED.
        resultSet = showOverflowMenu();
        if (resultSet) {
            setResult(RESULT_CANCELED);
        }

        DialogButtons buttons = null;
        buttons = (DialogButtons) findViewById(R.id.dialog_buttons);

        String buttonDefault = getString(R.string.warning_button_default);
        String buttonLabel = null;
        int buttonLabelId = getIntent().getExtras().getInt("BUTTON");

        if (buttonLabelId != 0) {
            buttonLabel = getString(buttonLabelId);
        }

        // For example, a BUTTON extra of 0 gives the warning_button_default label.
        buttons.setFirstButton((buttonLabel != null) ? buttonLabel : buttonDefault, this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // set warning flag
        SharedPreferences.Editor sp = getSharedPreferences("GeneralPref", MODE_PRIVATE).edit();
        // Written on every resume, not only the first.
        sp.putBoolean("warning_displayed", true).apply();
        sp.commit();
    }

    protected boolean showOverflowMenu() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        updateFromIntent();
    }

    private void setTextFromIntent(int viewId, String extrasId, String extrasFullId) {
        TextView textView = (TextView) findViewById(viewId);

        int textStringId = getIntent().getExtras().getInt(extrasId);
        String textFull = getIntent().getExtras().getString(extrasFullId);

        if (textStringId != 0) {
            textView.setText(textStringId);
            textView.setVisibility(View.VISIBLE);
        } else if (textFull != null) {
            textView.setText(textFull);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void exitApp() {
        setExiting(true);
        mApiConfigManager.trySetApplicationState(ApplicationState.EXITING);
    }

    /**
     * With do_intent_activity_manager_exit the result is forced to false and exitApp runs; with
     * only DO_EXIT the exit state is set and the caller's result passes through unchanged.
     */
    private boolean handleExit(boolean result) {
        // exit Application from everywhere
        if (doExitActivityManager) {
            result = false;
            exitApp();
            return result;
        }
        if (doExit) {
            setExiting(true);
            mApiConfigManager.trySetApplicationState(ApplicationState.EXITING);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is handled by super.onKeyDown first, and its result is then adjusted by
            // handleExit.
            result = handleExit(result);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (resultSet) {
            setResult(RESULT_OK);
        }

        // handleExit(false) returns false in every branch, so finish always runs after the button,
        // even when the exit state was set.
        if (!handleExit(false)) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // exitApp also runs on every pause while this flag is set, so a button press followed by
        // the pause from finishing calls it twice.
        if (doExitActivityManager) {
            exitApp();
        }
    }

    @Override
    protected final boolean isRunningState(ApplicationState state) {
        return true;
    }

    @Override
    protected final void updateRuntimeStateOnResume() {
        // do nothing
    }

    @Override
    protected final void updateRuntimeStateOnPause() {
        // do nothing
    }  
}
