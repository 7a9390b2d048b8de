/*
 * Shows an about screen whose text comes from a format resource filled with a year string and the
 * app's version name, with one button that closes the screen. The year comes from the device
 * calendar and the version from the package manager, and each falls back to a default rather than
 * failing. With a Spanish default locale, a resource flag can swap in a localized logo.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

import java.util.Calendar;
import java.util.Locale;

public class MctAboutActivity extends ContentTransferBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_about);
        setActionBarTitleRes(R.string.mct_about_title);

        hideIcons();

        final TextView about = (TextView) findViewById(R.id.about_text);
        // The year is first put into its own string resource, and that result, not the bare year,
        // fills the first slot of the text format.
        final String cYear = getCurrentYear();
        final String cYearString = getString(R.string.about_year, cYear);
        final String versionStr = getVersionName();
        final String among = String.format(getString(R.string.about_text_format), cYearString, versionStr);
        about.setText(among);

        Button accept = (Button) findViewById(R.id.accept_button);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The logo changes only when both the language check and the boolean resource pass, so a
        // build can turn the swap off through resources alone.
        String currentLanguage = Locale.getDefault().getLanguage();
        if (currentLanguage.equalsIgnoreCase("es")) {
            if (getResources().getBoolean(R.bool.localized_about_logo)) {
                ImageView imageView = (ImageView) findViewById(R.id.about_logo);
                imageView.setImageResource(R.drawable.about_logo_es);
            }
        }
    }

    private static String getCurrentYear() {
        // If getting the year throws, the method returns this empty string, and the empty string
        // then fills the year slot.
        String currentYear = "";
        try {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            currentYear = year + "";
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return currentYear;
    }

    private String getVersionName() {
        PackageInfo mtcSplashPackageInfo = null;
        try {
            mtcSplashPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // When the package lookup fails, the literal 1.0.0 is shown as the version.
        return mtcSplashPackageInfo != null ? mtcSplashPackageInfo.versionName : "1.0.0";
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_AboutPage";
    }
}
