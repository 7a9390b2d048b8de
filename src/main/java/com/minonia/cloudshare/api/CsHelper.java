package com.minonia.cloudshare.api;

/**
 * Placeholder type with no members.
 */
public class CsHelper {
}
