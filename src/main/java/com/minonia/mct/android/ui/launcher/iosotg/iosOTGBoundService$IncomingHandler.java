package com.minonia.mct.android.ui.launcher.iosotg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Handles requests from bound clients on the main thread; only code 1 (start backup) is
 * understood.
 */
class iosOTGBoundService$IncomingHandler extends Handler {
	final iosOTGBoundService service;
	    	
	iosOTGBoundService$IncomingHandler(iosOTGBoundService service) {
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// 1: start backup
			case 1:
				Log.v(iosOTGBoundService.logTag, "MSG_START_BACKUP");
				// Each start request replaces the reply target, even with a null replyTo, which
				// silences all later events.
				service.clientMessenger = msg.replyTo;
				
				// The message data is read and ignored; the path comes only from the intent
				// extras.
				msg.getData();
				if (service.extras != null) {
					String path = service.extras.getString("path");
					if (path != null) {
						service.startBackup(path);
					}
				}
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
}
