package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.minonia.util.Log;

import javax.inject.Inject;

/**
 * Base of the app's fragments: injected from the application's object graph when attached.
 */
public abstract class AbstractBaseFragment extends Fragment {

    @Inject
    public Log mLog;

    private boolean injected;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!injected) {
            ((InjectedApplication) activity.getApplication()).inject(this);
            injected = true;
        }
    }
}
