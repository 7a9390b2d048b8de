package com.bridato.syncdrive.android.model.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver whose fields are injected from the application's object graph when a broadcast
 * arrives; subclasses call super.onReceive first.
 */
public abstract class InjectedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ((InjectedApplication) context.getApplicationContext()).inject(this);
    }
}
