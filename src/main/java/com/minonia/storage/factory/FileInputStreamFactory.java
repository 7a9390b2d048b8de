package com.minonia.storage.factory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public interface FileInputStreamFactory {

    FileInputStream create(String path) throws FileNotFoundException;
}
