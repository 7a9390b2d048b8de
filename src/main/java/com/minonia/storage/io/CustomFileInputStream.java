package com.minonia.storage.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A FileInputStream that leaves its StreamInputCollection when closed.
 */
public class CustomFileInputStream extends FileInputStream {

    private final StreamInputCollection collection;

    public CustomFileInputStream(String path, StreamInputCollection collection) throws FileNotFoundException {
        super(path);
        this.collection = collection;
        if (collection != null) {
            collection.add(this);
        }
    }

    @Override
    public void close() throws IOException {
        if (collection != null) {
            collection.remove(this);
        }
        super.close();
    }
}
