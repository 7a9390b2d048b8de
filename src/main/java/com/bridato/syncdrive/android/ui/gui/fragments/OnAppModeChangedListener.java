package com.bridato.syncdrive.android.ui.gui.fragments;

/** Told by its activity when the application's mode (e.g. stand-alone or not) changes. */
public interface OnAppModeChangedListener {

    void onAppModeChanged();
}
