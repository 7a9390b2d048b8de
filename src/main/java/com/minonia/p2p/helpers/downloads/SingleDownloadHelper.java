package com.minonia.p2p.helpers.downloads;

import java.io.InputStream;

public class SingleDownloadHelper extends DownloadHelper {
	boolean downloaded = false;
	boolean failed = false;
	
	
	public SingleDownloadHelper() {
		super();
	}

	/**
	 * Streams content into output and returns true only when the total read equals item.getSize().
	 * A shorter or longer stream returns false without setting failed.
	 */
	final boolean copyContent(InputStream content) {
		int read = -1;
		long totalRead = 0;
		boolean status = true;
		try {
	         while ( ( read = content.read(buffer)) != -1 ) {
	             output.write(buffer, 0, read);
	             totalRead += read;
	         }
	         if (totalRead != item.getSize()) {
	        	 status = false;
	         }
		 } catch (Exception ex) {
	         status = false;
	         failed = true;
	         error = ex;
		 }
		return status;
	}
}
