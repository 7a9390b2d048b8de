package com.bridato.lcc.io;

import com.bridato.http.Hex;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Feeds every byte read or skipped into a running digest. getChecksum() gives the hex digest of
 * the bytes so far; finishChecksum() ends the digest and gives the hex digest of all of them.
 */
public class ChecksumInputStream extends InputStream {

	private final InputStream in;
	private final MessageDigest digest;

	public ChecksumInputStream(InputStream in, Platform platform, String algorithm) {
		this.in = in;
		this.digest = platform.getMessageDigest(algorithm);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) {
			digest.update(new byte[] { (byte) b }, 0, 1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int r = in.read(b, off, len);
		if (r > 0) {
			digest.update(b, off, r);
		}
		return r;
	}

	/** Skips by reading, so the skipped bytes count in the digest. */
	@Override
	public long skip(long n) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		while (done < n) {
			int r = read(buf, 0, (int) Math.min(buf.length, n - done));
			if (r <= 0) {
				break;
			}
			done += r;
		}
		return done;
	}

	public String getChecksum() {
		return Hex.encode(digest.copy().digest(), false);
	}

	public String finishChecksum() {
		return Hex.encode(digest.digest(), false);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
