/*
 * Zips a folder's top-level files into one archive at deflate level 0 and unzips an archive into a
 * single directory. Unzipping keeps only the last name component of each entry.
 */
package com.minonia.mct.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public final class ZipUtils {

    /**
     * Returns the length of the folder listing, which counts a skipped zip file. For example, two
     * files plus the zip itself gives 3. An empty or unlistable folder returns 0 and creates no
     * zip file.
     */
    public static int zipFiles(File filesFolder, File zipFile) throws IOException {
        File[] filesToZip;
        int numFilesToZip = 0;
        filesToZip = filesFolder.listFiles();
        if ((filesToZip != null) && (filesToZip.length > 0)) {
            numFilesToZip = filesToZip.length;
            ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            // Entries still use the deflate method, but level 0 stores the bytes without shrinking
            // them.
            zipOutputStream.setLevel(Deflater.NO_COMPRESSION);
            for (File fileToZip : filesToZip) {
                // Prevent including the zip file itself into the zip.
                if (fileToZip.getName().equals(zipFile.getName())) {
                    continue;
                }
                ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                zipOutputStream.putNextEntry(zipEntry);
                FileInputStream fileInputStream = new FileInputStream(fileToZip);
                try {
                    IOUtils.copy(fileInputStream, zipOutputStream);
                } finally {
                    fileInputStream.close();
                }
                zipOutputStream.closeEntry();
            }
            zipOutputStream.flush();
            zipOutputStream.close();
        }
        return numFilesToZip;
    }

    /**
     * Unzips a zip file into the destination directory.
     *
     * @param zipFile     The ZIP file.
     * @param destination The destination directory.
     * @throws IOException
     */
    public static void unzipFiles(File zipFile, File destination) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
        if (!destination.exists()) {
            destination.mkdirs();
        }
        ZipEntry zipEntry;
        do {
            // getNextEntry positions the stream at the next entry's data and returns null after
            // the last one, which ends the loop.
            zipEntry = zipInputStream.getNextEntry();
            if (zipEntry != null) {
                extractEntry(zipInputStream, destination, zipEntry);
            }
        } while (zipEntry != null);
        zipInputStream.close();
    }

    private static void extractEntry(final ZipInputStream is, final File location, final ZipEntry entry) throws IOException {
        // Directory parts are dropped: "photos/a.jpg" is written as destination/a.jpg, and two
        // entries sharing a last name overwrite each other in archive order.
        String fileName = new File(entry.getName()).getName();
        File file = new File(location.getAbsolutePath() + File.separator + fileName);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        byte[] bytes = new byte[4096];
        int count;
        // read returns -1 at the end of the current entry, so the loop copies just this entry's
        // bytes.
        while ((count = is.read(bytes)) > 0) {
            fileOutputStream.write(bytes, 0, count);
        }
        fileOutputStream.flush();
        fileOutputStream.close();
    }
}
