/*
 * A BitmapDrawable that counts display and attach references and passes its bitmap to a
 * BitmapRecyclar once nothing is using it. acquire adjusts the attach count and release adjusts
 * the display count; each then runs the same check, which either counts a drawable still attached
 * or hands over a bitmap that is neither displayed nor held. The static counters are shared by
 * every instance and feed a periodic debug log.
 */
package com.minonia.thumbnails;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.minonia.util.Log;

public class RecyclingBitmapDrawable extends BitmapDrawable {

	private boolean cached;
	private int displayCount;
	private final Log log;
	private boolean recycled;
	private BitmapRecyclar recycler;
	private int holdCount;
	private int attachCount;
	/**
	 * Volatile statics shared by all drawables: totalCount counts attach calls, and recycledCount
	 * counts checks that found a drawable still attached.
	 */
	private static volatile int recycledCount;
	private static volatile int totalCount;

	public RecyclingBitmapDrawable(Log log, Resources resources, Bitmap bitmap, BitmapRecyclar br) {
		super(resources, bitmap);
		this.displayCount = 0;
		this.holdCount = 0;
		this.attachCount = 0;
		this.cached = false;
		this.recycled = false;
		this.log = log;
		this.recycler = br;
	}

	public final void acquire(boolean attached) {
		synchronized (this) {
			if (attached) {
				this.attachCount = (1 + this.attachCount);
				totalCount = 1 + totalCount;
			} else {
				this.attachCount = -1 + this.attachCount;
			}
		}
		// The recycle check runs only once the attach count falls to zero or below.
		if (this.attachCount <= 0){
			recycleIfUnused();
		}
	}

	public final void release(boolean displayed) {
		synchronized (this) {
			if (displayed) {
				this.displayCount = (1 + this.displayCount);
			} else {
				this.displayCount = -1 + this.displayCount;
			}
		}
		recycleIfUnused();
	}

	private synchronized void recycleIfUnused() {
		// Nothing happens while a display or hold reference remains, or when the bitmap is missing
		// or already recycled.
		if ((this.displayCount <= 0) && (this.holdCount <= 0) && (hasValidBitmap())) {
			// still attached: only count, otherwise hand the bitmap to the recycler
			if ((!this.cached) && ((this.cached) || (this.attachCount > 0))) {
				recycledCount = 1 + recycledCount;
				// Every 50th such count is logged with its ratio to totalCount, for example 50 of
				// 200 gives 0.25.
				if (recycledCount % 50 == 0)
					this.log.debug("RecyclingBitmapDrawable", "UI{O: %d, T: %d, rate: %s}", Integer.valueOf(recycledCount),
					        Integer.valueOf(totalCount), (double) recycledCount / totalCount);
			} else if (this.recycler != null) {
				// The flag is set before the handover, so isRecycled reports true from then on.
				this.recycled = true;
				this.recycler.recycleBitmap(getBitmap());					
			}
		}
	}

	public final synchronized boolean isRecycled() {
		return this.recycled;
	}

	private synchronized boolean hasValidBitmap() {
		boolean valid = false;
		Bitmap bitmap = getBitmap();
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				valid = true;
			} else {
				valid = false;
			}
		}
		return valid;
	}
	
}
