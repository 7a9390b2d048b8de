package com.minonia.p2p.helpers.downloads;

import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Routes the get-item callbacks into the fields of the helper.
 */
class SingleDownloadHelper$1 implements IGetItemCallback {
		SingleDownloadHelper helper;

			@Override
		public final void onItem(InputStream content, Map<String,List<String>> headers) {
				// True only when copyContent read exactly the expected item size.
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
