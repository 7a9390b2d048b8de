package com.bridato.syncdrive.android.model.permission;

import android.os.Handler;
import android.os.Looper;

/** Makes Handlers on the main thread. */
public class HandlerFactory {

    @javax.inject.Inject
    public HandlerFactory() {
    }

    public Handler create() {
        return new Handler(Looper.getMainLooper());
    }
}
