package com.minonia.p2p.handlers.server;

/**
 * The server side's answer to a ranged read; the chunked route does not serve it yet (it answers
 * 500 after asking for it), so it carries nothing.
 */
public class ChunkedResponse {
}
