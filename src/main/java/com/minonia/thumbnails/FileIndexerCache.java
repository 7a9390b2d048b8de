/*
 * Persists string values under string keys in a DiskLruCache, opening the cache lazily on the
 * first read. Reads hold diskCacheLock for both the open step and the read, and writes take the
 * same lock, so all reads and writes are serialized. Writes are skipped until a read has opened
 * the cache. Values are stored as bytes in the platform default charset and read back the same
 * way.
 */
package com.minonia.thumbnails;

import android.os.Build;
import android.os.StatFs;

import com.minonia.storage.cache.DiskLruCache;
import com.minonia.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

class FileIndexerCache implements FileIndexer {
	private Log logger;
	
	// Caching
	private IndexerCacheParams cacheParams;
	/**
	 * Guards opening, reading and writing of diskCache.
	 */
	private final Object diskCacheLock = new Object();
	private boolean diskCacheStarting;
	private DiskLruCache diskCache;
	
	/**
	 * Unlike the bitmap cache, this overwrites an existing entry: its stream is only opened and
	 * closed, then a new edit replaces the value. A null editor skips the write.
	 */
	private void writeValueToDiskCache(final String key, final String data) throws IOException {
		DiskLruCache.Snapshot snapshot = diskCache.get(key);
		if (snapshot != null) {
	        InputStream in = snapshot.getInputStream(0);
	        in.close();
		}
		DiskLruCache.Editor editor = null;
		editor = diskCache.edit(key);
		if (editor != null) {
			OutputStream out = null;
			out = editor.newOutputStream(0);
		    out.write(data.getBytes());
		    editor.commit();
		    
		    out.close();
		    diskCache.flush();
		}
	}
	
	/**
	 * Returns the stored string, or null when the cache cannot be opened, the key is absent, the
	 * entry has no stream or reading fails.
	 */
	private String getValueFromDiskCache(final String key) {
		// Wait for disk cache to initialize
		synchronized (diskCacheLock) {
			while (diskCacheStarting) {
				try {
				    diskCacheLock.wait();
				} catch (final InterruptedException e) {
				}
			}
			if (diskCache == null || diskCache.isClosed()) {
				final File diskCacheDir = cacheParams.cacheRoot;
				final File cacheDir = cacheParams.cacheDir;
				 if (cacheParams.diskCacheEnabled && diskCacheDir != null) {
					 if (!diskCacheDir.exists()) {
					     diskCacheDir.mkdirs();
					 }
					 long usableSpace = 0;
					 // For platforms lower than Gingerbread, getUsableSpace isn't available
					 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					     usableSpace = diskCacheDir.getUsableSpace();
					 } else {
						 final StatFs stats = new StatFs(diskCacheDir.getPath());
						 final long blockSize = stats.getBlockSize();
						 usableSpace = stats.getAvailableBlocks() * blockSize;
					 }
					 // Opens only when free space exceeds maxSize; otherwise diskCache stays null
					 // and the next read checks again.
					 if (usableSpace > cacheParams.maxSize) {
						 try {
							 final long startTime = System.currentTimeMillis();
							 
							 diskCache = DiskLruCache.open(cacheDir, diskCacheDir,
							         1,
									 1 ,
									 cacheParams.maxSize);
							 logger.v("FileIndexerCache",
									 "Disk cache initialized, took: %dms, size: %dbytes", (System
									         .currentTimeMillis() - startTime),
									 cacheParams.maxSize);
						 } catch (final IOException e) {
							 // A null cacheRoot fails the cacheRoot check on later calls, so a
							 // failed open is not retried.
							 cacheParams.cacheRoot = null;
							 logger.v("FileIndexerCache", "initDiskCache - %s", e);
						 }
					 }
				}
			}
			diskCacheStarting = false;
			diskCacheLock.notifyAll();

			// The read stays inside diskCacheLock, so it cannot interleave with addValueToCache.
			if (diskCache != null) {
				InputStream inputStream = null;
				try {
					final DiskLruCache.Snapshot snapshot = diskCache.get(key);
					if (snapshot == null) {
						return null;
					}
					logger.v("FileIndexerCache", "Disk cache hit");
					inputStream = snapshot.getInputStream(0);
			        if (inputStream != null) {
			        	final ByteArrayOutputStream out = new ByteArrayOutputStream();
			            IOUtils.copy(inputStream, out);
			            // Buffers the whole entry in memory and decodes it with the default
			            // charset, matching getBytes in writeValueToDiskCache.
			            final String dataRead = new String(out.toByteArray());
			            out.close();
			            return dataRead;
			        }
				} catch (final IOException e) {
				    logger.v("FileIndexerCache", "getValueFromDiskCache - %s", e);
				} finally {
				    IOUtils.closeQuietly(inputStream);
				}
			}
			return null;
		}
	}

	/**
	 * A null name or value, or an unopened cache, skips the write. On an IOException the directory
	 * is recreated and the write is retried once; other exceptions are logged.
	 */
	@Override
	public final void addValueToCache(final String name, String value) {
	       if (name != null && value != null) {
	            synchronized (diskCacheLock) {
	                if (diskCache != null) {
	                    try {
	                        writeValueToDiskCache(name, value);
	                    } catch (final IOException e) {
	                        logger.v("FileIndexerCache", "try to recreate dir of cache");
	                        if (diskCache.recreateDirectory()) {
	                            try {
	                                writeValueToDiskCache(name, value);
	                            } catch(final IOException e2) {
	                                logger.v("FileIndexerCache", "addValueToCache after IO - %s", e);
	                            }
	                        }
	                        logger.v("FileIndexerCache", "addValueToCache - %s", e);
	                        e.printStackTrace();
	                    } catch (final Exception e) {
	                        logger.v("FileIndexerCache", "addValueToCache - %s", e);
	                    }
	                }
	            }
	       }
	}

	@Override
    public final String getValue(String name) {
        final String data = getValueFromDiskCache(name);
        return data;
    }
	
	/**
	 * A removal failure is printed, not passed to the caller.
	 */
	@Override
	public final void removeValue(final String name) {
		try {
			diskCache.remove(name);
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same settings as the bitmap cache parameters, without compression. cacheRoot is set to
	 * null after a failed open.
	 */
	public static class IndexerCacheParams {
        public File cacheRoot;
        public File cacheDir;
        public int maxSize;
        public boolean diskCacheEnabled;
    }
	
}
