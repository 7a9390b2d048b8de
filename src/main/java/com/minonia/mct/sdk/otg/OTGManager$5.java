/*
 * Connection to the backup service. On connect it keeps a messenger to the service and sends a
 * start request with the backup path and, when USB access works, the device file descriptor. On
 * disconnect it clears the messenger, the bound flag and the static backup-active flag.
 */
package com.minonia.mct.sdk.otg;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class OTGManager$5 implements ServiceConnection {
	final OTGManager manager;

	OTGManager$5(OTGManager manager) {
		this.manager = manager;
	}

	public void onServiceDisconnected(ComponentName name) {
		this.manager.serviceMessenger = null;
		this.manager.serviceBound = false;
		OTGManager.ioBackupActive = false;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		this.manager.serviceBound = true;
		this.manager.serviceMessenger = new Messenger(service);
		// Request code 1 with both arguments 0. CustomTask sends the same code, but without the
		// descriptor or a reply target.
		Message msg = Message.obtain(null, 1, 0, 0);
		Bundle bundle = new Bundle();
		if (this.manager.backupPath != null) {
			bundle.putString("path", this.manager.backupPath);
		}
		// The descriptor stays -1 in four cases: no context, no device, no USB permission, or
		// openDevice returns null. Then no device_fd key is added, though the log still shows -1.
		int fd = -1;
		if (!(this.manager.context == null || this.manager.usbDevice == null)) {
			if (MtpClient.hasUsbPermission(this.manager.usbDevice)) {
				UsbDeviceConnection connection = ((UsbManager) this.manager.context.getSystemService("usb")).openDevice(this.manager.usbDevice);
				if (connection != null) {
					fd = connection.getFileDescriptor();
					bundle.putInt("device_fd", fd);
				}
			}
		}
		msg.setData(bundle);
		// Service replies are handled by a FromServiceHandler bound to this manager.
		msg.replyTo = new Messenger(new OTGManager$FromServiceHandler(this.manager));
		if (MtpClient.log != null) {
			MtpClient.log.verbose("MCTSDK-OTG-OTGManager", "doIosOtgBackupInternal() : onServiceConnected : Path=" + this.manager.backupPath + " : device_fd=" + fd);
		}
		try {
			this.manager.serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
