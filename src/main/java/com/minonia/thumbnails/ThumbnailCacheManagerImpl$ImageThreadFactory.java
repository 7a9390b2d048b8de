package com.minonia.thumbnails;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/*package*/
class ThumbnailCacheManagerImpl$ImageThreadFactory
 implements ThreadFactory {
    private AtomicInteger threadCount = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable runnable) {
        // Threads are numbered from 0, run as daemons at minimum priority, and so do not keep the
        // process alive.
        Thread thread = new Thread(runnable, "CachingThread #" + threadCount.getAndIncrement());
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
