package com.minonia.cloudshare.visitors;

/**
 * Declares no callback methods, so an implementing listener has nothing it must override.
 */
public interface ShareVisitor$OnResourceClickListener {
}
