/*
 * Runs the manager's start action for a single id on a background thread. The manager's
 * actionRunning flag is set true at construction and again in onPreExecute, and onPostExecute
 * clears it on the UI thread.
 */
package com.minonia.mct.sdk.otg;

import android.os.AsyncTask;

class OTGManager$OtgActionStartTask
		extends AsyncTask<String, Integer, Integer> {
	final OTGManager manager;

	public OTGManager$OtgActionStartTask(OTGManager manager) {
		this.manager = manager;
		manager.actionRunning = true;
	}

	protected void onPreExecute() {
		manager.actionRunning = true;
	}

	protected Integer doInBackground(String... ids) {
		if (MtpClient.log != null) {
			MtpClient.log.info("MCTSDK-OTG-OTGManager", "OTG-TARGET: ACTION STARTED ");
		}
		// Only ids[0] is read, so execute with no arguments throws ArrayIndexOutOfBoundsException.
		// The result is always 1.
		OTGManager.startAction(this.manager, ids[0]);
		return Integer.valueOf(1);
	}

	protected void onPostExecute(Integer result) {
		if (MtpClient.log != null) {
			MtpClient.log.info("MCTSDK-OTG-OTGManager", "OTG-TARGET: ACTION DONE ");
		}
		this.manager.actionRunning = false;
	}
}
