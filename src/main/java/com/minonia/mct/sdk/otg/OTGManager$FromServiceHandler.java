package com.minonia.mct.sdk.otg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.minonia.mct.sdk.MCTBroadcastManager;

class OTGManager$FromServiceHandler extends Handler {
	final OTGManager manager;

	OTGManager$FromServiceHandler(OTGManager manager) {
		this.manager = manager;
	}

	/**
	 * Dispatches service replies: 3 status, 4 exit, 5 device id, 6 progress; others go to the base
	 * handler.
	 */
	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		int statusCode;
		Intent intent;
		String deviceId;
		Bundle data;
		String statusMsg;
		Bundle b;
		switch (msg.what) {
			case 3:
				if (MtpClient.log != null) {
					MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_STATUS_REPLY");
				}
				if (bundle != null) {
					// A missing status code defaults to -2, which falls into the unknown branch.
					statusCode = bundle.getInt("statusCode", -2);
					if (MtpClient.log != null) {
						MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_STATUS_REPLY (statusCode=%d)", Integer.valueOf(statusCode));
					}
					statusMsg = bundle.getString("statusMsg");
					if (!(statusMsg == null || MtpClient.log == null)) {
						MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_STATUS_REPLY (statusMsg=%s)", statusMsg);
					}
					if (statusCode == 0) {
						if (MtpClient.log != null) {
							MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_STATUS_REPLY: RUNNING");
						}
						OTGManager.ioBackupActive = true;
						// Assumes statusMsg is present when the code is 0; the checks are by
						// substring, in this order.
						if (statusMsg.contains("TRUST NEEDED")) {
							OTGManager.notifyTrustNeeded(this.manager, true);
							intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
							b = new Bundle();
							b.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_NEEDED", 1);
							intent.putExtras(b);
							MCTBroadcastManager.getInstance(this.manager.context);
							MCTBroadcastManager.sendBroadcast2(intent);
							return;
						} else if (statusMsg.contains("TRUST OBTAINED")) {
							intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
							b = new Bundle();
							b.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_OBTAINED", 1);
							intent.putExtras(b);
							MCTBroadcastManager.getInstance(this.manager.context);
							MCTBroadcastManager.sendBroadcast2(intent);
							return;
						} else if (statusMsg.contains("Backup Service Started")) {
							intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
							b = new Bundle();
							// A started service is reported with the same trust-obtained flag as
							// an obtained trust.
							b.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_OBTAINED", 1);
							intent.putExtras(b);
							MCTBroadcastManager.getInstance(this.manager.context);
							MCTBroadcastManager.sendBroadcast2(intent);
							return;
						} else {
							return;
						}
					} else if (MtpClient.log == null) {
						return;
					} else {
						MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_STATUS_REPLY: UNKNOWN");
						return;
					}
				}
				return;
			case 4:
				if (MtpClient.log != null) {
					MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY");
				}
				if (bundle != null) {
					statusCode = bundle.getInt("exitCode", -2);
					if (MtpClient.log != null) {
						MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY (exitCode=%d)", Integer.valueOf(statusCode));
					}
					// The raw exit code is stored before branching, so even unknown codes become
					// the manager's status.
					this.manager.status = statusCode;
					statusMsg = bundle.getString("exitMsg");
					if (!(statusMsg == null || MtpClient.log == null)) {
						MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY (exitMsg=%s)", statusMsg);
					}
					// -9 clears all three flags so no OTG data is treated as usable.
					if (statusCode == -9) {
						if (MtpClient.log != null) {
							MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY: ENCRYPTED");
						}
						OTGManager.ioBackupActive = false;
						OTGManager.otgReady = false;
						OTGManager.sourceModeActive = false;
						return;
					} else if (statusCode == 1) {
						if (MtpClient.log != null) {
							MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY: SUCCESS");
						}
						intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
						b = new Bundle();
						b.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_ANALYZING", 1);
						intent.putExtras(b);
						MCTBroadcastManager.getInstance(this.manager.context);
						MCTBroadcastManager.sendBroadcast2(intent);
						// Success analysis opens databases, so it runs off the handler thread; the
						// analyzing broadcast goes out first.
						new Thread(new OTGManager$FromServiceHandler$1(this)).start();
						return;
					} else if (statusCode == -105) {
						if (MtpClient.log != null) {
							MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY: INSUFFICIENT FREESPACE");
						}
						OTGManager.ioBackupActive = false;
						return;
					} else if (statusCode == -1) {
						if (MtpClient.log != null) {
							MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY: FAILED");
						}
						OTGManager.ioBackupActive = false;
						return;
					} else if (MtpClient.log == null) {
						return;
					} else {
						MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_EXIT_REPLY: UNKNOWN");
						return;
					}
				}
				return;
			case 5:
				if (MtpClient.log != null) {
					MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_DEVICEID_REPLY");
				}
				if (bundle != null) {
					deviceId = bundle.getString("deviceId");
					if (deviceId != null) {
						if (MtpClient.log != null) {
							MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_DEVICEID_REPLY (deviceId=%s)", deviceId);
						}
						// The formatted id feeds the backup folder path used after a successful
						// exit.
						this.manager.backupDeviceUuid = OTGManager.formatUuid(this.manager, deviceId);
						return;
					}
					return;
				}
				return;
			case 6:
				if (MtpClient.log != null) {
					MtpClient.log.debug("MCTSDK-OTG-OTGManager", "MSG_BACKUP_PERCENTAGE_REPLY");
				}
				if (bundle != null) {
					// Missing progress keys read as 0.
					int currentProgress = bundle.getInt("current_progress_percent");
					int overallProgress = bundle.getInt("overall_progress_percent");
					data = new Bundle();
					data.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", currentProgress);
					data.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA2", overallProgress);
					Intent broadcastIntent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
					broadcastIntent.putExtras(data);
					MCTBroadcastManager.getInstance(this.manager.context);
					MCTBroadcastManager.sendBroadcast2(broadcastIntent);
					return;
				}
				return;
			default:
				super.handleMessage(msg);
				return;
		}
	}
}
