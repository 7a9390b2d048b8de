/*
 * Parses and formats byte ranges written as start or start-end, with -1 standing for an absent
 * end.
 */
package com.minonia.p2p.utilities;

/*
 * Format specification :
 * 
 * range = <start>[-<end>]
 * 
 */

public class RangeParser {
	/**
	 * Returns null for null text, for more than one dash, or for a non-numeric part; a lone number
	 * gives end -1. Example: "100-" splits into one part and yields start 100 with end -1, while
	 * "-5" has an empty first part and yields null.
	 */
	public static Range parseRange(String range) {
		Range res = null;
		
		if (range != null) {
			String[] split = range.split("-");
			
			if (split != null && split.length > 0 && split.length <= 2) {
				try {
					long start = Long.parseLong(split[0]);
					long end = split.length == 2 ? Long.parseLong(split[1]) : -1;
					
					res = new Range(start, end);
				}
				catch (NumberFormatException ex) {
				}
			}
		}
		
		return res;
	}
	
	public static String formatRange(long start, long end) {
		return start + "-" + end;
	}

	/**
	 * A byte range; an end of -1 means up to the end of the content.
	 */
	public static class Range {
		private final long start;
		private final long end;

		public Range(long start, long end) {
			this.start = start;
			this.end = end;
		}

		public final long getStart() {
			return start;
		}

		public final long getEnd() {
			return end;
		}

		@Override
		public String toString() {
			return formatRange(start, end);
		}
	}
}
