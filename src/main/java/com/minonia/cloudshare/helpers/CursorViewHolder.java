/*
 * Declares an empty interface, so implementers gain no methods or state.
 */
package com.minonia.cloudshare.helpers;

public interface CursorViewHolder {
}
