package com.minonia.thumbnails;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BufferedInputStream that can be pointed at another source and reused (pooled by
 * BufferedBitmapDecoder, one per FileBitmapCache).
 */
class BufferedBitmapInputStream extends BufferedInputStream implements Poolable<BufferedBitmapInputStream> {

    BufferedBitmapInputStream(InputStream in, int size) {
        super(in, size);
    }

    final void setStream(InputStream in) {
        this.in = in;
    }

    final void setInputStream(InputStream in) {
        setStream(in);
    }

    /**
     * Forgets what was buffered from the previous source.
     */
    final synchronized void resetState() {
        count = 0;
        pos = 0;
        markpos = -1;
        marklimit = 0;
    }

    final void prepare() {
        resetState();
    }

    @Override
    public void close() throws IOException {
        // Only the source is closed; the buffer stays for the next use.
        InputStream source = in;
        if (source != null) {
            source.close();
        }
    }
}
