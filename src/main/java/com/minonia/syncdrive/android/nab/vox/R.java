package com.minonia.syncdrive.android.nab.vox;

public final class R {
}
