package com.minonia.scope;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a folder of the application's assets into a folder of the same name under the root
 * (the files directory), leaving files that are already there.
 */
public class ResourceManager {

    private final String rootPath;
    private final Context context;

    public ResourceManager(String rootPath, Context context) {
        this.rootPath = rootPath;
        this.context = context;
    }

    /**
     * @param assetPath folder in the assets
     * @param depth nesting level of assetPath (0 for a top folder); kept for the recursion
     * @return the number of files copied
     */
    public final int copyAssetsIfMissing(String assetPath, int depth) {
        final AssetManager assets = context.getAssets();
        int copied = 0;
        try {
            final String[] names = assets.list(assetPath);
            if (names == null || names.length == 0) {
                return copyFile(assets, assetPath) ? 1 : 0;
            }
            new File(rootPath, assetPath).mkdirs();
            for (String name : names) {
                copied += copyAssetsIfMissing(assetPath + "/" + name, depth + 1);
            }
        } catch (IOException e) {
            // an asset folder that cannot be listed copies nothing
        }
        return copied;
    }

    private boolean copyFile(AssetManager assets, String assetPath) {
        final File target = new File(rootPath, assetPath);
        if (target.exists()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(assetPath);
            target.getParentFile().mkdirs();
            out = new FileOutputStream(target);
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            target.delete();
            return false;
        } finally {
            close(in);
            close(out);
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
