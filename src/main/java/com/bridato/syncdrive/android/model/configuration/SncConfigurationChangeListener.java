package com.bridato.syncdrive.android.model.configuration;

/** Told by ApiConfigUpdater when cached configuration was replaced. */
public interface SncConfigurationChangeListener {

    void onConfigChanged(ConfigChangedType configChangedType);
}
