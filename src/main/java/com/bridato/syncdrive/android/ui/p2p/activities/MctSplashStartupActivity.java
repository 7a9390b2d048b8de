/*
 * Splash screen that injects its dependencies from the application and shows the splash layout.
 * After one second it opens MobileContentTransferIntro and finishes, so Back does not return to
 * the splash.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;

import javax.inject.Inject;

public class MctSplashStartupActivity extends AppCompatActivity {
    @Inject
    protected ActivityLauncher mActivityLauncher;
    @Inject
    ApiConfigManager mApiConfigManager;

    private final int splashDelayMillis = 1000;
    /**
     * Created with the activity on its thread, so the delayed runnable runs on that same thread,
     * where starting an activity and finishing are done.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((InjectedApplication) getApplication()).inject(this);
        setContentView(R.layout.mct_splash_startup);

        Runnable o = new Runnable() {
            @Override
            public void run() {
                Intent startIntent = new Intent(MctSplashStartupActivity.this, MobileContentTransferIntro.class);
                startActivity(startIntent);
                finish();
            }
        };

        handler.postDelayed(o, splashDelayMillis);
    }
}
