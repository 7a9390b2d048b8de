package com.minonia.thumbnails;

import com.minonia.util.Log;

/**
 * Releases pooled output streams; scheduled by the thread pool once tasks have been idle.
 */
class CleanerRunnable implements Runnable
{
    private Log log;

    @Override
    public void run()
    {
        PoolableOutputStream.cleanPool(log);
    }
}
