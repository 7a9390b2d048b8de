package com.minonia.storage.factory;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public interface ObjectOutputStreamFactory {

    ObjectOutputStream create(OutputStream out) throws IOException;
}
