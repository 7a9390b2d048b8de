package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.ObjectOutputStreamFactory;
import com.minonia.storage.io.StreamOutputCollection;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ObjectOutputStreamFactoryImpl implements ObjectOutputStreamFactory {

    private final StreamOutputCollection collection;

    public ObjectOutputStreamFactoryImpl(StreamOutputCollection collection) {
        this.collection = collection;
    }

    @Override
    public final ObjectOutputStream create(OutputStream out) throws IOException {
        ObjectOutputStream stream = new ObjectOutputStream(out);
        collection.add(stream);
        return stream;
    }
}
