/*
 * Runs thumbnail loads on an executor and keeps the number of tracked in-flight tasks bounded.
 * download submits a task at once, then, if more than maxHighPriorityTasks futures are still
 * unfinished, cancels the one whose params carry the smallest timestamp and parks those params in
 * lowPriorityTasks. Each task serves the bitmap from BitmapCache or loads it through
 * NetworkImageResourceLoader, scales it to a computed target size and caches it. In its finally
 * block it prunes finished futures and resubmits parked params when few tasks remain.
 * pendingParams makes a task for equal params wait until the earlier one finishes.
 */
package com.minonia.thumbnails;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.minonia.containers.DescriptionItem;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class ThumbnailDownloadManager
{
    /**
     * Cap on parked params; when the list is full, the entry with the smallest timestamp is
     * evicted to make room for a newly cancelled one.
     */
    private int maxLowPriorityTasks;
    /**
     * Once more than this many unfinished futures are tracked, download cancels one; it also
     * bounds how many parked params submitLowPriorityTasks resubmits.
     */
    int maxHighPriorityTasks;
    /**
     * Params of cancelled tasks waiting to be resubmitted; guarded by synchronizing on the list
     * itself.
     */
    ArrayList<ThumbnailDownloadParams> lowPriorityTasks;
    /**
     * Params whose task is currently loading; also used as the monitor that waiting tasks block
     * on.
     */
    Set<ThumbnailDownloadParams> pendingParams;

    Log log;
    BitmapCache bitmapCache;
    ThumbnailCacheManager.Downloader downloader;
    ThumbnailCachingConfig cachingConfig;

    /**
     * Used by the pool's afterExecute to reschedule cleanerRunnable.
     */
    Handler handler;

    /**
     * Submitted futures paired with their params; guarded by synchronizing on the list.
     */
    ArrayList<TaskAndParamWrapper> highPriorityTasks;
    ExecutorService executor;

    CleanerRunnable cleanerRunnable;

    /**
     * Called from a task's finally block with the number of still-tracked futures. It resubmits
     * parked params from the front of the list after sorting them with
     * ThumbnailDownloadParamsComparator. The size check outside the lock is only a fast exit; the
     * loop re-checks under the lock.
     */
    void submitLowPriorityTasks(final int numberHasNoFinished)
    {
        if (lowPriorityTasks.size() != 0) {
        	log.d("ThumbnailDownloadManager", "low P task: %d",
        			lowPriorityTasks.size());
        	
	        if (!executor.isShutdown()) {
	            synchronized (lowPriorityTasks) {
	                Collections.sort(lowPriorityTasks, new ThumbnailDownloadParamsComparator());
	
	                int submittedTasks = 0;
	                // Submits at most maxHighPriorityTasks minus the unfinished count: with a max
	                // of 5 and 2 unfinished, up to 3 parked params are resubmitted.
	                while (lowPriorityTasks.size() > 0 && submittedTasks < maxHighPriorityTasks - numberHasNoFinished) {
	                    ThumbnailDownloadParams params = lowPriorityTasks.get(0);
	                    final TaskAndParamWrapper unit = new TaskAndParamWrapper();
	                    unit.future = executor.submit(createTask(params));
	                    unit.params = params;
	                    submittedTasks++;
	
	                    // Removes the head, which is the params just submitted, so the loop
	                    // advances through the sorted list.
	                    lowPriorityTasks.remove(0);
	                    synchronized (highPriorityTasks) {
	                        highPriorityTasks.add(unit);
	                        // Keeps going only while the tracked list is under the cap; reaching
	                        // it breaks out and leaves the rest parked.
	                        if (highPriorityTasks.size() < maxHighPriorityTasks) {
	                            continue;
	                        }
	                        log.d("ThumbnailDownloadManager", "already reach max, leave now");
	                    }
	                    break;
	                }
	            }
	        }
	        else {
	        	log.e("ThumbnailDownloadManager", "download already been shut down");
	        }
        }
    }
    
    /**
     * Always returns null; the bitmap reaches callers through the cache once the task finishes.
     * The new task is tracked before cancelOldestTask runs, so it can itself be the one cancelled
     * if its timestamp is the smallest.
     */
    public final Bitmap download(final ThumbnailDownloadParams params)
    {
    	if (!executor.isShutdown()) {
		    synchronized (highPriorityTasks) {
		        final TaskAndParamWrapper unit = new TaskAndParamWrapper();
		        unit.future = executor.submit(createTask(params));
		        unit.params = params;
		        highPriorityTasks.add(unit);
		    }
    	}
    	else {
    		log.e("ThumbnailDownloadManager", "download already been shut down");
    	}
        // Runs even when the executor is shut down, so tasks that are already tracked are still
        // trimmed.
        cancelOldestTask();
        return null;
    }

    /**
     * Returns true only when a task was actually cancelled through its future.
     */
    private boolean cancelOldestTask()
    {
        // marked for culling all useless entry.
        synchronized (highPriorityTasks) {
            for (int i = 0; i < highPriorityTasks.size(); i++) {
                TaskAndParamWrapper elem = highPriorityTasks.get(i);
                if (elem != null && elem.future != null && elem.future.isDone()) {
                    // Decrementing i keeps the element that shifts into slot i from being skipped.
                    highPriorityTasks.remove(i);
                    i--;
                }
            }
            highPriorityTasks.trimToSize();
        }

        // Checked after the done futures are removed, so only unfinished tasks count toward the
        // cap.
        if (highPriorityTasks.size() > maxHighPriorityTasks) {
            TaskAndParamWrapper candidateToBeCancel = null;

            synchronized (highPriorityTasks) {
                long timestamp = Long.MAX_VALUE;
                for (final TaskAndParamWrapper runningTask : highPriorityTasks) {
                    // Picks the smallest params timestamp among tasks not yet flagged; setting the
                    // flag under the lock keeps concurrent calls from choosing the same task.
                    if (timestamp > runningTask.params.timestamp && !runningTask.cancelled) {
                        timestamp = runningTask.params.timestamp;
                        candidateToBeCancel = runningTask;
                    }
                }

                if (candidateToBeCancel != null) {
                    candidateToBeCancel.cancelled = true;
                }
            }

            if (candidateToBeCancel != null && candidateToBeCancel.future != null && candidateToBeCancel.params != null) {
                // cancel(true) interrupts a task that is running, so a task blocked in
                // pendingParams.wait returns early. It returns false if the task has already
                // completed.
                final boolean canceled = candidateToBeCancel.future.cancel(true);
                if (canceled) {
                    synchronized (lowPriorityTasks) {
                        // we need to store it in case of re-submit
                        int indexFound = -1;
                        // Three cases. If there is room and no equal params are parked, they are
                        // appended. If equal params (by equals) are parked, they are replaced by
                        // the newer ones. Otherwise the oldest entry is evicted. When the list is
                        // full, indexOf is never evaluated, so indexFound stays -1 and eviction
                        // runs even if equal params are parked.
                        if (lowPriorityTasks.size() < maxLowPriorityTasks
                                && (indexFound = lowPriorityTasks.indexOf(candidateToBeCancel.params)) == -1) {
                            lowPriorityTasks.add(candidateToBeCancel.params);
                        }
                        else if (indexFound >= 0) {
                            final ThumbnailDownloadParams oldParam = lowPriorityTasks.set(indexFound, candidateToBeCancel.params);
                            log.d("ThumbnailDownloadManager", "lPR {max: %d, curr: %d}, replacing same, prev: %d, new: %d",
                            		maxLowPriorityTasks, lowPriorityTasks.size(), oldParam.timestamp, candidateToBeCancel.params.timestamp);
                        }
                        else {
                            long oldestTimestamp = Long.MAX_VALUE;
                            ThumbnailDownloadParams oldest = null;
                            for (ThumbnailDownloadParams param : lowPriorityTasks) {
                                if (oldestTimestamp > param.timestamp) {
                                    oldestTimestamp = param.timestamp;
                                    oldest = param;
                                }
                            }

                            // oldest is null only when the list is empty yet counted as full,
                            // which means maxLowPriorityTasks is zero or less; the params are then
                            // dropped and only logged.
                            if (oldest != null) {
                                lowPriorityTasks.remove(oldest);
                                lowPriorityTasks.add(candidateToBeCancel.params);

                                log.d("ThumbnailDownloadManager", "lPR {max: %d, curr: %d}, replacing oldest, oldest: %d, new: %d",
                                		maxLowPriorityTasks, lowPriorityTasks.size(), oldest.timestamp, candidateToBeCancel.params.timestamp);
                            }
                            else {
                            	// For logging only: takes the text between "path=" and the next
                            	// '&'. For example, "x?path=a/b.jpg&w=1" gives "a/b.jpg", while a
                            	// url with no '&' after the keyword gives null.
                            	String url = null;
                            	final String keyword = "path=";
                            	int start = -1;
                            	if (candidateToBeCancel.params.url != null 
                            			&& (start = candidateToBeCancel.params.url.indexOf(keyword)) >= 0) {
                            		
                            		int end = candidateToBeCancel.params.url.indexOf('&', start);
                            		if (end > (start + keyword.length())) {
                            			url = candidateToBeCancel.params.url.substring(start + keyword.length(), end);
                            		}
                            	}

                                log.e("ThumbnailDownloadManager", "discarded, lPR {max: %d, curr: %d}, task: %s",
                                		maxLowPriorityTasks, lowPriorityTasks.size(), url);
                            }
                        }
                    }

                    log.d("ThumbnailDownloadManager", "task: %s, canceled: %b, add to low P queue.", 
                    		candidateToBeCancel.future, canceled);
                }
                else {
                    log.e("ThumbnailDownloadManager", "task: %s, can't canceled, done: %b",
                    		candidateToBeCancel.future, candidateToBeCancel.future.isDone());
                }
                return canceled;
            }
            else {
                log.e("ThumbnailDownloadManager", "Can't find oldest submitted task");
                return false;
            }
        }

        return false;
    }
    
    /**
     * Removes completed or cancelled futures and returns how many remain. Each task calls it after
     * it finishes, to decide whether to resubmit parked params.
     */
    final int pruneFinishedTasks()
    {
        synchronized (highPriorityTasks) {
            for (int i = 0; i < highPriorityTasks.size(); i++) {
                TaskAndParamWrapper elem = highPriorityTasks.get(i);
                if (elem != null && elem.future != null && elem.future.isDone()) {
                    highPriorityTasks.remove(i);
                    i--;
                }
            }
            highPriorityTasks.trimToSize();

            log.d("ThumbnailDownloadManager", "remaining high P task: %d, low P task: %d", 
            		highPriorityTasks.size(), lowPriorityTasks.size());
            return highPriorityTasks.size();
        }
    }
    
    /**
     * Each returned Callable keeps its own loader and the target size that updateTargetSize
     * writes, so concurrent tasks do not share them.
     */
    final Callable<ThumbnailDownloadParams> createTask(final ThumbnailDownloadParams params)
    {
        return new Callable<ThumbnailDownloadParams>() {
            private int targetWidth;
            private int targetHeight;
            private NetworkImageResourceLoader loader;

            @Override
            public ThumbnailDownloadParams call() throws Exception {
                return loadThumbnail();
            }

            /**
             * <p>Loads the thumbnail of the params into the {@link BitmapCache} unless it is already cached.</p>
             */
            private ThumbnailDownloadParams loadThumbnail()
            {
                // Only records whether a listener is present; its sole use is the closing log
                // line.
                boolean loadResponseCalled = false;
                final long start = System.currentTimeMillis();

                synchronized (pendingParams) {
                    // A task for equal params is already loading, so this one waits for the
                    // notifyAll in that task's finally block. An interrupt, for example from
                    // cancel(true), makes it return without loading.
                    if (pendingParams.contains(params)) {
                        try {
                            pendingParams.wait();
                        }
                        catch (InterruptedException e) {
                            pendingParams.remove(params);
                            log.d("ThumbnailDownloadManager", 
                            		"interrupted: %s", e);
                            return params;
                        }
                    }
                    // Registers these params so later tasks for equal params wait for this one.
                    pendingParams.add(params);
                }

                try {
                	final ThumbnailCacheManagerImpl.CloudLoadRequest loadRequest = params.getLoadRequest();

                	if (loadRequest != null) {
                		final String key = loadRequest.getKey();
                		// An empty key ends the task without loading anything.
                		if (!TextUtils.isEmpty(key)) {
                			BitmapDrawable bitmapDrawable = bitmapCache.loadDrawable(
                					key, loadRequest.notifiable, 0f);
                			Bitmap bitmap = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();

                			// A cache miss or a recycled bitmap triggers a load. There are three
                			// sources: the downloader's description item when the request skips
                			// the cache, the fallback item when a "share_playlist_key" extra is
                			// present, and otherwise the params url with its size limits.
                			if (bitmap == null || bitmap.isRecycled()) { 
                				if (loadRequest.isSkipCache()) {
                					bitmap = loadFromDescriptionItem(downloader.getDescriptionItem(), loadRequest);
                				} else {
                					Object playlistId = loadRequest.getExtra("share_playlist_key");
                					if (playlistId != null) {
                						bitmap = loadFromDescriptionItem(downloader.getFallbackDescriptionItem(), loadRequest);
                					} else {
                						loader = new NetworkImageResourceLoader(
                								cachingConfig, downloader, log, (BitmapRecyclar) bitmapCache);

                						bitmap = loader.loadBitmap(params.url, params.width, params.height, params.maxWidth, params.maxHeight);
                						loadRequest.targetWidth = loader.getWidth();
                						loadRequest.targetHeight = loader.getHeight();
                						// Recomputes this task's target size from the dimensions
                						// the loader reports, which decides whether the bitmap is
                						// rescaled below.
                						updateTargetSize(loadRequest);
                					}
                				}
                				
                				if (loadRequest != null && bitmap != null) { // bitmap nullable
    								// Rescales only when the target size differs. On KITKAT and
    								// later the scaled bitmap is replaced by an immutable copy.
    								if (targetHeight != bitmap.getHeight() || targetWidth != bitmap.getWidth()) {
    									bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    										bitmap = bitmap.copy(bitmap.getConfig(), false);
    									}
    								}
    								
    								if (bitmap != null) {
    									log.d("ThumbnailDownloadManager", 
    											"bitmap {w: %d, h: %d}, mutable: %b", bitmap.getWidth(), bitmap.getHeight(), bitmap.isMutable());

    									// Caches the bitmap under the request key with the
    									// request's timestamp.
    									bitmapCache.putBitmap(key, bitmap, loadRequest.getTimestamp(), 
    											loadRequest.notifiable);
    								}
    							}
            				}
                			else {
                				log.d("ThumbnailDownloadManager", "thumbnail already in cache.");
                			}

                			if (bitmap != null) {
                				if (loadRequest != null) {
                					// The listener is only read here, never invoked; the branches
                					// only set the flag and log.
                					if (loadRequest.getListener() != null) {
                						final ThumbnailCacheManager.OnLoadResponseListener listener = loadRequest.getListener();
                						if (listener != null) {
                							loadResponseCalled = true;
                						}
                						else {
                							loadResponseCalled = false;
                							log.e("ThumbnailDownloadManager", "l: %s", listener);
                						}
                					}
                					else {
                						loadResponseCalled = false;
                						log.e("ThumbnailDownloadManager", "loadRequest.listener is null");
                					}
                				}
                				else {
                					loadResponseCalled = false;
                				}
                			}
                			else {
                				loadResponseCalled = false;
                				log.e("ThumbnailDownloadManager", 
                						"data is null");
                			}
                		}
                		else {
                			log.d("ThumbnailDownloadManager", "already recycled, ignore!");
                			return params;
                		}
                	}
                	else {
                		log.d("ThumbnailDownloadManager", "loadRequest is null, ignore!");
                		return params;
                	}
                }
                catch (Throwable e) {
                	ThumbnailCacheManagerImpl.CloudLoadRequest loadRequest = params.getLoadRequest();

                	e.printStackTrace();
                	if (params.getLoadRequest() != null) {
                		loadRequest.getListener();
                	}
                	log.w("ThumbnailDownloadManager", 
                			"error handling request %s, e: %s", params.url, e);
                } finally {
                    // Wakes every waiting task. Each one then adds its own params, because a
                    // waiter does not re-check contains after waking.
                    synchronized (pendingParams) {
                        pendingParams.remove(params);
                        pendingParams.notifyAll();
                    }

                    int numberHasNoFinished  = pruneFinishedTasks();
                    // Refills only when three or fewer futures remain. With 2 remaining,
                    // submitLowPriorityTasks may submit up to maxHighPriorityTasks minus 2.
                    if (numberHasNoFinished <= 3) {
                        submitLowPriorityTasks(numberHasNoFinished);
                    }
                }

                // Same "path=" extraction as in cancelOldestTask, used only to label the timing
                // log.
                String url = null;
            	final String keyword = "path=";
            	int startIndex = -1;
            	if (params.url != null && (startIndex = params.url.indexOf(keyword)) >= 0) {
            		int end = params.url.indexOf('&', startIndex);
            		if (end > (startIndex + keyword.length())) {
            			url = params.url.substring(startIndex + keyword.length(), end);
            		}
            	}
                log.d("ThumbnailDownloadManager", 
                		"call: %s ends, took: %dms. loadResponseCalled: %b", url, (System.currentTimeMillis() - start), loadResponseCalled);

                return params;
            }

            // Sets the request size to the item's thumbnail size first, so updateTargetSize caps
            // against those bounds. It then computes the target size again from what the loader
            // actually reports.
            private Bitmap loadFromDescriptionItem(DescriptionItem descriptionItem, ThumbnailCacheManagerImpl.CloudLoadRequest loadRequest) throws ThumbnailModelException
            {
        		loadRequest.setSize(descriptionItem.getThumbnailWidth(), descriptionItem.getThumbnailHeight());
        		updateTargetSize(loadRequest);
        		
        		loader = new NetworkImageResourceLoader(cachingConfig, downloader, log, (BitmapRecyclar) bitmapCache);

				Bitmap bitmap = loader.loadBitmap(
						descriptionItem.getThumbnailUrl(), 
						descriptionItem.getThumbnailWidth(), 
						descriptionItem.getThumbnailHeight(), 
						-1, -1 /*any size*/);

				loadRequest.targetWidth = loader.getWidth();
				loadRequest.targetHeight = loader.getHeight();
				updateTargetSize(loadRequest);
				
    			return bitmap;
            }
            
            // Writes this task's targetWidth and targetHeight, capping the loader-reported size at
            // the request size. Callers must set loadRequest.targetWidth and targetHeight before
            // calling it.
            private void updateTargetSize(ThumbnailCacheManagerImpl.LoadRequest loadRequest)
            {
				// Square requests get a square target: the larger target side, capped at width. A
				// 200x200 request with a 300x240 target gives 200x200.
				if (loadRequest.width == loadRequest.height) { 
					int unified = loadRequest.targetWidth >= loadRequest.targetHeight ? loadRequest.targetWidth : loadRequest.targetHeight;
					unified = unified <= loadRequest.width ? unified : loadRequest.width;
					targetHeight = targetWidth = unified;
				} else {
					int[] nTargetInfo = new int[] {loadRequest.targetWidth, loadRequest.targetHeight};
					// Caps only the longer target side and scales the other side by the target's
					// aspect ratio, truncating. A 200x100 request with a 400x200 target gives
					// 200x100.
					if (loadRequest.targetWidth >= loadRequest.targetHeight) {
						if (loadRequest.targetWidth > loadRequest.width) {
							nTargetInfo[0] = loadRequest.width;
							nTargetInfo[1] = (int) (nTargetInfo[0] * ((double) loadRequest.targetHeight / loadRequest.targetWidth));
						}
					}
					else {
						if (loadRequest.targetHeight > loadRequest.height) {
							nTargetInfo[1] = loadRequest.height;
							nTargetInfo[0] = (int) (nTargetInfo[1] * ((double) loadRequest.targetWidth / loadRequest.targetHeight));
						}
					}
					
					log.d("ThumbnailDownloadManager", 
							"original {w: %d, h: %d}, e {w: %d, h: %d}, new {w: %d, h: %d}",
							loadRequest.targetWidth, loadRequest.targetHeight, 
							loadRequest.width, loadRequest.height, 
							nTargetInfo[0],  nTargetInfo[1]);
					
					targetWidth = nTargetInfo[0];
					targetHeight = nTargetInfo[1];
				}
            }
        };
    }

    /**
     * Fixed pool of three threads with an unbounded queue, so a submit waits in the queue rather
     * than being rejected while the pool runs. manager must be assigned before any task completes,
     * because afterExecute dereferences it.
     */
    static class ThumbnailPriorityThreadPool extends ThreadPoolExecutor {
    	ThumbnailDownloadManager manager;

    	protected ThumbnailPriorityThreadPool() {
    		// Three download threads; further tasks wait in the queue. The creator sets manager.
    		super(3, 3, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new DownloadThreadFactory());
    	}

    	@Override
    	protected void afterExecute(Runnable r, Throwable t) {
    		super.afterExecute(r, t);
    		manager.handler.removeCallbacks(manager.cleanerRunnable);
    		// Removing the pending post first restarts the 60-second delay, so the cleaner runs
    		// only after 60 seconds with no task finishing.
    		manager.handler.postDelayed(manager.cleanerRunnable, 60000L);
    	}
    }

    static class CleanerRunnable implements Runnable
    {
        private Log log;

        @Override
        public void run()
        {
            // Delegates to the shared PoolableOutputStream pool cleanup with this runnable's log.
            PoolableOutputStream.cleanPool(log);
        }
    }

    static class DownloadThreadFactory implements ThreadFactory
    {
        /**
         * Numbers the threads from 0 in creation order, for use in their names.
         */
        private final AtomicInteger threadCounter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r)
        {
            final Thread result = new Thread(r, "DownloadingThread #" + threadCounter.getAndIncrement());
            // Daemon threads do not keep the process alive. The minimum priority makes downloads
            // yield to other threads.
            result.setDaemon(true);
            result.setPriority(Thread.MIN_PRIORITY);
            return result;
        }
    }
}
