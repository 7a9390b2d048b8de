package com.minonia.storage.io;

/**
 * The output streams opened through the factories and not yet closed.
 */
public class StreamOutputCollection extends StreamCollection {
}
