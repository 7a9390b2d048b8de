/*
 * Declares an empty interface, so implementers take on no methods.
 */
package com.minonia.storage.listeners;

public interface ProgressListener {
}
