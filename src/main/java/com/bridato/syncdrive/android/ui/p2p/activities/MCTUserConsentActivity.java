/*
 * Consent screen for data collection: Allow saves and records "yes", Decline saves and records
 * "no", and both then call navigateToNextScreen. isPaused tells a button press apart from leaving
 * the screen in any other way. The buttons set it before navigating so onPause skips exitApp, and
 * onResume clears it again. navigateToNextScreen opens the ATT overview when the ui_flow resource
 * is "att" (ignoring case), and the intro otherwise.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.util.ActivityHelper;

public class MCTUserConsentActivity extends ContentTransferBaseActivity {


    /**
     * Views looked up in onCreate after setContentView; the two click listeners are set on
     * allowButton and declineView.
     */
    Button allowButton;
    TextView declineView;
    TextView consentText;
    /**
     * Same text that getLogTag returns, used by the click handlers' log calls.
     */
    private static final String LOGTAG = "MCTUserConsentActivity";


    @Override
    protected final Object getLogTag() {
        return "MCTUserConsentActivity";
    }

    @Override
    public void onPause() {
        super.onPause();

        // leaving the screen without answering exits the app when configured
        if (!isPaused) {
            // isPaused is true only after a button press since the last resume, so only leaving
            // without an answer can trigger exitApp.
            if (getResources().getBoolean(R.bool.exit_app_on_pause)) {
                exitApp();
            }
        }
    }

    /**
     * Clearing isPaused on every resume means a button press from before a pause no longer
     * protects the next onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Reset the flag again
        isPaused = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_user_consent);
        setActionBarTitleRes(R.string.user_consent_title);
        // When shown, the header icons are decorative only: they cannot be focused or clicked and
        // carry the consent title as their content description.
        if(getResources().getBoolean(R.bool.show_header_icons)) {
            ImageView leftIcon = (ImageView) getWindow().getDecorView().findViewById(R.id.header_icon_left);
            leftIcon.setBackgroundResource(R.drawable.header_icon_left);
            leftIcon.setVisibility(View.VISIBLE);
            leftIcon.setFocusable(false);
            leftIcon.setClickable(false);
            leftIcon.setContentDescription(getResources().getString(R.string.user_consent_title));
            ImageView rightIcon = (ImageView) getWindow().getDecorView().findViewById(R.id.header_icon_right);
            rightIcon.setBackgroundResource(R.drawable.header_icon_right);
            rightIcon.setVisibility(View.VISIBLE);
            rightIcon.setFocusable(false);
            rightIcon.setClickable(false);
            rightIcon.setContentDescription(getResources().getString(R.string.user_consent_title));
        } else {
            hideIcons();
        }

        // get some views
        allowButton = (Button) findViewById(R.id.allow_button);
        declineView = (TextView) findViewById(R.id.decline_button);
        consentText = (TextView) findViewById(R.id.consent_text);
        // The app name is formatted into the consent string, and Html.fromHtml renders its markup
        // in the TextView.
        String largeText = getString(R.string.user_consent_text, getString(R.string.app_name));

        consentText.setText(Html.fromHtml(largeText));

        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before navigating so the onPause caused by leaving this screen does not call
                // exitApp.
                isPaused = true;
                mLog.debug(LOGTAG, "Allow Data Collection");
                // set that user consent is true

                saveUserConsent("dc_user_consent_allowed", "yes");
                // Post the event now
                recordUserConsent("yes");

                navigateToNextScreen();
            }
        });

        declineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as Allow: flag first, then save, record and navigate, so a decline
                // also leaves without exiting the app.
                isPaused = true;
                mLog.debug(LOGTAG, "Do not Allow Data Collection");
                saveUserConsent("dc_user_consent_allowed", "no");
                // Post the event now
                recordUserConsent("no");

                navigateToNextScreen();
            }
        });

    }

    /**
     * The isEmpty test and equalsIgnoreCase pick the ATT overview for "att" or "ATT"; any other
     * value, including an empty one, starts the intro through startActivityAndFinish.
     */
    public final void navigateToNextScreen(){
        String uiFlow = getResources().getString(R.string.ui_flow);
        if (!uiFlow.isEmpty() && uiFlow.equalsIgnoreCase("att")) {
            ActivityHelper.launchActivityClearTop
                    (this, ATTOverviewTransferActivity.class);
        } else {
            startActivityAndFinish(MobileContentTransferIntro.class);
        }
    }
}
