package com.minonia.p2p.helpers;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream whose bytes are not known yet: while dripping, a read asks the callback (every
 * 250 ms) until it says to stop waiting, then serves the buffer set meanwhile.
 */
public class DripByteArrayInputStream extends InputStream {

	public interface Callback {
		/** @return true to keep waiting, false once the buffer is set (or will not be) */
		boolean shouldDrip();
	}

	private Callback callback;
	private volatile boolean dripping;
	private byte[] buffer = new byte[0];
	private int pos;

	public final void setCallback(Callback callback) {
		this.callback = callback;
	}

	public final void setBuffer(byte[] buffer) {
		this.buffer = buffer;
		this.pos = 0;
	}

	public final void setDripping(boolean dripping) {
		this.dripping = dripping;
	}

	private void waitForData() throws IOException {
		while (dripping) {
			if (callback == null || !callback.shouldDrip()) {
				dripping = false;
				break;
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	@Override
	public int read() throws IOException {
		waitForData();
		return pos < buffer.length ? buffer[pos++] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		waitForData();
		if (pos >= buffer.length) {
			return -1;
		}
		int n = Math.min(len, buffer.length - pos);
		System.arraycopy(buffer, pos, b, off, n);
		pos += n;
		return n;
	}
}
