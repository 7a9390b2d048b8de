package com.minonia.cloudshare.visitors;

/**
 * Empty interface with no members, so implementing it imposes no methods on a class.
 */
public interface ShareVisitor {
}
