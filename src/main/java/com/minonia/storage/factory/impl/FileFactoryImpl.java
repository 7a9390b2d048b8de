package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.FileFactory;

import java.io.File;

public class FileFactoryImpl implements FileFactory {

    @Override
    public final File createFile(String path) {
        return new File(path);
    }

    @Override
    public final File createChild(File parent, String child) {
        return new File(parent, child);
    }
}
