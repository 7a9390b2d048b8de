/*
 * Declares a listener type that has no methods.
 */
package com.minonia.android.ui.adapters;

public interface SwipePageListener {
}
