/*
 * Gzip helpers: gzip compresses a byte array in memory, and gunzip wraps a stream for
 * decompression but passes it back unchanged when it does not start like gzip data.
 */
package com.vallevel.tools;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BCompress {

    private static boolean verbose = CoreConfig.DEBUG & false;
    
    public static byte[] gzip(final byte[] content) {
        byte[] gzipContent = null;
        // A null input returns null without compressing anything.
        if (content != null) {
             final ByteArrayOutputStream out = new ByteArrayOutputStream();

             OutputStream gzipos = null;
             
            try {
                gzipos = new GZIPOutputStream(out, 6);     
                gzipos.write(content);
            } catch (IOException e) {
                Log.e(CoreConfig.logTag, "BCompress - gzip() IOException while processing", e);
            }
            
            // Closing finishes the gzip stream and writes its trailer, so the output bytes are
            // complete only after close. If the write failed, whatever was written so far is still
            // returned.
            if (gzipos != null) {
                 try {
                    gzipos.close();
                } catch (IOException e) {
                    Log.e(CoreConfig.logTag, "BCompress - gzip() IOException while closing", e);
                }
            }
            gzipContent = out.toByteArray();
            if (verbose) Log.d(CoreConfig.logTag, "BCompress - gzip() " + content.length + " -> " + gzipContent.length);
        }
        return gzipContent;
    }
    
     
    public static InputStream gunzip(InputStream ins) {
        try {
            
            // mark and reset need a stream that supports them, so other streams are wrapped in a
            // BufferedInputStream.
            if (!ins.markSupported()) {
                ins = new BufferedInputStream(ins);
            }
            // Keep the header bytes so the stream can be rewound if it is not gzip.
            ins.mark(8192);
            try {
                // The GZIPInputStream constructor reads the header at once, so a non-gzip stream
                // fails here while ins still refers to the marked stream.
                ins = new GZIPInputStream(ins);
            } catch (IOException e) {
                Log.e(CoreConfig.logTag, "BCompress - gunzip() IOException while uncompressing", e);
                try {
                    // Rewinding to the mark gives back the bytes the header check consumed, so the
                    // caller reads the original data uncompressed.
                    ins.reset();
                } catch (IOException e2) {
                    Log.e(CoreConfig.logTag, "BCompress - gunzip() IOException while rewinding", e2);
                }
            }

        } finally {
        }
        return ins;
    }
}
