package com.minonia.storage;

import android.content.Context;

import com.minonia.storage.exceptions.FallbackException;
import com.minonia.storage.factory.CustomFileInputStreamFactory;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.factory.StatFsFactory;
import com.minonia.storage.io.CustomFileInputStream;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Where the application keeps its files: the configuration files (client config, carrier list,
 * SNC config) under a config directory, downloads and state under the application storage.
 * The application directory of the detected storage is used first; after a failed write
 * fallBack moves everything to the phone's private files directory.
 */
public class DataStorage {

    private static final String TAG = "DataStorage";
    private static final int BUFFER_SIZE = 8192;

    /** Set once the application start-up ran for this process. */
    public boolean started;

    private final Log log;
    private final Context context;
    private final Storage storage;
    private final StatFsFactory statFsFactory;
    private final FileFactory fileFactory;
    private final FileOutputStreamFactory fileOutputStreamFactory;
    private final CustomFileInputStreamFactory customFileInputStreamFactory;
    private final String configFileName;
    private final String secondaryConfigFileName;
    private final String sncConfigFileName;

    private String rootPath;
    private boolean fallenBack;
    private boolean publicFilesOnExternalSdCard;

    public DataStorage(Log log, Context context, Storage storage, StatFsFactory statFsFactory,
            FileFactory fileFactory, FileOutputStreamFactory fileOutputStreamFactory,
            CustomFileInputStreamFactory customFileInputStreamFactory, String configFileName,
            String secondaryConfigFileName, String sncConfigFileName) {
        this.log = log;
        this.context = context;
        this.storage = storage;
        this.statFsFactory = statFsFactory;
        this.fileFactory = fileFactory;
        this.fileOutputStreamFactory = fileOutputStreamFactory;
        this.customFileInputStreamFactory = customFileInputStreamFactory;
        this.configFileName = configFileName;
        this.secondaryConfigFileName = secondaryConfigFileName;
        this.sncConfigFileName = sncConfigFileName;
    }

    private synchronized String getRootPath() {
        if (rootPath == null) {
            resetConfigAndCachePaths(TAG, fallenBack, null);
        }
        return rootPath;
    }

    /**
     * Chooses the root again: the application directory of the detected storage, or the private
     * files directory when fallBack is true or no storage directory is known.
     */
    public final synchronized void resetConfigAndCachePaths(String tag, boolean fallBack, String backendId) {
        File root = null;
        if (!fallBack) {
            root = storage.getApplicationStorageDirectory(tag, HandsetStorageDetectionReason.READ_WRITE_ACCESS);
        }
        if (root == null) {
            root = context.getFilesDir();
        }
        if (backendId != null && backendId.length() > 0) {
            root = fileFactory.createChild(root, backendId);
        }
        root.mkdirs();
        rootPath = root.getAbsolutePath();
        log.d(TAG, "%s: resetConfigAndCachePaths(%b) -> %s", tag, fallBack, rootPath);
    }

    /**
     * After a failed write: the files go to the phone's private directory from now on.
     */
    public final synchronized void fallBack(String tag, HandsetStorageDetectionReason reason, String backendId) {
        log.w(TAG, "%s: fallBack(%s)", tag, reason);
        fallenBack = true;
        resetConfigAndCachePaths(tag, true, backendId);
    }

    private String configPath(String name) {
        File dir = fileFactory.createChild(fileFactory.createFile(getRootPath()), "config");
        dir.mkdirs();
        return fileFactory.createChild(dir, name).getAbsolutePath();
    }

    public final String getConfigFile() {
        return configPath(configFileName);
    }

    public final String getSecondaryConfigFile() {
        return configPath(secondaryConfigFileName);
    }

    public final String getSncConfigFile() {
        return configPath(sncConfigFileName);
    }

    public final CustomFileInputStream getFileInputStream(String path) throws FileNotFoundException {
        return customFileInputStreamFactory.create(path);
    }

    /**
     * Reads the whole stream into chunks added to the list, closes it and returns the byte count.
     */
    public final int saveStreamToArrayList(InputStream in, ArrayList list) throws IOException {
        int total = 0;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                byte[] chunk = new byte[read];
                System.arraycopy(buffer, 0, chunk, 0, read);
                list.add(chunk);
                total += read;
            }
        } finally {
            in.close();
        }
        return total;
    }

    /**
     * Writes the chunks that saveStreamToArrayList made; a failed write or too little free space
     * throws FallbackException.
     */
    public final void saveArrayListToFile(ArrayList list, String path, int size) throws FallbackException {
        File file = fileFactory.createFile(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (parent != null && parent.exists() && getAvailableBytes(parent.getAbsolutePath()) < size) {
            throw new FallbackException("no space left for " + path);
        }
        FileOutputStream out = null;
        try {
            out = fileOutputStreamFactory.create(path, false);
            for (Object chunk : list) {
                out.write((byte[]) chunk);
            }
            out.flush();
        } catch (IOException e) {
            throw new FallbackException("cannot write " + path, e);
        } finally {
            close(out);
        }
    }

    private long getAvailableBytes(String path) {
        try {
            android.os.StatFs statFs = statFsFactory.create(path);
            return statFs.getAvailableBytes();
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    public final String getDownloadRoot(String tag) {
        File dir = fileFactory.createChild(fileFactory.createFile(getRootPath()), "download");
        dir.mkdirs();
        log.d(TAG, "%s: getDownloadRoot %s", tag, dir);
        return dir.getAbsolutePath();
    }

    /**
     * The public Downloads directory of the phone.
     */
    public final String getPublicDownloadRoot(String tag) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        log.d(TAG, "%s: getDownloadRoot2 %s", tag, dir);
        return dir.getAbsolutePath();
    }

    public final String getMirrorPath(String tag, HandsetStorageDetectionReason reason) {
        File dir = storage.getPhoneStorageDirectory(tag, reason);
        if (dir == null) {
            dir = storage.getExternalStorageDirectory(tag, reason);
        }
        return dir == null ? null : dir.getAbsolutePath();
    }

    public final boolean getPublicFilesOnExternalSdCard() {
        return publicFilesOnExternalSdCard;
    }

    /**
     * The phone storage became read-only: public files go to the external storage from now on.
     */
    public final void backupPublicFilesToExternalStorage(String tag, String account) {
        File external = storage.getExternalStorageDirectory(tag, HandsetStorageDetectionReason.READ_WRITE_ACCESS);
        publicFilesOnExternalSdCard = external != null
                && Environment.MEDIA_MOUNTED.equals(storage.getExternalStorageState(tag,
                        HandsetStorageDetectionReason.READ_WRITE_ACCESS));
        log.d(TAG, "%s: public files of %s on external sd card: %b", tag, account, publicFilesOnExternalSdCard);
    }

    /**
     * The preview file of the account's last upload, made if missing.
     */
    public final File getUploadPreviewFile(String tag, String account) {
        File dir = fileFactory.createChild(fileFactory.createFile(getRootPath()), "preview");
        dir.mkdirs();
        return fileFactory.createChild(dir, account == null ? "upload" : account);
    }

    /**
     * Serialises the state map of a screen into the state directory, under its name.
     */
    public final void saveState(String name, Serializable state) {
        File dir = fileFactory.createChild(fileFactory.createFile(getRootPath()), "state");
        dir.mkdirs();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(fileOutputStreamFactory.create(
                    fileFactory.createChild(dir, name).getAbsolutePath(), false));
            out.writeObject(state);
        } catch (IOException e) {
            log.e(TAG, "saveState %s", e, name);
        } finally {
            close(out);
        }
    }

    /**
     * Deletes what the directory holds, and the directory itself when deleteRoot is true.
     */
    public final void cleanDirectory(String path, boolean deleteRoot) {
        File dir = fileFactory.createFile(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    cleanDirectory(child.getAbsolutePath(), true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteRoot) {
            dir.delete();
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
