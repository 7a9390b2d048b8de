/*
 * Holds one parsed entry: its domain, relative path, link target, digest, size and a small count
 * value, plus string properties added after construction. Only the domain, path and count have
 * getters. toString shows the path, the size and the properties.
 */
package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

import java.util.HashMap;
import java.util.Map;

public class MbdbRecord {
    private String domain;
    private String relativePath;
    private String linkTarget;
    private String digest;
    private long fileSize;
    private short mode;

    /**
     * Filled by putProperty, where a repeated key replaces the earlier value.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public MbdbRecord(String domain, String relativePath, String linkTarget, String digest, long fileSize, short mode) {
        this.domain = domain;
        this.relativePath = relativePath;
        this.linkTarget = linkTarget;
        this.digest = digest;
        this.fileSize = fileSize;
        this.mode = mode;
    }

    public final String getRelativePath() {
        return relativePath;
    }

    /**
     * Mbdb uses this value as the number of property pairs to read after the fixed fields.
     */
    public final short getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return this.relativePath + " (" + this.fileSize + ") " + this.properties.toString();
    }

    public final void putProperty(String key, String value) {
        this.properties.put(key, value);
    }

    public final String getDomain() {
        return domain;
    }
}
