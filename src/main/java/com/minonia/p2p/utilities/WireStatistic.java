/*
 * Accumulates transferred bytes and elapsed milliseconds to report a transfer rate and to estimate
 * how long a given byte count will take. Samples arrive either as time and byte pairs through add,
 * which applies a floor speed, or from a timed operation bracketed by beginOperation and
 * commitOperation, which adds the measured time unchanged. The floor, CAPPED_SPEED, is in bytes
 * per millisecond and can only be raised above its default through setSpeedCap.
 */
package com.minonia.p2p.utilities;

import java.io.Serializable;
import java.text.DecimalFormat;

public class WireStatistic implements Serializable {
	
	private static final long serialVersionUID = -1561768403698245434L;
	public static final long OTG_DEF_CAP_SPEED = 8738;
	/**
	 * Per instance, so setSpeedCap on one statistic leaves all others, including those
	 * BandWidthCalculator creates, at the default.
	 */
	private long CAPPED_SPEED = 1789;
	
	public long getSpeedCap() {
		return CAPPED_SPEED;
	}
	
	public void setSpeedCap(long cap) {
		if (cap > 1789) {
			CAPPED_SPEED = cap;
		}
	}

	public WireStatistic() {
	}
	
	public WireStatistic(long time, long bytes) {
		addSample(time, bytes);
	}
	
	long transactionStartTime;
	
	long msPerSession;
	long sessionBytes;
	
	long lastTransferTime;
	long lastTransferBytes;
	
	public void beginOperation() {
		transactionStartTime = System.currentTimeMillis();
	}
	
	// samples without a duration or at most the capped speed count as one capped millisecond
	private void addSample(long time, long bytes) {
		// Example with the default 1789: 10,000,000 bytes in 2000 ms is 5000 per ms and is kept as
		// is, while 1,000,000 bytes in 2000 ms is 500 per ms and is replaced by 1 ms and 1789
		// bytes.
		if (time > 0 && bytes / time > CAPPED_SPEED) {
			msPerSession		+= time;
			sessionBytes	+= bytes;
		}
		else {
			msPerSession		+= 1;
			sessionBytes	+= CAPPED_SPEED;
		}
	}
	
	public long getSessionBytes() {
		return sessionBytes;
	}
	
	public synchronized void add(long time, long bytes) {
		addSample(time, bytes);
	}
	
	public synchronized void add(WireStatistic other) {
		// Folds another statistic's totals in as a single sample, so those totals face the speed
		// floor again.
		addSample(other.msPerSession, other.sessionBytes);
	}
	
	public String getAverageTransferRate() {
		return getTransferRate(msPerSession, sessionBytes);
	}
	
	// Gets a readable file size from an amount of bytes
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups is the largest power of 1024 not above size; for example, 1536 gives 1 and
        // "1.5 KB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " +        units[digitGroups];
    }
	
	String getTransferRate(long time, long bytes) {
		double seconds = time / 1000.0;
		
		return seconds == 0 ? "0 B/s" : readableFileSize((long)(bytes / seconds)) + "/s";
	}
	
	public long getSessionTime() {
		return msPerSession;
	}
	
	public void clear() {
		transactionStartTime		= 0;
		sessionBytes				= 0;
		msPerSession				= 0;
		lastTransferTime			= 0;
		lastTransferBytes			= 0;
	}
	
	public void commitOperation(long bytes) {
		// Without a preceding beginOperation the commit does nothing, and resetting the start time
		// makes a second commit a no-op.
		if (transactionStartTime != 0) {
			lastTransferTime = System.currentTimeMillis() - transactionStartTime;
			
			lastTransferBytes = bytes;
			
			sessionBytes += lastTransferBytes;
			msPerSession += lastTransferTime;
			
			transactionStartTime = 0;
		}
	}
	
	public long getBytesPerSecond() {
		return sessionBytes > 0 && msPerSession > 0 ? (long)(sessionBytes / (double)msPerSession * 1000.0) : 0; 
	}
	
	public long calculateMilliseconds(long bytes) {
		// Divides bytes by the average bytes per millisecond, and returns 0 when there is no data
		// yet. Example: 2,000,000 bytes over 1000 ms is 2000 per ms, so 10,000,000 bytes are
		// estimated at 5000 ms.
		return sessionBytes > 0 && msPerSession > 0 && bytes > 0 ? (long)(bytes / (sessionBytes / (double)msPerSession)) : 0;
	}

}
