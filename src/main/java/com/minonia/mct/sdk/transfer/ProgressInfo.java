/*
 * Mutable pair of bytes transferred and bytes expected, which transfer loops report through
 * onProgress; toString shows both values after the default object identity.
 */
package com.minonia.mct.sdk.transfer;

public class ProgressInfo {
    private long total;
    private long transferred;

    @Override
    public String toString() {
        return String.format("%s: transferred=%d, total=%d", super.toString(), transferred, total);
    }

    public final long getTotal() {
        return this.total;
    }

    public final void setTotal(long total) {
        this.total = total;
    }

    public final long getTransferred() {
        return this.transferred;
    }

    public final void setTransferred(long transferred) {
        this.transferred = transferred;
    }

    /**
     * Starts at zero transferred out of zero total.
     */
    public ProgressInfo() {
        this(0, 0);
    }

    public ProgressInfo(long transferred, long total) {
        this.transferred = transferred;
        this.total = total;
    }
}
