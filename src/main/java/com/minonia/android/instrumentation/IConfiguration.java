package com.minonia.android.instrumentation;

/**
 * The settings an IImplementation is initialised with.
 */
public interface IConfiguration {
}
