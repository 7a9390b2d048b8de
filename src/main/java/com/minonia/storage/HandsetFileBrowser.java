package com.minonia.storage;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Browses the handset's files of the given extensions.
 */
public class HandsetFileBrowser {

    private final Set<String> extensions = new HashSet<String>();

    public HandsetFileBrowser(String... extensions) {
        for (String extension : extensions) {
            this.extensions.add(extension.toLowerCase(Locale.US));
        }
    }

    /**
     * A directory can be browsed when it is readable, listable and not hidden.
     */
    public static boolean isAccessibleDirectory(File file) {
        return file.isDirectory() && file.canRead() && !file.getName().startsWith(".") && file.list() != null;
    }

    public final boolean containsPath(String extension) {
        return extension != null && extensions.contains(extension.toLowerCase(Locale.US));
    }
}
