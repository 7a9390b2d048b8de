package com.vallevel.sync.client.engine.parser;

import java.io.OutputStream;

public class TOutputStream {

	public OutputStream stream;

	public String encoding;

	/**
	 * Counts bytes written so far; byteLimit is kept beside it as the ceiling.
	 */
	public long bytesWritten;

	public long byteLimit;
}
