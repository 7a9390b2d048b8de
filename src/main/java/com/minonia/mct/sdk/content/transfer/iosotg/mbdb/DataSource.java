/*
 * Decodes big-endian integers and length-prefixed UTF-8 strings from a byte source, counting each
 * byte consumed in position so callers can note where a value started. Subclasses supply only
 * readRaw and hasAvailable.
 */
package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

import java.io.IOException;

public abstract class DataSource implements ByteSource {

    /**
     * Count of bytes consumed so far. Mbdb reads it as a record's starting offset, so every read
     * must pass through readByte to keep it accurate.
     */
    int position = 0;

    private int readByte() throws IOException {
        position++;
        return readRaw();
    }

    /**
     * Shifts each byte in most-significant first. For example, bytes 01 02 with n=2 give 0x0102 =
     * 258. With n above 8, the earliest bytes are shifted out of the long.
     */
    public final long readBigEndian(int n) throws IOException {
        long value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 8) | (readByte() & 0xFF);
        }
        return value;
    }

    private byte[] readBytes(int n) throws IOException {
        byte bytes[] = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte) readByte();
        }
        return bytes;
    }

    // always reads six characters, whatever is asked for
    public final char[] readChars(int n) throws IOException {
        char chars[] = new char[6];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) readByte();
        }
        return chars;
    }

    public final String readString() throws IOException {
        int len = (int) readBigEndian(2);
        // A length of 0xFFFF marks a null string, and no bytes follow it.
        if (len == 0xFFFF) {
            return null;
        } else {
            byte bytes[] = readBytes(len);
            return new String(bytes, "UTF8");
        }
    }

    protected abstract int readRaw() throws IOException;
}
