package com.minonia.storage.factory.impl;

import android.os.StatFs;

import com.minonia.storage.factory.StatFsFactory;

public class StatFsFactoryImpl implements StatFsFactory {

    @Override
    public final StatFs create(String path) {
        return new StatFs(path);
    }
}
