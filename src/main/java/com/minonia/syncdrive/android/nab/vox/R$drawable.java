/*
 * Holds one drawable resource identifier as a compile-time int constant.
 */
package com.minonia.syncdrive.android.nab.vox;

public final class R$drawable {
    public static final int drawableId = 0x7f0201c4;
}
