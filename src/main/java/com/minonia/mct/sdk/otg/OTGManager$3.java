/*
 * Runnable that writes the whole byte array to a status-file path that the manager derives from
 * the given path. It does nothing when no path is returned.
 */
package com.minonia.mct.sdk.otg;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

final class OTGManager$3 implements Runnable {
	final String path;
	final byte[] data;

	OTGManager$3(String path, byte[] data) {
		this.path = path;
		this.data = data;
	}

	public final void run() {
		Arrays.fill(new byte[255], (byte) 32);
		// A null path skips the write. A missing file or an I/O failure is only printed, so the
		// caller gets no signal that it failed.
		String filePath = OTGManager.newStatusFilePath(path);
		if (filePath != null) {
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(filePath);
				os.write(data, 0, data.length);
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e5) {
						e5.printStackTrace();
					}
				}
			}
		}
	}
}
