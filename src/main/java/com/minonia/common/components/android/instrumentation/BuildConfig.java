package com.minonia.common.components.android.instrumentation;

public final class BuildConfig {
}
