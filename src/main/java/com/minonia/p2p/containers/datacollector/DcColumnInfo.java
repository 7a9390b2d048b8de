package com.minonia.p2p.containers.datacollector;

/**
 * One column of a data collection record: its name, value type, maximum length and whether a
 * value is required.
 */
public class DcColumnInfo {
	public final String name;
	public final DcColumnTypes type;
	public final int size;
	public final boolean required;

	/** A column whose values have no length limit (numbers and timestamps). */
	public DcColumnInfo(String name, DcColumnTypes type, boolean required) {
		this(name, type, 0, required);
	}

	public DcColumnInfo(String name, DcColumnTypes type, int size, boolean required) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.required = required;
	}
}
