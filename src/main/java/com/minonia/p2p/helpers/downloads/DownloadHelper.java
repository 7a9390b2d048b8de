package com.minonia.p2p.helpers.downloads;

import com.minonia.p2p.containers.Item;

import java.io.OutputStream;

/**
 * State of one download: the item asked for, where its bytes go, the copy buffer, and the
 * error that ended it, if any.
 */
public abstract class DownloadHelper {
	final byte[] buffer = new byte[65536];
	Item item;
	OutputStream output;
	Exception error;

	protected DownloadHelper() {
	}
}
