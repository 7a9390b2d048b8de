/*
 * Filters directory entries, accepting only names that start with "SncrOtgResponderMTP". The
 * directory argument is ignored.
 */
package com.minonia.mct.sdk.otg;

import java.io.File;
import java.io.FilenameFilter;

final class OTGManager$2 implements FilenameFilter {
	OTGManager$2() {
	}

	public final boolean accept(File dir, String filename) {
		return filename.startsWith("SncrOtgResponderMTP");
	}
}
