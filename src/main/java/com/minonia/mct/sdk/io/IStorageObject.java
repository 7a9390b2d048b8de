package com.minonia.mct.sdk.io;

/**
 * Common root type for storage objects; it declares no methods.
 */
public interface IStorageObject {
}
