package com.vallevel.sync.client.engine.parser;

import java.io.OutputStream;

public class TOutputStream {

	public OutputStream stream;

	public String encoding;

	/** Item URI whose data goes to this stream, and the server id of that item. */
	public String locUri;

	public String serverId;

	/**
	 * Counts bytes written so far; byteLimit is kept beside it as the ceiling.
	 */
	public long bytesWritten;

	public long byteLimit;
}
