package com.minonia.thumbnails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A ByteArrayOutputStream whose buffer is read in place and kept between uses, with a scratch
 * buffer for BitmapFactory.Options.inTempStorage.
 */
class ReusableByteArrayOutputStream extends ByteArrayOutputStream {

    private final byte[] tempStorage = new byte[16 * 1024];

    ReusableByteArrayOutputStream(int size) {
        super(size);
    }

    final void readFrom(InputStream in) throws IOException {
        int read;
        while ((read = in.read(tempStorage)) != -1) {
            write(tempStorage, 0, read);
        }
    }

    /**
     * The backing array; only the first size() bytes are data.
     */
    final byte[] getBuffer() {
        return buf;
    }

    final byte[] getTempStorage() {
        return tempStorage;
    }
}
