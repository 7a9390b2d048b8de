package com.bridato.lcc.mm.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The number of stored messages by type, and in all.
 */
public class MessagesCounts extends MMObject {

	private final Map<String, Long> counts = new LinkedHashMap<String, Long>();
	private long total;

	public MessagesCounts() {
		this.typeName = "messagesCounts";
	}

	public final Map<String, Long> getCounts() { return counts; }
	public final long getTotal() { return total; }
	public final void setTotal(long total) { this.total = total; }
}
