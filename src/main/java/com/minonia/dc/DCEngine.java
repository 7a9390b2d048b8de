package com.minonia.dc;

import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.MergedCollection;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;

/**
 * The data-collection engine: merges a source phone's collection into the target's and keeps a
 * collection on disk as its JSON form.
 */
public class DCEngine {

    /**
     * Merges the source collection into the target and returns the merge.
     */
    public MergedCollection merge(final DataCollection source, final DataCollection target) {
        final MergedCollection merged = new MergedCollection(source, target);
        merged.synchronize();
        return merged;
    }

    public void save(final DataCollection collection, final File file) throws IOException, JSONException {
        final File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        final OutputStream out = new FileOutputStream(file);
        try {
            out.write(collection.toJson().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The collection saved in the file, or an empty one when there is no file.
     */
    public DataCollection load(final File file) throws IOException, JSONException {
        if (!file.exists()) {
            return new DataCollection();
        }
        final InputStream in = new FileInputStream(file);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new DataCollection(new JSONObject(bytes.toString("UTF-8")));
        } finally {
            in.close();
        }
    }
}
