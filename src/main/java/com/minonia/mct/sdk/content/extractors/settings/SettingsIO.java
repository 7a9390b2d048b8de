package com.minonia.mct.sdk.content.extractors.settings;

import android.content.Context;

import com.minonia.mct.sdk.interfaces.ContentProgress;

/**
 * One kind of device setting that is read on the sending phone and written back on the receiving
 * phone; the category name gates it and names it in progress reports.
 */
public abstract class SettingsIO {

    protected final Context context;

    protected SettingsIO(Context context) {
        this.context = context;
    }

    public abstract void extractSettings(ContentProgress progress);

    public abstract void restoreSettings(ContentProgress progress);

    public abstract String getCategoryName();
}
