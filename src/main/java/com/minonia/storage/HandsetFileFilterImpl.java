/*
 * Decides which files a directory walk keeps. Directories pass when
 * HandsetFileBrowser.isAccessibleDirectory accepts them. Other files pass only if no path segment
 * starts with a dot and the browser knows their extension. They must also lie outside the excluded
 * storage roots and, when document exclusion is on, outside the documents content type.
 */
package com.minonia.storage;

import com.minonia.storage.configuration.ExcludePathsHelper;
import com.minonia.storage.configuration.ExcludePathsHelper.ContentType;
import com.minonia.storage.configuration.PathsConfig;

import java.io.File;
import java.io.FileFilter;

class HandsetFileFilterImpl implements FileFilter {

  private HandsetFileBrowser fileBrowser;
  private ExcludePathsHelper excludePathsHelper;
  private PathsConfig pathsConfig;
  private boolean excludeDocuments;

  HandsetFileFilterImpl(HandsetFileBrowser fileBrowser, ExcludePathsHelper excludePathsHelper,
      PathsConfig pathsConfig, boolean excludeDocuments) {
    this.fileBrowser = fileBrowser;
    this.excludePathsHelper = excludePathsHelper;
    this.pathsConfig = pathsConfig;
    this.excludeDocuments = excludeDocuments;
  }

  @Override
  public boolean accept(final File file) {
    boolean result = false;
    // Check if it is a directory
    if (file.isDirectory()) {
      result = HandsetFileBrowser.isAccessibleDirectory(file);
    } else {
      // The extension is the text after the last dot, so /sdcard/Music/song.mp3 gives mp3. A path
      // with no dot yields the whole path, since lastIndexOf returns -1 and the substring starts
      // at 0.
      final String path = file.getAbsolutePath();
      // Hidden files and files inside hidden folders are skipped
      if (!path.contains("/.")) {
        // Get file extension
        final String extension = path.substring(path.lastIndexOf(".") + 1, path.length());
        // Check if the extension is accepted by the browser
        if (fileBrowser.containsPath(extension)) {
          result = true;
          // The storage-root exclusion is checked before the document rule, so it applies whether
          // or not excludeDocuments is set.
          if (excludePathsHelper.isInStorageRoot(path, pathsConfig.getExcludedPaths())) {
            result = false;
          } else if (excludeDocuments
              && excludePathsHelper.isExcluded(path, ExcludePathsHelper.ContentType.DOCUMENTS, pathsConfig)) {
            result = false;
          }
        }
      }
    }
    return result;
  }
}
