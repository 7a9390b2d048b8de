package com.minonia.p2p.containers;

import java.io.Serializable;

/**
 * A container used to describe objects to transfer (for a given
 * category)
 * 
 *
 */
public class TransferableCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    String name;         // The category name
    int count;           // The number of objects in the category
    long size;           // The amount of bytes in this category
    /**
     * Starts from the constructor value and only decreases through subtractRemaining.
     */
    long remaining;      // The amount remaining in this category
    /**
     * Not set by the constructor, so it starts at 0 until setTransferredFiles is called.
     */
    int transferredFiles; // Files transferred

    /**
     * Constructor
     * 
     * @param name
     *            the name of the category
     * @param count
     *            the number of object to process
     * @param size
     *            the total amount of bytes in the category
     * @param remaining
     *            the amount left to process
     */
    public TransferableCategory(String name, int count, long size, long remaining) {
        this.name = name;
        this.count = count;
        this.size = size;
        this.remaining = remaining;
    }

    /**
     * Return the name of the category
     * 
     * @return the name of the category
     */
    public String getName() {
        return name;
    }

    /**
     * Return the number of objects in this category
     * 
     * @return the number of objects in this category
     */
    public int getCount() {
        return count;
    }

    /**
     * Return the amount of bytes in this category
     * 
     * @return the amount of bytes in this category
     */
    public long getSizeInBytes() {
        return size;
    }

    /**
     * Return the amount left in this category
     * 
     * @return the amount left in this category
     */
    public long getRemaining() {
        return remaining;
    }

    /**
     * Subtract how much has been processed from what is left to process
     * 
     * @param processed
     *            the processed amount
     */
    public void subtractRemaining(long processed) {
        // This subtracts rather than assigns: remaining 500 followed by
        // subtractRemaining(200) leaves 300. Nothing stops it going below zero.
        remaining -= processed;
    }

    public int getTransferredFiles() {
        return transferredFiles;
    }

    /**
     * Plain assignment, unlike subtractRemaining; the caller passes the running total, not an
     * increment.
     */
    public void setTransferredFiles(final int transferredFiles) {
        this.transferredFiles = transferredFiles;
    }

    @Override
    public String toString() {
        String result;
        result = "TransferableCategory: ";
        result += "name=" + getName() + "; ";
        result += "count=" + getCount() + "; ";
        result += "size=" + getSizeInBytes() + "; ";
        result += "remaining=" + getRemaining() + "; ";
        result += "transferredFiles=" + getTransferredFiles() + "; ";

        return result;
    }
}
