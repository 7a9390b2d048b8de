/*
 * Keeps a bounded, synchronized FIFO pool of reusable objects: release appends and drops the
 * oldest entry when the pool is full, and acquire takes the oldest entry or returns null when the
 * pool is empty. Acquire calls and reuses are counted for periodic debug logging.
 */
package com.minonia.thumbnails;

import com.minonia.util.Log;

import java.util.ArrayList;

public class ObjectPoolFactory<T> {
	private ArrayList<T> pool;
	public ObjectPoolFactory(String name){
		// Field initializers run before the constructor body, so the initial capacity is the
		// default limit of 20.
		this.pool = new ArrayList<T>(this.maxSize);
		this.poolName = name;
	}

	public final synchronized void release(T obj) {
		int size = this.pool.size();
		int limit = this.maxSize;
		// With a limit of 7 and 7 objects held, the entry at index 0 is dropped before the new one
		// is added, so the size stays at 7.
		if(size >= limit){
			int oldest = 0;
			this.pool.remove(oldest);			
		}
		
		this.pool.add(obj);
	}

	public final synchronized T acquire(Log log) {
		// Every call is counted, including those that find the pool empty, so the logged rate is
		// reuses over all requests.
		this.acquireCount = (1 + this.acquireCount);
		Object result = null;
		if (this.pool.size() == 0){
			result = null;
		}
		else {
			// reuses are only counted while a log is given
			if (log != null) {
				int count = this.reuseCount = 1 + this.reuseCount;
				int remainder = count % 500;
				if (remainder == 0){
					Object[] args = new Object[4];
					args[0] = this.poolName;
					args[1] = Integer.valueOf(this.acquireCount);
					args[2] = Integer.valueOf(count);
					if (this.acquireCount != 0){
						Double rate = Double.valueOf((double) this.reuseCount / this.acquireCount);
						args[3] = rate;
					}
					else { 
						args[3] = "N/A";
					}
					log.debug("ObjectPoolFactory", "%s: {aC: %d, rC: %d, r: %s}", args);
				}
			}
			// Removing index 0 hands out the object released earliest.
			result = this.pool.remove(0);
		}
		
		return(T) result;
	}

	// the limit is always set to 7, whatever size is passed
	public final synchronized void setMaxSize(int size) {
		this.maxSize = 7;
	}

	public final synchronized void clear(Log log) {
		if (log != null)
			log.debug("ObjectPoolFactory", "clear, %s.poolSize: %d", this.poolName, Integer.valueOf(this.pool.size()));
		this.pool.clear();
	}

	private int maxSize = 20;
	String poolName;
	private int acquireCount = 0;
	private int reuseCount = 0;
}
