package com.minonia.storage.factory;

import com.minonia.storage.io.CustomFileInputStream;

import java.io.FileNotFoundException;

public interface CustomFileInputStreamFactory {

    CustomFileInputStream create(String path) throws FileNotFoundException;
}
