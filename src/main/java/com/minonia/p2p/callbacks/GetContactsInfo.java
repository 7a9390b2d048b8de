package com.minonia.p2p.callbacks;

/**
 * Page of contact results: count and total as numbers, plus a cursor string.
 */
public class GetContactsInfo {

	private int count;
	private int total;
	private String cursor;

	public GetContactsInfo(int count, int total, String cursor) {
		this.count = count;
		this.total = total;
		this.cursor = cursor;
	}

	public final int getCount() {
		return count;
	}

	public final String getCursor() {
		return cursor;
	}
}
