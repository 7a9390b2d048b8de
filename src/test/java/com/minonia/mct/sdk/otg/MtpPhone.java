package com.minonia.mct.sdk.otg;

import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.ParcelFileDescriptor;

import org.apache.commons.io.FileUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for android.mtp.MtpDevice, whose work is native on a phone: the phone on the USB cable
 * as MTP shows it. Its one storage (0x10001) is a folder of this machine ({@link #storage}); each
 * file or folder gets a handle when it is first seen, and objects are read, deleted and sent there.
 */
@Implements(MtpDevice.class)
public class MtpPhone {

    public static final int STORAGE = 0x10001;

    /** The folder that the phone shows as its storage; null: no phone answers. */
    public static File storage;

    private static final List<File> objects = new ArrayList<File>();

    private static synchronized int handle(File file) {
        int index = objects.indexOf(file);
        if (index < 0) {
            objects.add(file);
            index = objects.size() - 1;
        }
        return index + 1;
    }

    private static synchronized File file(int handle) {
        return handle == 0 || handle == -1 ? storage : handle <= objects.size() ? objects.get(handle - 1) : null;
    }

    @Implementation
    protected boolean open(UsbDeviceConnection connection) {
        synchronized (MtpPhone.class) {
            objects.clear();
        }
        return storage != null;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int[] getStorageIds() {
        return new int[] {STORAGE};
    }

    @Implementation
    protected MtpStorageInfo getStorageInfo(int storageId) {
        MtpStorageInfo info = ReflectionHelpers.callConstructor(MtpStorageInfo.class);
        ReflectionHelpers.setField(info, "mStorageId", storageId);
        ReflectionHelpers.setField(info, "mFreeSpace", storage.getFreeSpace());
        return info;
    }

    @Implementation
    protected int[] getObjectHandles(int storageId, int format, int parent) {
        File folder = file(parent);
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            return null;
        }
        Arrays.sort(children);
        int[] handles = new int[children.length];
        for (int i = 0; i < children.length; i++) {
            handles[i] = handle(children[i]);
        }
        return handles;
    }

    @Implementation
    protected MtpObjectInfo getObjectInfo(int objectHandle) {
        File file = file(objectHandle);
        if (file == null || !file.exists()) {
            return null;
        }
        File parent = file.getParentFile();
        String name = file.getName().toLowerCase();
        int format = file.isDirectory() ? MtpConstants.FORMAT_ASSOCIATION
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? MtpConstants.FORMAT_EXIF_JPEG
                : name.endsWith(".png") ? MtpConstants.FORMAT_PNG
                : name.endsWith(".mp4") ? MtpConstants.FORMAT_MPEG
                : name.endsWith(".mp3") ? MtpConstants.FORMAT_MP3
                : MtpConstants.FORMAT_UNDEFINED;
        return new MtpObjectInfo.Builder()
                .setObjectHandle(objectHandle)
                .setStorageId(STORAGE)
                .setParent(parent.equals(storage) ? 0 : handle(parent))
                .setName(file.getName())
                .setFormat(format)
                .setAssociationType(file.isDirectory() ? MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER : 0)
                .setCompressedSize(file.isDirectory() ? 0 : file.length())
                .setDateModified(file.lastModified())
                .build();
    }

    @Implementation
    protected byte[] getObject(int objectHandle, int objectSize) {
        try {
            return FileUtils.readFileToByteArray(file(objectHandle));
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected boolean importFile(int objectHandle, String destPath) {
        try {
            FileUtils.copyFile(file(objectHandle), new File(destPath));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected boolean deleteObject(int objectHandle) {
        File file = file(objectHandle);
        return file != null && FileUtils.deleteQuietly(file);
    }

    /** Makes the (empty) object in its parent folder, as the phone does before its data comes. */
    @Implementation
    protected MtpObjectInfo sendObjectInfo(MtpObjectInfo info) {
        File file = new File(file(info.getParent()), info.getName());
        try {
            FileUtils.touch(file);
        } catch (IOException e) {
            return null;
        }
        return getObjectInfo(handle(file));
    }

    @Implementation
    protected boolean sendObject(int objectHandle, long size, ParcelFileDescriptor descriptor) {
        try {
            // the descriptor stays the caller's to close
            FileUtils.copyToFile(new FileInputStream(descriptor.getFileDescriptor()), file(objectHandle));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
