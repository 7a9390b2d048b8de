package com.minonia.mct.sdk.otg;

import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.iosotg.OTGiosDB;

class OTGManager$FromServiceHandler$1 implements Runnable {
	final OTGManager$FromServiceHandler handler;

	OTGManager$FromServiceHandler$1(OTGManager$FromServiceHandler handler) {
		this.handler = handler;
	}

	public void run() {
		boolean bResult = false;
		DB db = new DB_TARGET_SIDE(this.handler.manager.context);
		// The backup database lives under backupPath plus the device UUID, so the device id reply
		// must come before this.
		OTGiosDB otgdb = new OTGiosDB(this.handler.manager.context, this.handler.manager.backupPath + this.handler.manager.backupDeviceUuid, "Manifest", this.handler.manager.backupPath, db);
		if (otgdb.isDatabaseOpen()) {
			bResult = otgdb.checkBackupEncryption();
			// Source mode follows the encryption check: true means the main database is readable.
			OTGManager.sourceModeActive = bResult;
			if (!bResult) {
				if (MtpClient.log != null) {
					MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT(1): main db is encrypted or corrupted!");
				}
				this.handler.manager.status = -9;
			} else {
				if (MtpClient.log != null) {
					MtpClient.log.debug("MCTSDK-OTG-OTGManager", "otg data is ready : check if photos db is encrypted");
				}
				if (otgdb.checkEncryptedMedia()) {
					if (MtpClient.log != null) {
						MtpClient.log.debug("MCTSDK-OTG-OTGManager", "otg data is ready : photos db is encrypted!");
					}
					// Encrypted photos still leave source mode active but mark the status so media
					// can be handled separately.
					this.handler.manager.status = -188;
					OTGManager.setPhotosEncrypted(true);
				}
			}
			otgdb.closeDatabase();
		} else {
			if (MtpClient.log != null) {
				MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT(2): main db is encrypted or corrupted!");
			}
			OTGManager.sourceModeActive = false;
			this.handler.manager.status = -9;
		}
		// Always runs, so the backup flag clears and readiness matches the source-mode result on
		// every path.
		OTGManager.ioBackupActive = false;
		OTGManager.otgReady = OTGManager.sourceModeActive;
		db.close();
	}
}
