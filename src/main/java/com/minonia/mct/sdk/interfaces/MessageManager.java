/*
 * Declares an empty interface; implementers need not provide any methods.
 */
package com.minonia.mct.sdk.interfaces;

public interface MessageManager {
}
