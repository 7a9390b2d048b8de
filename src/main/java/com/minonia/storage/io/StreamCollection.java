package com.minonia.storage.io;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * The streams opened through the factories and not yet closed.
 */
public abstract class StreamCollection {

    private final List<Closeable> streams = new ArrayList<Closeable>();

    public final synchronized void add(Closeable stream) {
        streams.add(stream);
    }

    public final synchronized void remove(Closeable stream) {
        streams.remove(stream);
    }

    public final synchronized int size() {
        return streams.size();
    }

    public final synchronized void closeAll() {
        for (Closeable stream : new ArrayList<Closeable>(streams)) {
            try {
                stream.close();
            } catch (Exception e) {
                // ignored
            }
        }
        streams.clear();
    }
}
