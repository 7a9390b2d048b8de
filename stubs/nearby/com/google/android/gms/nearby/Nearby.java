package com.google.android.gms.nearby;

import android.app.Activity;

import com.google.android.gms.nearby.messages.MessagesClient;

/**
 * Stand-in for Google Play services Nearby (com.google.android.gms.nearby.Nearby): hands out the
 * in-process MessagesClient, which delivers published messages to the subscribers in this process.
 */
public final class Nearby {

    private Nearby() {
    }

    public static MessagesClient getMessagesClient(Activity activity) {
        return MessagesClient.forActivity(activity);
    }
}
