package com.minonia.p2p.callbacks;

/**
 * Page of contact results: count and total as numbers, plus the path of the file holding the cards.
 */
public class GetContactsInfo {

	private int count;
	private int total;
	private String path;

	public GetContactsInfo(int count, int total, String path) {
		this.count = count;
		this.total = total;
		this.path = path;
	}

	public final int getCount() {
		return count;
	}

	public final String getPath() {
		return path;
	}
}
