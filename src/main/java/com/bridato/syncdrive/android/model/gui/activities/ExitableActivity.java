package com.bridato.syncdrive.android.model.gui.activities;

/** An activity that can close the whole application. */
public interface ExitableActivity {

    void finishAllActivities();
}
