/*
 * Holds three string resource identifiers as compile-time int constants in one class.
 */
package com.minonia.syncdrive.android.nab.vox;

public final class R$string {
    public static final int stringIdFirst = 0x7f080396;
    public static final int stringIdSecond = 0x7f080397;
    public static final int stringIdThird = 0x7f080398;
}
