/*
 * Supplies the Android versions of the platform services. Message digests are built new on every
 * call. The file stream factory, encoder and file factory are each created on first request and
 * then reused.
 */
package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.FileFactory;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;

public class AndroidPlatform implements Platform {
	
	private FileStreamFactory fileStreamFactory;

	private com.bridato.lcc.platform.Encoder encoder;

	private FileFactory fileFactory;
	
	@Override
	public final MessageDigest createMessageDigest(String algorithm) {
		// Unlike the getters below, this one caches nothing; each call returns a new digest for
		// the named algorithm.
		return new AndroidMessageDigest(algorithm);
	}

	/* (non-Javadoc)
	 * @see com.bridato.lcc.platform.Platform#getFileStreamFactory()
	 */
	@Override
	public final FileStreamFactory getFileStreamFactory() {
		// The factory is created on the first call, and later calls return the same instance.
		if (fileStreamFactory == null) {
			fileStreamFactory = new AndroidFileStreamFactory();
		}
		return fileStreamFactory;
	}

	/* (non-Javadoc)
	 * @see com.bridato.lcc.platform.Platform#getEncoder()
	 */
	@Override
	public final com.bridato.lcc.platform.Encoder getEncoder() {
		if (encoder == null) {
			encoder = new AndroidEncoder();
		}
		return encoder;
	}

	/* (non-Javadoc)
	 * @see com.bridato.lcc.platform.Platform#getFileFactory()
	 */
	@Override
	public final FileFactory getFileFactory() {
		if (fileFactory == null) {
			fileFactory = new AndroidFileFactory();
		}
		return fileFactory;
	}

}
