/*
 * Runnable that deletes tempFile when run; tempFile must be set before run, and any exception,
 * including a NullPointerException from an unset field, is swallowed.
 */
package com.minonia.p2p.handlers.server;

import java.io.File;

class DeleteTempFile implements Runnable {
    File tempFile;
    
    @Override
    public void run() {
        try {
            tempFile.delete();
        } catch (Exception e) {
            // ignore
        }
    }
}
