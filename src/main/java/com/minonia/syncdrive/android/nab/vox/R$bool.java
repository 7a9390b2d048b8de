/*
 * Holds one boolean resource identifier as a compile-time int constant.
 */
package com.minonia.syncdrive.android.nab.vox;

public final class R$bool {
    public static final int boolId = 0x7f0d00a3;
}
