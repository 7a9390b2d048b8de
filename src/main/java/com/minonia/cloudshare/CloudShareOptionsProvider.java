/*
 * Empty interface that declares the type and has no methods.
 */
package com.minonia.cloudshare;

public interface CloudShareOptionsProvider {
}
