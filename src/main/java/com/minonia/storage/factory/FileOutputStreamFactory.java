package com.minonia.storage.factory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public interface FileOutputStreamFactory {

    FileOutputStream create(String path, boolean append) throws FileNotFoundException;
}
