package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.settings.Settings;

/**
 * Settings arrive as a parsed object.
 */
public interface IGetSettingsCallback extends IClientRequestCallback {
	/**
	 * Settings are returned from the server
	 */
	void onSettings(Settings settings);
}
