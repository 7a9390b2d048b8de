/*
 * Downloads one item's content through a callback. When the item arrives, GetItemCallback.onItem
 * hands its stream to copyContent, which copies it in buffer-sized blocks into the inherited
 * output and stores in downloaded whether the whole item arrived. The callback reaches the helper
 * through its helper field, so that field must be set before any callback fires. onError stores
 * the exception in error, and onComplete marks the helper failed with a P2PAuthException.
 */
package com.minonia.p2p.helpers.downloads;

import java.io.InputStream;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import java.util.List;
import java.util.Map;

public class SingleDownloadHelper extends DownloadHelper {
	boolean downloaded = false;
	boolean failed = false;
	
	
	public SingleDownloadHelper() {
		super();
	}

	/**
	 * Returns true only when the stream ends after exactly item.getSize() bytes. A size mismatch
	 * returns false but leaves failed unset, while an exception sets failed and keeps the
	 * exception in error. Example: a 1000-byte item that ends after 900 bytes yields false, with
	 * failed still false.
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

	static class GetItemCallback implements IGetItemCallback {
			SingleDownloadHelper helper;

				@Override
			public final void onItem(InputStream content, Map<String,List<String>> headers) {
					this.helper.downloaded = this.helper.copyContent(content);
				}

				@Override
				public final void onError(P2PException ex) {
					// Records the error but, unlike onComplete, leaves failed unset.
					this.helper.error = ex;
				} 

				@Override
				public final void onComplete() {
					this.helper.error = new P2PAuthException();
					this.helper.failed = true;
				}
			}
}
