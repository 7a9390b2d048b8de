package com.minonia.storage;

/**
 * Why the storage is detected: a read-write request on a read-only secondary storage is answered
 * by the official provider.
 */
public enum HandsetStorageDetectionReason {
    READ_ONLY_ACCESS,
    READ_WRITE_ACCESS
}
