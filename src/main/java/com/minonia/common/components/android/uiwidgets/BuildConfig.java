package com.minonia.common.components.android.uiwidgets;

public final class BuildConfig {
}
