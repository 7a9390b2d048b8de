package com.minonia.mct.sdk.interfaces;

/**
 * Checked exception for remote storage failures; the constructors keep a message, a cause or both.
 */
public class RemoteStorageManager$RemoteStorageManagerException extends Exception {
        public RemoteStorageManager$RemoteStorageManagerException(String detailMessage) {
            super(detailMessage);
        }

        public RemoteStorageManager$RemoteStorageManagerException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public RemoteStorageManager$RemoteStorageManagerException(Throwable throwable) {
            super(throwable);
        }
    }
