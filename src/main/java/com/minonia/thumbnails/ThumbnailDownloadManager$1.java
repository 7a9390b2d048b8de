package com.minonia.thumbnails;

import java.util.concurrent.ThreadPoolExecutor;

class ThumbnailPriorityThreadPool extends ThreadPoolExecutor {
	ThumbnailDownloadManager manager;

	protected ThumbnailPriorityThreadPool() {
		// Zero core and maximum threads with a null queue make the superclass constructor throw
		// IllegalArgumentException, so this constructor cannot produce a usable pool.
		super(0, 0, 0L, null, null);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// Each finished task pushes the pool cleanup back, so it only runs after 60 seconds with
		// no task completing.
		manager.handler.removeCallbacks(manager.cleanerRunnable);
		manager.handler.postDelayed(manager.cleanerRunnable, 60000L);
	}
}
