/*
 * Broadcast receiver whose onReceive accepts a null intent and checks incoming intents for a
 * "notifid" extra.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ClearNotifsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.hasExtra("notifid")) {
        }
    }

}
