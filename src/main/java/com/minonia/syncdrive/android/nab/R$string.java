/*
 * Empty final class with no members.
 */
package com.minonia.syncdrive.android.nab;

public final class R$string {
}
