package com.bridato.syncdrive.android.model.configuration;

/** Life-cycle state of the whole application, kept by ApiConfigManager. */
public enum ApplicationState {
    STARTING, RUNNING, EXITING, CRASHED
}
