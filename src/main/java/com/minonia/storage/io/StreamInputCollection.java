package com.minonia.storage.io;

/**
 * The input streams opened through the factories and not yet closed.
 */
public class StreamInputCollection extends StreamCollection {
}
