package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.CustomFileInputStreamFactory;
import com.minonia.storage.io.CustomFileInputStream;
import com.minonia.storage.io.StreamInputCollection;

import java.io.FileNotFoundException;

/**
 * Every stream it opens is kept in the shared StreamInputCollection until it is closed.
 */
public class CustomFileInputStreamFactoryImpl implements CustomFileInputStreamFactory {

    private final StreamInputCollection collection;

    public CustomFileInputStreamFactoryImpl(StreamInputCollection collection) {
        this.collection = collection;
    }

    @Override
    public final CustomFileInputStream create(String path) throws FileNotFoundException {
        return new CustomFileInputStream(path, collection);
    }
}
