package com.minonia.storage.factory;

import java.io.File;

public interface FileFactory {

    File createFile(String path);

    File createChild(File parent, String child);
}
