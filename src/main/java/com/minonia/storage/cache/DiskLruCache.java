package com.minonia.storage.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A size-bounded disk cache: each key has valueCount files "key.N" in the directory. An edit is
 * written to the temporary directory and moved in on commit; when the directory grows over
 * maxSize, the least recently used entries (oldest last-modified time) are deleted.
 */
public final class DiskLruCache {

    private final File tempDirectory;
    private final File directory;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    private boolean closed;

    private DiskLruCache(File tempDirectory, File directory, int appVersion, int valueCount, long maxSize) {
        this.tempDirectory = tempDirectory;
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File tempDirectory, File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be > 0");
        }
        DiskLruCache cache = new DiskLruCache(tempDirectory == null ? directory : tempDirectory, directory,
                appVersion, valueCount, maxSize);
        if (!cache.recreateDirectory()) {
            throw new IOException("cannot create " + directory);
        }
        return cache;
    }

    /**
     * Makes the directories again if they were deleted; true when they exist.
     */
    public synchronized boolean recreateDirectory() {
        directory.mkdirs();
        tempDirectory.mkdirs();
        return directory.isDirectory() && tempDirectory.isDirectory();
    }

    private File valueFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    /**
     * The entry's values, or null if the key has no complete entry. Reading marks it as used.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        File[] files = new File[valueCount];
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueCount; i++) {
            files[i] = valueFile(key, i);
            if (!files[i].isFile()) {
                return null;
            }
        }
        for (File file : files) {
            file.setLastModified(now);
        }
        return new Snapshot(files);
    }

    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        return new Editor(key);
    }

    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        boolean removed = false;
        for (int i = 0; i < valueCount; i++) {
            removed |= valueFile(key, i).delete();
        }
        return removed;
    }

    public synchronized long size() {
        long size = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Trims the cache to maxSize.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long size = size();
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void close() {
        closed = true;
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    public final class Snapshot {

        private final File[] files;

        Snapshot(File[] files) {
            this.files = files;
        }

        public InputStream getInputStream(int index) throws FileNotFoundException {
            return new FileInputStream(files[index]);
        }
    }

    public final class Editor {

        private final String key;
        private final File[] temp = new File[valueCount];

        Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            temp[index] = new File(tempDirectory, key + "." + index + ".tmp");
            return new FileOutputStream(temp[index]);
        }

        /**
         * Moves the written values in; values not written keep their old content.
         */
        public void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                for (int i = 0; i < valueCount; i++) {
                    if (temp[i] != null) {
                        File target = valueFile(key, i);
                        target.delete();
                        if (!temp[i].renameTo(target)) {
                            throw new IOException("cannot commit " + target);
                        }
                        target.setLastModified(System.currentTimeMillis());
                    }
                }
            }
        }

        public void abort() {
            for (File file : temp) {
                if (file != null) {
                    file.delete();
                }
            }
        }
    }
}
