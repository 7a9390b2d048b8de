package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.ObjectInputStreamFactory;
import com.minonia.storage.io.StreamInputCollection;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class ObjectInputStreamFactoryImpl implements ObjectInputStreamFactory {

    private final StreamInputCollection collection;

    public ObjectInputStreamFactoryImpl(StreamInputCollection collection) {
        this.collection = collection;
    }

    @Override
    public final ObjectInputStream create(InputStream in) throws IOException {
        ObjectInputStream stream = new ObjectInputStream(in);
        collection.add(stream);
        return stream;
    }
}
