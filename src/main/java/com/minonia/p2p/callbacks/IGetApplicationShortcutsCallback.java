package com.minonia.p2p.callbacks;

import java.io.InputStream;

/**
 * Shortcuts arrive as a raw stream that the implementer must read.
 */
public interface IGetApplicationShortcutsCallback extends IClientRequestCallback {
	/**
	 * Application shortcuts
	 * @param stream binary shortcuts
	 */
	void onShortcutsStream(InputStream stream);
}
