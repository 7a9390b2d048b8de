/*
 * AsyncTask that resends the start request (code 1, with the backup path if one is set) to the
 * bound service off the UI thread. It adds no device descriptor and no reply messenger.
 */
package com.minonia.mct.sdk.otg;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

class OTGManager$CustomTask
		extends AsyncTask<Object, Void, Void> {
	final OTGManager manager;

	private OTGManager$CustomTask(OTGManager oTGManager) {
		this.manager = oTGManager;
	}


	protected Void doInBackground(Object... params) {
		return sendRequest();
	}

	protected void onPostExecute(Void result) {
	}

	private Void sendRequest() {
		Message msg = Message.obtain(null, 1, 0, 0);
		Bundle bundle = new Bundle();
		if (this.manager.backupPath != null) {
			bundle.putString("path", this.manager.backupPath);
		}
		msg.setData(bundle);
		try {
			// This needs serviceMessenger to be non-null. It is set when the service connects and
			// cleared when it disconnects.
			this.manager.serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}
}
