/*
 * Feeds DataSource one byte at a time from a buffered wrapper around the given stream.
 */
package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

class InputStreamDataSource extends DataSource {
    private BufferedInputStream stream;

    InputStreamDataSource(InputStream stream) {
        this.stream = new BufferedInputStream(stream);
    }

    @Override
    public final int readRaw() throws IOException {
        return stream.read();
    }

    @Override
    public final boolean hasAvailable() {
        // An IOException from available() is swallowed and reported as no more input, which ends
        // Mbdb's record loop.
        boolean result = false;
        try {
            result = stream.available() > 0;
        } catch (IOException exception) {

        }
        return result;
    }
}
