package com.bridato.lcc.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most limit bytes of the wrapped stream (no limit when limit is 0 or less). Closing it
 * leaves the wrapped stream open, so the next chunk goes on from where this one stopped.
 */
public class BoundedInputStream extends InputStream {

	private final InputStream in;
	private long remaining;

	public BoundedInputStream(InputStream in, long limit) {
		this.in = in;
		this.remaining = limit > 0 ? limit : Long.MAX_VALUE;
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int b = in.read();
		if (b >= 0) {
			remaining--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int r = in.read(b, off, (int) Math.min(len, remaining));
		if (r > 0) {
			remaining -= r;
		}
		return r;
	}

	@Override
	public void close() {
	}
}
