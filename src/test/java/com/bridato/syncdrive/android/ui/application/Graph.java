package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import org.robolectric.RuntimeEnvironment;

/** Objects of the running application's graph, as SyncDrive gets them injected. */
public final class Graph {

    private final SyncDrive probe = new SyncDrive();

    public Graph() {
        ((SyncDriveApplication) RuntimeEnvironment.getApplication()).inject(probe);
    }

    public ApiConfigManager apiConfigManager() {
        return probe.mApiConfigManager;
    }

    public Client client() {
        return probe.mClient;
    }

    public PreferencesEndPoint preferences() {
        return probe.mPreferencesEndPoint;
    }

    public UncaughtExceptionHelper uncaughtExceptionHelper() {
        return probe.mUncaughtExceptionHelper;
    }

    public InstrumentationManager instrumentationManager() {
        return probe.mInstrumentationManager;
    }

    public ConnectivityState connectivityState() {
        return probe.mConnectivityState;
    }

    public Log log() {
        return probe.mLog;
    }
}
