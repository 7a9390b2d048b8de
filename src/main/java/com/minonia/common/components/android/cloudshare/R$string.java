/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.minonia.common.components.android.cloudshare;

public final class R$string {
}
