/*
 * Runnable that makes the manager wait for a responder folder, but only when it finds no active
 * one.
 */
package com.minonia.mct.sdk.otg;

class OTGManager$1 implements Runnable {
	final OTGManager manager;

	OTGManager$1(OTGManager manager) {
		this.manager = manager;
	}

	public void run() {
		if (manager.findActiveResponderFolder() == null) {
			manager.waitForResponderFolder();
		}
	}
}
