package com.minonia.p2p.helpers;

import com.minonia.p2p.common.ILogging;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * Runs a stream through a cipher, reading bufferSize bytes at a time, and calls the callback
 * each time another progressInterval bytes have gone through.
 */
public class SNCRCipherInputStream extends FilterInputStream {

	/** Told about progress while a long stream is being ciphered. */
	public interface Callback {
		void onProgress();
	}

	private final Cipher cipher;
	private final byte[] input;
	private final long progressInterval;
	private final ILogging logger;
	private final Callback callback;
	private byte[] output;
	private int outputPos;
	private boolean done;
	private long total;
	private long nextProgress;

	public SNCRCipherInputStream(InputStream in, Cipher cipher, int bufferSize, long progressInterval, ILogging logger, Callback callback) {
		super(in);
		this.cipher = cipher;
		this.input = new byte[bufferSize];
		this.progressInterval = progressInterval;
		this.nextProgress = progressInterval;
		this.logger = logger;
		this.callback = callback;
	}

	private boolean fill() throws IOException {
		while (output == null || outputPos >= output.length) {
			if (done) {
				return false;
			}
			int n = in.read(input);
			try {
				if (n == -1) {
					done = true;
					output = cipher.doFinal();
				} else {
					output = cipher.update(input, 0, n);
					total += n;
					if (callback != null && progressInterval > 0 && total >= nextProgress) {
						nextProgress += progressInterval;
						callback.onProgress();
					}
				}
			} catch (Exception e) {
				if (logger != null) {
					logger.logMessageWithException("SNCRCipherInputStream", e);
				}
				throw new IOException(e);
			}
			outputPos = 0;
			if (output == null) {
				output = new byte[0];
			}
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		if (!fill()) {
			return -1;
		}
		return output[outputPos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		int n = Math.min(len, output.length - outputPos);
		System.arraycopy(output, outputPos, b, off, n);
		outputPos += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n && read() != -1) {
			skipped++;
		}
		return skipped;
	}

	@Override
	public int available() {
		return output == null ? 0 : output.length - outputPos;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
