package com.minonia.mct.android.ui.launcher.iosotg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class iosOTGInternalBoundService$IncomingHandler extends Handler {
	final iosOTGInternalBoundService service;
	    	
	iosOTGInternalBoundService$IncomingHandler(iosOTGInternalBoundService service) {
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// 1: start backup
			case 1:
				Log.v(iosOTGInternalBoundService.logTag, "MSG_START_BACKUP");
				// The first non-null replyTo is kept for good; later start requests cannot change
				// where events go.
				if ((service.clientMessenger == null) && (msg.replyTo != null)) {
					service.clientMessenger = msg.replyTo;
				}
				
				Bundle data = msg.getData();
				// Message data is used only when it has both keys; otherwise the bind or start
				// extras are used.
				if ((data != null) &&  (data.containsKey("path")) && (data.containsKey("device_fd"))) {
					service.extras = data;
				}
				
				if (service.extras != null) {
					String path = service.extras.getString("path");
					// getInt returns 0 when the key is absent, as with extras from an intent that
					// has no descriptor.
					int device_fd = service.extras.getInt("device_fd");
					if (path != null) {
						Log.v(iosOTGInternalBoundService.logTag, "MSG_START_BACKUP : doIosOtgBackup : path=" + path + " : device_fd=" + device_fd);
						service.startBackup(path, device_fd);
					}
				}				
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
}
