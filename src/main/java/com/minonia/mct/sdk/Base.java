/*
 * Abstract base that keeps the Context and Log given to its constructor for subclasses.
 */
package com.minonia.mct.sdk;

import android.content.Context;

import com.minonia.util.Log;

public abstract class Base {
    protected final Context context;

    protected final Log log;

    public Base(Context context, Log log) {
        this.context = context;
        this.log = log;
    }
}
