package com.bridato.syncdrive.android.ui.p2p;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.xml.XmlApprecomendationParser;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Run when the target leaves the app: works out which of the bundled app recommendations are not
 * installed on this phone and keeps their package names under "recommended_apps" for the next
 * start.
 */
public class AppRecommendationPopulator {

    private static final String TAG = "AppRecommendationPopulator";

    private final Context context;
    private final PreferencesEndPoint preferences;
    private final Log log;
    private final DataCollectionWrapper dataCollectionWrapper;
    private final InstrumentationManager instrumentationManager;
    private final UncaughtExceptionHelper uncaughtExceptionHelper;

    public AppRecommendationPopulator(Context context, PreferencesEndPoint preferences, Log log,
            DataCollectionWrapper dataCollectionWrapper, InstrumentationManager instrumentationManager,
            UncaughtExceptionHelper uncaughtExceptionHelper) {
        this.context = context;
        this.preferences = preferences;
        this.log = log;
        this.dataCollectionWrapper = dataCollectionWrapper;
        this.instrumentationManager = instrumentationManager;
        this.uncaughtExceptionHelper = uncaughtExceptionHelper;
    }

    public final void populate() {
        XmlApprecomendationParser parser = new XmlApprecomendationParser();
        parser.parse(context.getResources(), R.xml.a);
        List<String> missing = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        for (XmlApprecomendationParser.AppModel app : parser.getAppModels()) {
            try {
                pm.getPackageInfo(app.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                missing.add(app.packageName);
            }
        }
        log.d(TAG, "populate(): %d of %d recommendations not installed", missing.size(),
                parser.getAppModels().size());
        if (preferences != null) {
            preferences.putString("recommended_apps", TextUtils.join(",", missing));
        }
    }
}
