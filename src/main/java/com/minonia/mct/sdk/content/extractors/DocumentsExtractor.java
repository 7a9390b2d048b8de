/*
 * Finds document-like files by walking the external storage directory instead of reading a media
 * cursor. It keeps regular files whose lowercased extension is in a fixed allow-list and whose
 * path passes isExcludedFile. scanFiles replaces the inherited cursor-based scan, and it collects
 * matches inside the file filter while the walk visits them.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class DocumentsExtractor extends MediaExtractor {

    final String allowedExtensions;

    public DocumentsExtractor(Context context, Log log) {
        super(context, log);
        // Entries are compared with FilenameUtils.getExtension output, which has no dot, so they
        // must be bare extensions separated only by commas.
        allowedExtensions = "pdf,xls,xlsx,doc,docx,wps,wpd,odt,ppt,pptx,pps,txt,ac3,"
                + "ai,log,dot,epub,rtf,lit,tr2,tr3,docm,dotx,wpt,et,odg,jnt,"
                + "dps,dat,swf,odp,ods,xlt,ett,ott,mobi,msg,azw,wrd,xlsm,html,xps,"
                + "xml,tr,tif,prc,pdb,m4a,flac,kf8";
    }

    @Override
    protected final Cursor queryCursor() {

        return null;
    }

    @Override
    public final String getSyncType() {
        return "document.sync";
    }

    @Override
    protected final File getFile(Cursor fileCursor) {
        String path = fileCursor.getString(getColumnIndex(fileCursor, MediaStore.Files.FileColumns.DATA));
        return new File(path);
    }

    @Override
    public final List<com.minonia.mct.sdk.transfer.File> scanFiles(final ContentProgress progress) {
        final List<com.minonia.mct.sdk.transfer.File> files = new ArrayList<com.minonia.mct.sdk.transfer.File>();
        final List<String> extensions = Arrays.asList(allowedExtensions.toLowerCase()
                .split(","));
        final List<File> folders = new ArrayList<File>();

        // Only one root is searched. A null or non-directory root is logged and skipped, which
        // gives an empty result.
        folders.add(Environment.getExternalStorageDirectory());

        for (final File folder : folders) {
            if (folder == null || !folder.isDirectory()) {
                log.warn(
                        "document.sync",
                        folder == null ? "No searchable folder (null)!!!" : "folder " + folder.getAbsolutePath() + " is not a directory!!!");
                continue;
            }

            // The list that listFiles returns is discarded, because the filter adds each match to
            // files itself. TrueFileFilter as the directory filter makes the walk descend into
            // every subdirectory.
            FileUtils.listFiles(folder, new IOFileFilter() {
                @Override
                public boolean accept(final File file) {
                    boolean result;

                    // The assignment inside the condition rejects anything that is not a regular
                    // file. Report.PDF matches because the extension is lowercased first, while a
                    // file with no extension is rejected without a log line.
                    if (result = file.isFile()) {
                        String extension = FilenameUtils.getExtension(file.getAbsolutePath());
                        result = !TextUtils.isEmpty(extension);
                        if (result) {
                            if (isExcludedFile(file) || !extensions.contains(extension.toLowerCase())) {
                                result = false;
                                log.warn("document.sync", "MediaScanner (documents) ignoring "
                                        + file.getPath());
                            }
                            else {
                                // passed all the filters
                                files.add(new com.minonia.mct.sdk.transfer.File(file.getAbsolutePath()));
                                // The total is passed as 0 because the number of matches is not
                                // known during the walk, so only the running count is meaningful.
                                progress.onProgress(new ProgressInfo(files.size(), 0));
                            }
                        }
                    }

                    return result;
                }

                @Override
                public boolean accept(final File dir, final String name) {
                    // This overload delegates to the File overload, so both apply the same rules.
                    return accept(new File(dir, name));
                }
            }, TrueFileFilter.INSTANCE);
        }

        return files;
    }
}
