/*
 * Estimates transfer time from a sliding window of recent WireStatistic frames rather than from
 * the whole session. Samples are merged into the newest frame until that frame holds more than
 * frameSize bytes; the next sample then opens a new frame. The oldest frame is dropped once there
 * are more than frames of them. calculateMilliseconds recomputes the inherited totals from the
 * window before delegating.
 */
package com.minonia.p2p.utilities;

import java.util.ArrayList;
import java.util.List;

public class BandWidthCalculator extends WireStatistic {
	public static final int FRAMES = 5;
	static final int FRAME_SIZE = 10 * 1024 * 1024;
	
	List<WireStatistic> statistics = new ArrayList<WireStatistic>();
	
	final int frames;
	final long frameSize;
	
	public BandWidthCalculator(int frames, long frameSize, long sessionTime, long sessionSize) {
		super(sessionTime, sessionSize);
		
		statistics.add(new WireStatistic(sessionTime, sessionSize));
		
		this.frames = frames;
		this.frameSize = frameSize;
	}
	
	public BandWidthCalculator(int frames, long frameSize) {
		this(frames, frameSize, 0, 0);
	}
	
	public BandWidthCalculator() {
		this(FRAMES, FRAME_SIZE);
	}
	
	@Override
	public synchronized void add(WireStatistic stat) {
		WireStatistic current = statistics.get(statistics.size() - 1);
		
		if (current.getSessionBytes() > frameSize) {
			statistics.add(stat);
		}
		else {
			// Merging goes through a fresh WireStatistic, so the sample's time and bytes pass the
			// speed-floor rules of addSample before they are added.
			current.add(new WireStatistic(stat.getSessionTime(), stat.getSessionBytes()));
		}
		
		if (statistics.size() > frames) {
			statistics.remove(0);
		}
	}
	
	@Override
	public synchronized void add(long time, long bytes) {
		add(new WireStatistic(time, bytes));
	}
	
	@Override
	public synchronized long calculateMilliseconds(long bytes) {
		sessionBytes = 0;
		msPerSession = 0;
		
		for (WireStatistic stat:statistics) {
			sessionBytes += stat.getSessionBytes();
			msPerSession += stat.getSessionTime();
		}
		
		return super.calculateMilliseconds(bytes);
	}
	
	public int getCurrentFrames() {
		return statistics.size();
	}
}
