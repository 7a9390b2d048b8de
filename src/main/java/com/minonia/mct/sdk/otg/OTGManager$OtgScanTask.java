/*
 * Background scan of the MTP device. It fetches the device's storages, empties all ten protected
 * and plain item lists, and walks each storage from its root. It returns 1 only if the static
 * itemsAdded flag is set afterwards. On a result of 1 the UI thread broadcasts 50 percent
 * progress, turns on source mode and passes the photo, music, video and document lists to the
 * database.
 */
package com.minonia.mct.sdk.otg;

import android.mtp.MtpStorageInfo;
import android.os.AsyncTask;

import java.util.List;

class OTGManager$OtgScanTask
		extends AsyncTask<Object, Integer, Integer> {
	final OTGManager manager;

	public OTGManager$OtgScanTask(OTGManager manager) {
		this.manager = manager;
		// Both flags are reset here. ioBackupActive is then set true in onPreExecute and cleared
		// in onPostExecute, so it marks the scan as running.
		OTGManager.setItemsAdded(false);
		OTGManager.ioBackupActive = false;
	}

	protected void onPreExecute() {
		OTGManager.ioBackupActive = true;
	}

	protected Integer doInBackground(Object... objects) {
		if (MtpClient.log != null) {
			MtpClient.log.info("MCTSDK-OTG-OTGManager", "otg_populate SCAN STARTED ");
		}
		int retCode = 0;
		// A null storage list returns 0 without clearing the lists, so earlier results stay.
		List<MtpStorageInfo> storages = this.manager.getStorages(this.manager.getDeviceName());
		if (storages != null) {
			this.manager.videoProtectedItems.clear();
			this.manager.videoItems.clear();
			this.manager.documentProtectedItems.clear();
			this.manager.documentItems.clear();
			this.manager.musicProtectedItems.clear();
			this.manager.musicItems.clear();
			this.manager.photoProtectedItems.clear();
			this.manager.photoItems.clear();
			this.manager.otherProtectedItems.clear();
			this.manager.otherItems.clear();
			for (MtpStorageInfo storage : storages) {
				if (MtpClient.log != null) {
					MtpClient.log.info("MCTSDK-OTG-OTGManager", "SCAN A STORAGE OBJECT %d", Integer.valueOf(storage.getStorageId()));
				}
				// Parent handle 0 and path "/" start the walk at the storage root.
				OTGManager.scanFolder(this.manager, storage.getStorageId(), 0, "/");
			}
			if (true == OTGManager.itemsAdded) {
				retCode = 1;
			}
			return Integer.valueOf(retCode);
		}
		return Integer.valueOf(0);
	}

	protected void onPostExecute(Integer result) {
		if (MtpClient.log != null) {
			MtpClient.log.info("MCTSDK-OTG-OTGManager", "otg_populate  SCAN DONE ");
		}
		OTGManager.ioBackupActive = false;
		if (result.intValue() == 1) {
			OTGManager.sendProgressBroadcast(this.manager, this.manager.inventoryText, 50);
			OTGManager.sourceModeActive = true;
			this.manager.database.populateOtgItems(this.manager.photoItems, this.manager.musicItems, this.manager.videoItems, this.manager.documentItems);
		}
	}
}
