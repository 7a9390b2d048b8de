package com.minonia.syncdrive.android.nab;

public final class R {
}
