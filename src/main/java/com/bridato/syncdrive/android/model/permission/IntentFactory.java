package com.bridato.syncdrive.android.model.permission;

import android.content.Intent;

/** Makes the Intents that carry permission results. */
public class IntentFactory {

    @javax.inject.Inject
    public IntentFactory() {
    }

    public static Intent createIntent() {
        return new Intent();
    }
}
