package com.bridato.lcc.platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * A local file opened for reading through the platform; close may be called more than once.
 */
public class FileInputStream extends InputStream {

	private final InputStream in;

	public FileInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
