/*
 * Empty class that declares the type and nothing else.
 */
package com.minonia.cloudshare;

public class ShareManager {
}
