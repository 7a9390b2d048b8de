package com.minonia.mct.sdk.net;

import android.os.SystemClock;

import java.io.Serializable;
import java.text.DecimalFormat;

public class WireStatistic implements Serializable {
    /**
     * Accumulated transfer time in ms across all committed operations and merged statistics.
     */
    long msPerSession;
    long sessionBytes;
    long transactionStartTime;

    long lastTransferTime = 0;
    long lastTransferBytes = 0;

    public WireStatistic()
    {
    }

    public WireStatistic(long _msPerSession, long _sessionBytes)
    {
        msPerSession = _msPerSession;
        sessionBytes = _sessionBytes;
    }

    /**
     * <pre>
     * Be sure to caalculate bytes overHead before begining an transaction
     *
     *  call this when you are ready to do a network transcation
     *
     *  call this to set the start time
     * </pre>
     *
     *
     */
    public void beginOperation() {
        // uptimeMillis is monotonic, so changes to the wall clock cannot skew the measured
        // duration.
        transactionStartTime = SystemClock.uptimeMillis();
    }

    /**
     * Call commitOperation after you transfer some bytes
     *
     * @param bytesTransfered
     */
    public void commitOperation(long bytesTransfered) {
        // A start time of 0 means no operation is open, so a commit without a prior beginOperation
        // is ignored. Resetting it afterwards makes a second commit a no-op too.
        if (transactionStartTime != 0) {
            long now = SystemClock.uptimeMillis();
            lastTransferTime = now - transactionStartTime;
            lastTransferBytes = bytesTransfered;
            sessionBytes += bytesTransfered;
            msPerSession += (lastTransferTime);
            transactionStartTime = 0;
        }

    }

    public long getSessionBytes()
    {
        return sessionBytes;
    }

    /**
     * given a statistic merge the values with this object
     *
     * @param _add
     */
    public synchronized void add(WireStatistic _add) {
        msPerSession += _add.msPerSession;
        sessionBytes += _add.sessionBytes;

    }

    public long getBytesPerSecond() {
        long result = 0;
        if (sessionBytes > 0 && msPerSession > 0)
        {
            // Example: 3000 bytes over 1500 ms gives 2 bytes per ms, which is 2000 bytes per
            // second.
            double dValue = (double) sessionBytes / (double) msPerSession * 1000;
            result = (long) dValue;
        }
        return result;
    }

    public long calculateMilliseconds(long bytes)
    {
        long result = 0;
        if (sessionBytes > 0 && msPerSession > 0)
        {
            // This ratio is bytes per millisecond, so the result below is in milliseconds.
            // Example: 2000 bytes over 1000 ms gives 2, and 500 bytes then takes 250 ms.
            double bytesPerSecond = (double) sessionBytes / (double) msPerSession;
            if ((bytes > 0) && (bytesPerSecond > 0))
            {
                result = (long) (bytes / bytesPerSecond);
            }
        }
        return result;
    }

    /**
     * Returns the average transfer rate of the session as a human readable string, e.g. "1.5 KB/s".
     *
     * @return - String in human readable format.
     */
    public String getAverageTransferRate() {
        return getTransferRate(msPerSession, sessionBytes);
    }

    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups picks the 1024-power unit. Example: 1536 gives log base 1024 of about 1.06,
        // truncated to 1, so the output is "1.5 KB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * The method returns the transfer rate in readable format.
     *
     * @param milliseconds - Number of milliseconds.
     * @param bytes - Size in bytes.
     * @return - String in readable format.
     */
    String getTransferRate(long milliseconds, long bytes)
    {
        // Converts to seconds. Zero time is reported as "0 B/s" to avoid dividing by zero.
        double rate = ((double) milliseconds / 1000);
        return rate == 0 ? "0 B/s" : WireStatistic.readableFileSize((long) (bytes / rate)) + "/s";
    }

    public long getSessionTime() {
        return msPerSession;
    }

    public void clear()
    {
        transactionStartTime = 0;
        sessionBytes = 0;
        msPerSession = 0;
        lastTransferTime = 0;
        lastTransferBytes = 0;
    }



}
