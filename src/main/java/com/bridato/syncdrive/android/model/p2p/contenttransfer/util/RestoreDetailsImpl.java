package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Progress of a transfer by category, in the order the categories were added; totals are the sums
 * over the categories.
 */
public class RestoreDetailsImpl implements RestoreDetails {

    private final Map<String, ItemCategory> categories = new LinkedHashMap<String, ItemCategory>();
    private long bytesPerSecond;

    @Override
    public synchronized long getTotalBytes() {
        long total = 0;
        for (ItemCategory category : categories.values()) {
            total += category.getTotalBytes();
        }
        return total;
    }

    @Override
    public synchronized long getProcessedBytes() {
        long processed = 0;
        for (ItemCategory category : categories.values()) {
            processed += category.getCompletedBytes();
        }
        return processed;
    }

    @Override
    public long getRemainingBytes() {
        return Math.max(0L, getTotalBytes() - getProcessedBytes());
    }

    @Override
    public synchronized ItemCategory[] getCategories() {
        return categories.values().toArray(new ItemCategory[categories.size()]);
    }

    @Override
    public synchronized ItemCategory getCategory(String category) {
        return categories.get(category);
    }

    @Override
    public synchronized void setCategory(String category, ItemCategory itemCategory) {
        categories.put(category, itemCategory);
    }

    public void addCategory(String category, ItemCategory itemCategory) {
        setCategory(category, itemCategory);
    }

    public synchronized void clearCategories() {
        categories.clear();
    }

    /**
     * Records the progress of a known category: completed bytes and files (an unknown category is
     * ignored). "inProgress" tells a category being transferred from one being scanned; both keep
     * their totals.
     */
    public synchronized void updateCategory(String category, boolean inProgress, long completedBytes, int completedFiles) {
        ItemCategory old = categories.get(category);
        if (old != null) {
            categories.put(category, new ItemCategory(old.getName(), old.getTotalFiles(), completedFiles,
                    old.getErrorFiles(), old.getTotalBytes(), completedBytes));
        }
    }

    public void setBytesPerSecond(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public long getBytesPerSecond() {
        return bytesPerSecond;
    }

    /** Seconds left at the last known rate, or -1 when no rate is known. */
    public long getEtaSeconds() {
        return bytesPerSecond > 0 ? getRemainingBytes() / bytesPerSecond : -1L;
    }
}
