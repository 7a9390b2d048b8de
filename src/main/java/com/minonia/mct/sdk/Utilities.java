/*
 * Static helpers that look up a file's MIME type from its extension and check whether a parsed
 * header reports iOS.
 */
package com.minonia.mct.sdk;

import android.webkit.MimeTypeMap;

import com.minonia.p2p.containers.Os;
import com.minonia.p2p.helpers.HeaderParser;

import java.io.File;

/**
 * Responsible for any utilities methods
 */
public class Utilities {

    public static String getMimeType(File file) {
        MimeTypeMap type = MimeTypeMap.getSingleton();
        String name = file.getName();
        int index = name.lastIndexOf('.');
        // The extension is the text after the last dot, lowercased: "Photo.JPG" gives "jpg" and
        // "a.tar.gz" gives "gz". No dot returns "", and an unknown extension returns MimeTypeMap's
        // null.
        return index != -1 ? type.getMimeTypeFromExtension((name.substring(index + 1)).toLowerCase()) : "";
    }

    public static boolean isIosDevice(HeaderParser headerParser) {
        return headerParser.getOs() == Os.ios;
    }

}
