package com.minonia.storage.util;

import java.io.Closeable;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
