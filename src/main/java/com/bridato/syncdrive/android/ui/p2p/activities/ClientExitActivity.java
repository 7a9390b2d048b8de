/*
 * Final screen after a transfer. It reads stored flags to choose the exit button's label and which
 * of the exit or continue buttons is visible, and it swallows the back key. Tapping exit or the
 * footer records which label was shown, restores Wi-Fi, shuts down SyncDrive and then runs app
 * recommendations. The recommendation populator field doubles as a guard, so a second tap is
 * logged and ignored.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.AppRecommendationPopulator;

public class ClientExitActivity extends ContentTransferBaseActivity implements View.OnClickListener,
        Constants {
    protected boolean stopDownload;

    protected boolean recommendationCompleted;

    protected int feedbackStatus;

    protected int recommendStatus;

    protected boolean feedbackCompleted;

    private AppRecommendationPopulator recommendationPopulator;

    private static String logTag = "ClientExitActivity";

    protected Button exitButton;

    public ClientExitActivity() {
        super();
        this.recommendationCompleted = false;
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_ExitTarget";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the parent reports the activity is exiting, no layout is set, so none of the view
        // lookups below run.
        if (isExiting()) {
            return;
        }

        setContentView(R.layout.I);

        setActionBarTitleRes(R.string.bo);

        setActionBarShadow(false);

        hideIcons();

        // Get info: is exit button hidden?
        final boolean isExitButtonGone = getResources().getBoolean(R.bool.U);
        this.exitButton = (Button) findViewById(R.id.ad);
        this.exitButton.setOnClickListener(this);
        // The exit button and continueButton are set to opposite visibility, so exactly one of
        // them shows.
        if (isExitButtonGone) {
            this.exitButton.setVisibility(View.GONE);
        } else {
            this.exitButton.setVisibility(View.VISIBLE);
        }

        stopDownload = mPreferencesEndPoint.getBoolean("download_app_stop");
        feedbackStatus = this.mPreferencesEndPoint.getInt("feedback_status",
                0);
        recommendStatus = this.mPreferencesEndPoint.getInt("recommend_status",
                0);
        this.recommendationCompleted = mPreferencesEndPoint
                .getBoolean("recommendation_completed");
        feedbackCompleted = mPreferencesEndPoint.getBoolean("feedback_completed");

        // Any leftover feedback type and bundle name are removed so later screens start without
        // them.
        if (mPreferencesEndPoint.getInt("FEEDBACK_TYPE") != 0)
            mPreferencesEndPoint.remove("FEEDBACK_TYPE");
        if (mPreferencesEndPoint.getString("FEEDBACK_BUNDLE_NAME") != null)
            mPreferencesEndPoint.remove("FEEDBACK_BUNDLE_NAME");

        this.mLog.d(getLogTag().toString(),
                "mStopDownload=" + this.stopDownload + " recommendStatus= " + recommendStatus
                        + "FeedbackStatus= " + feedbackStatus + "RecommendationComplete"
                        + recommendationCompleted);
        // Chooses the label. With recommendation not completed, downloads not stopped and
        // recommendStatus 1, the button is widened and given the download text. Otherwise, if
        // feedback is not yet completed and both statuses are 1, feedback is marked completed now
        // and the dz text is used. In all other cases the layout's own text stays.
        if (this.recommendationCompleted != true && this.stopDownload == false
                && this.recommendStatus == 1) {
            final int widthDp = 270;
            // The dp value is converted with the display density; at a density of 2.0, 270 dp
            // becomes 540 px.
            final int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    widthDp, getResources().getDisplayMetrics());
            this.exitButton.setWidth(widthPx);
            this.exitButton.setText(R.string.dA);
        } else if (feedbackCompleted != true
                && feedbackStatus == 1
                && recommendStatus == 1) {
            this.mPreferencesEndPoint.putBoolean("feedback_completed", true);
            this.exitButton.setText(R.string.dz);
        }

        final View continueButton = findViewById(R.id.C);
        if (isExitButtonGone) {
            continueButton.setVisibility(View.VISIBLE);
        } else {
            continueButton.setVisibility(View.GONE);
        }

        final Button transferFooterButton = (Button) findViewById(R.id.ae);
        transferFooterButton.setOnClickListener(this);

        final Button transferBackButton = (Button) findViewById(R.id.bv);
        transferBackButton.setOnClickListener(this);

        checkConnectionWarning(this.mAutoConnectionHandler, true, false);
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Returning true consumes the back key, so the user cannot leave this screen that way.
        case KeyEvent.KEYCODE_BACK: {
            // This will ignore back button click. do nothing
            return true;
        }
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(final View v) {
        // Only the exit and footer buttons end the session; the back button also routes here but
        // matches neither id, so its taps do nothing.
        if ((v.getId() == R.id.ad)
                || (v.getId() == R.id.ae)) {
            // A non-null populator means an earlier tap already started shutdown, so repeat taps
            // return early.
            if (recommendationPopulator != null) {
                this.mLog.w(logTag, "Seems multiple button click events for exit");
                return;
            }
            // The label set in onCreate decides the recorded value: the download text records
            // "Finish & Download", and any other label records "Finish".
            if (exitButton.getText().toString()
                    .equals(getResources().getString(R.string.dA))) {
                setAdditionalValue("MCT_MarketingPage", "Finish & Download");
            } else {
                setAdditionalValue("MCT_MarketingPage", "Finish");
            }

            // Wi-Fi is restored and SyncDrive shut down before recommendations are populated with
            // the application context.
            restoreWifiConfig(this);
            SyncDrive.shutdown(this);

            recommendationPopulator = new AppRecommendationPopulator(
                    this.getApplicationContext(), mPreferencesEndPoint,
                    mLog, mDataCollectionWrapper,
                    mInstrumentationManager,
                    mUncaughtExceptionHelper);
            recommendationPopulator.populate();
        }
    }
}
