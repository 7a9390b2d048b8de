/*
 * Holds two xml resource identifiers as compile-time int constants.
 */
package com.minonia.syncdrive.android.nab.vox;

public final class R$xml {
    public static final int xmlIdFirst = 0x7f060009;
    public static final int xmlIdSecond = 0x7f06000c;
}
