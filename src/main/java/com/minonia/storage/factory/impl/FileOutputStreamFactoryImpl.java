package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.io.StreamOutputCollection;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Every stream it opens is kept in the shared StreamOutputCollection, so all can be closed at once.
 */
public class FileOutputStreamFactoryImpl implements FileOutputStreamFactory {

    private final StreamOutputCollection collection;

    public FileOutputStreamFactoryImpl(StreamOutputCollection collection) {
        this.collection = collection;
    }

    @Override
    public final FileOutputStream create(String path, boolean append) throws FileNotFoundException {
        FileOutputStream stream = new FileOutputStream(path, append);
        collection.add(stream);
        return stream;
    }
}
