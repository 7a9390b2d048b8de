package com.minonia.p2p.utilities;

/*
 * Format specification :
 * 
 * range = <start>[-<end>]
 * 
 */

public class RangeParser {
	/**
	 * "5" gives start 5 and end -1, as does "5-". "5-10" gives 5 and 10. Null, extra dashes, a
	 * leading dash or non-numbers yield null.
	 */
	public static RangeParser$Range parseRange(String range) {
		RangeParser$Range res = null;
		
		if (range != null) {
			String[] split = range.split("-");
			
			if (split != null && split.length > 0 && split.length <= 2) {
				try {
					long start = Long.parseLong(split[0]);
					long end = split.length == 2 ? Long.parseLong(split[1]) : -1;
					
					res = new RangeParser$Range(start, end);
				}
				catch (NumberFormatException ex) {
				}
			}
		}
		
		return res;
	}
	
	public static String formatRange(long start, long end) {
		// For example, (5, 10) gives "5-10", which parseRange reads back.
		return start + "-" + end;
	}
}
