package com.minonia.thumbnails;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Download threads are daemon so they never keep the process alive, and run at minimum priority to
 * stay behind UI work.
 */
class DownloadThreadFactory implements ThreadFactory
{
    private final AtomicInteger threadCounter = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r)
    {
        // Names are numbered from the counter's starting value, one per thread created.
        final Thread result = new Thread(r, "DownloadingThread #" + threadCounter.getAndIncrement());
        result.setDaemon(true);
        result.setPriority(Thread.MIN_PRIORITY);
        return result;
    }
}
