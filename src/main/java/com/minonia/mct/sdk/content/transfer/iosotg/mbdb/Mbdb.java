/*
 * Parses a stream that starts with a fixed six-character header into MbdbRecord objects, keyed by
 * the byte offset at which each record starts. The constructor checks the header, calls readRecord
 * until the source reports no more input, and then closes the stream. Iteration later walks the
 * records in hash-map order, not file order.
 */
package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Mbdb implements Iterable<MbdbRecord> {
    /**
     * Compared with the six characters read one per byte. readChars ignores its argument, so the
     * lengths agree only because both are six.
     */
    private static char[] HEADER = new char[] {'m', 'b', 'd', 'b', 0x05, 0x00};

    private Map<Integer, MbdbRecord> records = new HashMap<Integer, MbdbRecord>();
    private DataSource source;

    public Mbdb(InputStream stream) throws FileParseException, IOException {
        this.source = new InputStreamDataSource(stream);

        char[] header = this.source.readChars(HEADER.length);
        if (!Arrays.equals(header, HEADER)) {
            throw new FileParseException("mddb did not start with corrected header. Started with: " + new String(header));
        }

        // loop until all the records have been read in
        while (this.readRecord()) {

        }
        stream.close();
    }

    private boolean readRecord() throws IOException {
        boolean valid = false;

        if (this.source.hasAvailable()) {

            // The position is taken before any field is read, so the key is the record's starting
            // offset. For example, the first record right after the header gets key 6.
            int offset = this.source.position;

            String domain = this.source.readString();
            String path = this.source.readString();
            String linkTarget = this.source.readString();
            String dataHash = this.source.readString();
            // This string is read and discarded only to keep the stream aligned with the next
            // field.
            this.source.readString();

            // fields that are read past and not kept
            this.source.readBigEndian(2);
            this.source.readBigEndian(4);
            this.source.readBigEndian(4);
            this.source.readBigEndian(4);
            this.source.readBigEndian(4);
            this.source.readBigEndian(4);
            this.source.readBigEndian(4);
            this.source.readBigEndian(4);
            // The 8-byte size and the single byte read after one skipped byte are the only numeric
            // fields kept.
            long filesize = this.source.readBigEndian(8);
            this.source.readBigEndian(1);
            short fileMode = (short)this.source.readBigEndian(1);

            MbdbRecord entry = new MbdbRecord(domain, path, linkTarget, dataHash, filesize, fileMode);
            // The last byte read serves as the number of key/value string pairs that follow.
            // Exactly that many pairs must be consumed, or the next record starts misaligned.
            for (int i = 0; i < entry.getMode(); i++) {
                entry.putProperty(this.source.readString(), this.source.readString());
            }
            this.records.put(offset, entry);

            valid = true;
        }
        return valid;
    }

    @Override
    public String toString() {
        return this.records.toString();
    }

    @Override
    public Iterator<MbdbRecord> iterator() {
        return this.records.values().iterator();
    }
}
