package com.minonia.thumbnails;

import com.minonia.util.Log;

/**
 * Pooled download buffers: obtain one, fill its stream, release it when decoded.
 */
class PoolableOutputStream implements Poolable<PoolableOutputStream> {

    private static final ObjectPoolFactory<PoolableOutputStream> pool =
            new ObjectPoolFactory<PoolableOutputStream>("OutputStream");

    private final ReusableByteArrayOutputStream stream = new ReusableByteArrayOutputStream(64 * 1024);

    static PoolableOutputStream obtain(Log log) {
        PoolableOutputStream result = pool.acquire(log);
        if (result == null) {
            result = new PoolableOutputStream();
        }
        result.stream.reset();
        return result;
    }

    static void release(PoolableOutputStream poolable) {
        if (poolable != null) {
            pool.release(poolable);
        }
    }

    /**
     * Frees the pooled buffers when the downloads are idle.
     */
    static void cleanPool(Log log) {
        pool.clear(log);
    }

    final ReusableByteArrayOutputStream getStream() {
        return stream;
    }
}
