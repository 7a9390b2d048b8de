/*
 * Immutable snapshot of queue progress that can count items, bytes or both, plus an estimated time
 * remaining. The overloads fill the fields not supplied with zero, so a count-only snapshot has
 * zero bytes, and a byte-only snapshot has zero items. The remaining values are computed on each
 * call, not stored, and they are negative whenever the processed value is greater than the total.
 */
package com.minonia.mct.sdk.transfer;

import java.io.Serializable;

public class QueueProgressInfo implements Serializable {
    protected final int processedItems;
    protected final int totalItems;
    protected final long processedBytes;
    protected final long totalBytes;
    protected final long eta;

    public QueueProgressInfo(int procItems, int totItems, long procBytes, long totBytes, long eta) {
        this.processedItems = procItems;
        this.totalItems = totItems;
        this.processedBytes = procBytes;
        this.totalBytes = totBytes;
        this.eta = eta;
    }

    public QueueProgressInfo(int procItems, int totItems, long procBytes, long totBytes) {
        this(procItems, totItems, procBytes, totBytes, 0);
    }

    public QueueProgressInfo(int procItems, int totItems) {
        this(procItems, totItems, 0, 0);
    }

    /**
     * Byte-based snapshot: the item counts are zero, so getRemainingItems returns 0.
     */
    public QueueProgressInfo(long procBytes, long totBytes, long eta) {
        this(0, 0, procBytes, totBytes, eta);
    }

    public QueueProgressInfo(long procBytes, long totBytes) {
        this(procBytes, totBytes, 0);
    }

    public int getProcessedItems() {
        return processedItems;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public long getProcessedBytes() {
        return processedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getEta() {
        return eta;
    }

    /**
     * For example, 300 of 1000 bytes processed gives 700.
     */
    public long getRemainingBytes() {
        return totalBytes - processedBytes;
    }

    public long getRemainingItems() {
        return totalItems - processedItems;
    }
}
