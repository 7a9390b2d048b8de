package com.minonia.storage.factory;

import android.os.StatFs;

public interface StatFsFactory {

    StatFs create(String path);
}
