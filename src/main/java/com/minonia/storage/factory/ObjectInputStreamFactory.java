package com.minonia.storage.factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public interface ObjectInputStreamFactory {

    ObjectInputStream create(InputStream in) throws IOException;
}
