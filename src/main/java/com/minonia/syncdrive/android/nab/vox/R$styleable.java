/*
 * Holds one int array of three styleable attribute resource identifiers.
 */
package com.minonia.syncdrive.android.nab.vox;

public final class R$styleable {
    public static final int[] testDeclareId = {
        0x7f01010a, 0x7f01010b, 0x7f01010c
    };
}
