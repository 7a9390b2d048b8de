package com.minonia.p2p.containers.datacollector;

/**
 * Value types of the data collection columns.
 */
public enum DcColumnTypes {
	STRING, INTEGER, LONG, TIMESTAMP
}
