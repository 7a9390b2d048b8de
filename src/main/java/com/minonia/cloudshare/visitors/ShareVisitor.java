/*
 * Declares an empty interface nesting an empty listener interface; neither has methods.
 */
package com.minonia.cloudshare.visitors;

public interface ShareVisitor {

    public interface OnResourceClickListener {
    }
}
