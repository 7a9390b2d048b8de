package com.minonia.syncdrive.android.nab.api;

/**
 * Periods over which contact activity is counted.
 */
public enum ENabActivityPeriod {
    TODAY,
    SEVENDAYS,
    THIRTYDAYS
}
