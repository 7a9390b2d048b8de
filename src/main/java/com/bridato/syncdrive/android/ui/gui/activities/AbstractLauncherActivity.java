package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Base of the activities that the launcher can open directly (MainActivity and its subclasses).
 */
public abstract class AbstractLauncherActivity extends BaseActivity {
}
