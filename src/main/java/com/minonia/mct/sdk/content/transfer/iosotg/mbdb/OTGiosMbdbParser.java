/*
 * Links backup files on disk to entries of a manifest parsed by Mbdb. Each entry's identifier is
 * computed by OTGiosUtil.sha1Hex from its domain, a hyphen and its relative path. Each non-empty
 * file in the root whose name passes the filter is then looked up by that identifier. The result
 * map is keyed by file name. Any exception during construction only sets the failed flag, so
 * callers should check isUsable before relying on getRecords.
 */
package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

import com.minonia.mct.sdk.content.transfer.iosotg.NoExtension40DigitHexFilenameFilter;
import com.minonia.mct.sdk.content.transfer.iosotg.OTGiosUtil;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OTGiosMbdbParser {
    /**
     * Keyed by file name. A file with no matching entry maps to null, so values must be
     * null-checked.
     */
    private Map<String, MbdbRecord> records = new HashMap<String, MbdbRecord>();
    private boolean failed;
    private File root;

    private Log log;

    public OTGiosMbdbParser(Log log, File root, String mbdbName) {
        this.root = root;
        this.log = log;
        this.log.debug("MbdbParser", "constructor(root=%s, manifest=%s)-enter", root.getName(), mbdbName);

        try {
            Mbdb mbdb = new Mbdb(new FileInputStream(new File(root, mbdbName)));
            File files[] = root.listFiles(new NoExtension40DigitHexFilenameFilter());

            // Entries with the same domain and path produce the same key, and the later one in
            // iteration order wins.
            Map<String, MbdbRecord> fileNameToRecordMap = new HashMap<>();
            int count = 0;
            Iterator<MbdbRecord> iterator = mbdb.iterator();
            while (iterator.hasNext()) {
                MbdbRecord record = iterator.next();
                // For example, domain X and path a/b are joined as X-a/b before being passed in.
                String fileId = OTGiosUtil.sha1Hex(record.getDomain() + "-" + record.getRelativePath());
                fileNameToRecordMap.put(fileId, record);
                count++;
            }

            this.log.debug("MbdbParser", "MBDB parser produced %d records.", count);
            int matchCount = 0;
            for (File file : files) {
                // Files reporting length 0, which includes files that are missing or unreadable,
                // are logged and left out of records.
                if (file.length() > 0) {
                    MbdbRecord record = fileNameToRecordMap.get(file.getName());
                    records.put(file.getName(), record);
                    if (record != null) {
                        matchCount++;
                        this.log.debug("MbdbParser", "%d. fileID=%s, domain=%s, relPath=%s", matchCount, file.getName(), record.getDomain(), record.getRelativePath());
                    } else {
                        this.log.debug("MbdbParser", "file %s does NOT have a matching MBDB record! why?", file.getName());
                    }
                }
                else {
                    this.log.debug("MbdbParser", "file %s maybe empty, length <= 0.", file.getName());
                }

            }
            this.log.debug("MbdbParser", "Files from root=%s match %d MBDB records.", root.getName(), matchCount);

        }
        catch (Exception e) {
            failed = true;
            e.printStackTrace();
        }

        this.log.debug("MbdbParser", "constructor()-exit, failed=%b", failed);
    }

    public final boolean isUsable() {
        // Uses the non-short-circuit &, so both sides are evaluated. The result is true only with
        // no failure and at least one file entry, even if every entry is null.
        return (!failed) & (records.size() > 0);
    }

    public final Map<String, MbdbRecord> getRecords() {
        return records;
    }
}
