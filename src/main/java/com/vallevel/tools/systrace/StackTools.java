package com.vallevel.tools.systrace;

public class StackTools {
	/**
	 * Walks the current stack: after a frame of a method named "caller" and the
	 * frame following it, takes the first com.vallevel frame and the next
	 * com.vallevel frame from another file.
	 * e.g. <CalledFile.java:21 <<< CallerFile.java:22>
	 * It helps to trace the caller of a method which is called from different places
	 * @return the location string, or null if not found
	 */
	public static String getCallerLocation() {
		// Element 0 is usually the frame of getStackTrace itself, so the scan starts from that
		// frame.
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		int status = 0;
		String fictionName = null;
		int lineNumber = 0;
		for (StackTraceElement elt : elements) {
			switch (status) {
			// State 0 skips frames until one belongs to a method named "caller".
			case 0: {
				if (elt.getMethodName().equals("caller")) {
					status++;
				}
				break;
			}
			// State 1 skips exactly one frame, whatever its class is.
			case 1: {
				status++;
				break;
			}
			// State 2 records the first com.vallevel frame as the called location.
			case 2: {
				if (elt.getClassName().startsWith("com.vallevel.")) {
					fictionName = elt.getFileName();
					lineNumber = elt.getLineNumber();
					status++;
				}
				break;
			}
			case 3: {
				if (elt.getClassName().startsWith("com.vallevel.")) {
					String callerName = elt.getFileName();
					// Frames from the same file are passed over, so calls made within one file do
					// not count as the caller.
					if (callerName.equals(fictionName)) {
						// same file, keep looking
					} else {
						return fictionName + ":" + lineNumber + " <<< " + elt.getFileName() + ":"
								+ elt.getLineNumber();
					}
				}
				break;
			}
			default: {
			}
			}
		}
		// Also returned when no "caller" frame exists or no frame from another com.vallevel file
		// follows it.
		return null;
	}
}
