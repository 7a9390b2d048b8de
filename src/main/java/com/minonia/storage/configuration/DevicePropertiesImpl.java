/*
 * Derives thumbnail and display sizes, a thumbnail swap flag and the RAM size once, in the
 * constructor, from the screen layout flags, the total size of the data volume, the live display
 * and memory readings. Storage size becomes a clamped cache budget that, together with the screen
 * size class, picks one of three preset size pairs. The display's shorter side in dp can then only
 * raise the preset display size. readTotalMemory must run after context is set, because it reaches
 * the ActivityManager through it.
 */
package com.minonia.storage.configuration;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.minonia.storage.factory.StatFsFactory;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import java.io.RandomAccessFile;

public class DevicePropertiesImpl implements DeviceProperties {

	private final Context context;
	private final Log log;
	@SuppressWarnings("unused")
    private final Environment environment;
	private final StatFsFactory statFsFactory;

	private final boolean thumbnailSwapEnabled;
	private final boolean highQuality;
	/**
	 * RAM in bytes as returned by readTotalMemory, so never below 256 MiB.
	 */
	private final long ramSize;

	private int thumbnailSize = 0;
	private int displaySizeDp = 0;

	public DevicePropertiesImpl(Context context, Log log,
			Environment environment, StatFsFactory statFsFactory,
			int screenLayout, boolean highQuality) {

		this.context = context;
		this.log = log;
		this.environment = environment;
		this.statFsFactory = statFsFactory;

		boolean isScreenSizeCandidate = false;
		// Keeps only the size bits of the layout flags; small and undefined sizes leave the
		// candidate false.
		int displayCategory = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		isScreenSizeCandidate = displayCategory == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || displayCategory == Configuration.SCREENLAYOUT_SIZE_LARGE
                || displayCategory == Configuration.SCREENLAYOUT_SIZE_NORMAL;

		log.d("DevicePropertiesImpl", "mIsLargeCandidate0: %b, displayCategory: %d", isScreenSizeCandidate, displayCategory);

		// Based on the total storage size rather than the RAM size
		StatFs stat = statFsFactory.create(Environment.getDataDirectory().getPath());
		// Both factors are widened to long before multiplying, so the total size of a large volume
		// does not overflow int. This is total capacity, not free space.
		long totalBytes = (long) (stat.getBlockSize()) * (long) (stat.getBlockCount());

		int min = 5 * 1024 * 1024;
		int max = 50 * 1024 * 1024;
		// Budget example: a 2 GiB volume gives 2147483648 × 0.0125 ≈ 26843545 bytes, about 25.6
		// MiB, inside the 5 to 50 MiB clamp; volumes between 900 MiB and 4 GiB are clamped to that
		// range by the min/max.
		int current = totalBytes < 1024 * 1024 * 900                                    // Less than 900MB : min
                ? min
                : totalBytes > 4L * 1024 * 1024 * 1024                               // More than 4G : max
                ? max
                : Math.min(Math.max((int) (totalBytes * (0.0125)), min), max);        // Other cases : 1.25% of current storage

		log.d("DevicePropertiesImpl", "allowedFileCacheSize: %d", current);

		// With 1.25% scaling, 15 MiB is reached from about 1.2 GiB of total storage; a 1 GiB
		// volume yields about 12.8 MiB and falls to the 64/180 pair.
		boolean isLargeCandidate = current >= 15 * 1024 * 1024;

		isLargeCandidate = isLargeCandidate && isScreenSizeCandidate;

		log.d("DevicePropertiesImpl", "mIsLargeCandidate: %b", isLargeCandidate);

		if (isLargeCandidate) {
			if (highQuality) {
				thumbnailSize = 164;
				displaySizeDp = 360;
			} else {
				thumbnailSize = 128;
				displaySizeDp = 300;
			}
		} else {
			thumbnailSize = 64;
			displaySizeDp = 180;
		}

		// Without a window manager the preset displaySizeDp from above is kept.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			Display display = windowManager.getDefaultDisplay();
			// Try to get size on runtime
			final int screenWidth;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				// On API 13 or newer, use Display.getSize
				Point size = new Point();
				display.getSize(size);
				// Takes the shorter side in pixels so the result does not depend on orientation.
				screenWidth = size.x > size.y ? size.y : size.x;
			} else {
				screenWidth = display.getWidth() > display.getHeight() ? display.getHeight() : display.getWidth();
			}

			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			// Converts pixels to dp; e.g. a 1080 px short side at density 3.0 gives 360 dp, which
			// replaces the preset only when larger.
			int runtimeDisplayDp = (int) (screenWidth / displayMetrics.density);
			displaySizeDp = runtimeDisplayDp > displaySizeDp ? runtimeDisplayDp : displaySizeDp;
		}

		this.highQuality = highQuality;

		long ram = readTotalMemory();
		// Needs both API 11 or newer and at least 512 MiB of RAM as reported by readTotalMemory.
		thumbnailSwapEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && ram >= 512 * 1024 * 1024;

		this.ramSize = ram;
		log.d("DevicePropertiesImpl", "mThumbnailSwapEnabled: %b", thumbnailSwapEnabled);

	}

    /**
     * Reads the first line of /proc/meminfo, e.g. "MemTotal:  2048000 kB": cutting at " kB" and
     * splitting on spaces leaves the number as last token, giving 2048000 × 1024 bytes. Any
     * failure keeps the 256 MiB default. On API 16 and newer, a non-null ActivityManager's
     * totalMem replaces that value, and anything below 256 MiB is raised to 256 MiB.
     */
    @SuppressLint("NewApi")
    private long readTotalMemory() {
        String memInfoPath = "/proc/meminfo";
        String firstLine;
        String[] parts;
        final long MIN_DEFAULT_RAM_SIZE = 256 * 1024 * 1024;
        long total = MIN_DEFAULT_RAM_SIZE;
        try {
            firstLine = new RandomAccessFile(memInfoPath, "r").readLine();
            parts = firstLine.split(" kB")[0].split(" ");
            total = Long.parseLong(parts[parts.length - 1]) * 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 16, get actual total memory size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            if (am != null) {
                am.getMemoryInfo(memoryInfo);
                total = memoryInfo.totalMem; // Read from system directly
                log.d("DevicePropertiesImpl", "version 16,  memoryInfo.totalMem: %d", memoryInfo.totalMem);
            }
        }
        if (total < MIN_DEFAULT_RAM_SIZE) {
            log.d("DevicePropertiesImpl", "The read tm is less than MIN_DEFAULT_RAM_SIZE: %d, correct it now", MIN_DEFAULT_RAM_SIZE);
            total = MIN_DEFAULT_RAM_SIZE;
        }

        log.d("DevicePropertiesImpl", "ram size: %d", total);
        return total;
    }

}
