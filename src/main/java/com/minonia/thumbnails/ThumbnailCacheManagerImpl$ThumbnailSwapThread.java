package com.minonia.thumbnails;

/*package*/
class ThumbnailCacheManagerImpl$ThumbnailSwapThread extends Thread {
    ThumbnailCacheManagerImpl owner;

    @Override
    public void run() {
        // Drains the queue, preloading each path's hashed key into the bitmap cache, then waits
        // for a notify on swapQueue. The loop ends only after closed is set and the thread is
        // woken.
        while (!owner.closed) {
            try {
                while (owner.swapQueue.size() > 0) {
                    String path = owner.swapQueue.pop();
                    owner.bitmapCache.preload(ThumbnailCacheManagerImpl.pathMapper.hash(path));
                }
                synchronized (owner.swapQueue) {
                    if (owner.swapQueue.size() == 0) {
                        try {
                            owner.swapQueue.wait();
                        } catch (InterruptedException e) {}
                    }
                }
            } catch (Exception e) {
                owner.log.error("ThumbnailCacheManagerImpl", "run.exc: %s", e.getMessage());
            }
        }
    }

}
