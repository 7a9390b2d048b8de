package com.vallevel.api.impl;

import android.content.Intent;

/**
 * Define interface to receiver events
 */
public interface IReceiverEvent {

	/**
	 * Receives the API event intent whose class-name extra matched this instance.
	 */
	void onEventReceived(Intent intent);
}
