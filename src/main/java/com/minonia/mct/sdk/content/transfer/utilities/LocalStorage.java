/*
 * Resolves a relative path against a fixed base directory by joining them with the platform
 * separator. For example, /data and a.txt give /data/a.txt on Unix.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.mct.sdk.io.ILocalStorage;

import java.io.File;

public class LocalStorage implements ILocalStorage {
    final String basePath;

    public LocalStorage(String basePath) {
        this.basePath = basePath;
    }

    @Override
    public final String getLocalPath(String path) {
        return basePath + File.separator + path;
    }
}
