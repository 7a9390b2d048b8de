/*
 * Declares an empty final class with no array resource identifiers.
 */
package com.minonia.syncdrive.android.nab.vox;

public final class R$array {
}
