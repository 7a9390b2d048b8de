/*
 * Runs an iOS OTG backup for a given path and device file descriptor on a worker thread, and
 * reports to a bound client through Messenger messages. A client binds, then sends what=1.
 * IncomingHandler keeps the first non-null replyTo as clientMessenger, takes "path" and
 * "device_fd" from the message data when both are present (otherwise from the earlier bind or
 * start extras), and calls startBackup. Listener callbacks go back as messages 3 (status), 4
 * (result) and 6 (progress with current and overall percentages).
 */
package com.minonia.mct.android.ui.launcher.iosotg;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class iosOTGInternalBoundService extends Service {
	static String logTag = "IOS-OTG-Service";
	
	private IBinder binder = null;
	/**
	 * Filled by onStartCommand, by onBind or by a start message whose data has both "path" and
	 * "device_fd"; the last writer wins.
	 */
	Bundle extras = null;
	/**
	 * Set only once, from the first start message that carries a replyTo; later replyTo values are
	 * ignored.
	 */
	Messenger clientMessenger = null;
	private Messenger messenger = new Messenger(new IncomingHandler(this));
	
	protected Thread workerThread;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(logTag, "in onCreate");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			Log.e(logTag, "Intent is null, return");
			return Service.START_NOT_STICKY;
		} else {
			extras = intent.getExtras();
			if (extras != null) {
				String path = extras.getString("path");
				if (path != null) {
					// Sticky only when the start intent carries a "path" extra; in every other
					// case START_NOT_STICKY is returned.
					return Service.START_STICKY;
				}
			}
		}
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(logTag, "in onBind");
		binder = messenger.getBinder();
		// Extras from the bind intent act as the fallback path and fd source when a start
		// message's data lacks either key.
		extras = intent.getExtras();
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.v(logTag, "in onRebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(logTag, "in onUnbind");
		binder = null;
		// Returning false means the system will not call onRebind when clients bind again.
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(logTag, "in onDestroy");
	}
	
	/**
	 * device_fd is passed unchanged to doIosOtgBackup on a new thread, and each call replaces the
	 * workerThread reference.
	 */
	public final void startBackup(String path, int device_fd) {
		// start backup
		final iosOTGRetrieveBackupInternal backup = iosOTGRetrieveBackupInternal.getInstance(iosOTGInternalBoundService.this);											
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.v(logTag, "doIosOtgBackup IS STARTING");
				backup.doIosOtgBackup(path, device_fd, new iosOTGRetrieveBackupInternal.OnBackupResultListener() {
					@Override
					public final void onResult(int exitCode, String exitMsg) {
						// clientMessenger is read once for the null check and again for send, so
						// both reads take place on the worker thread.
						if (clientMessenger != null) {
							// 4: backup result
							Message message = Message.obtain(null, 4, 0, 0);	
							Bundle data = new Bundle();

							data.putInt("exitCode", exitCode);

							if (exitMsg != null) {
								data.putString("exitMsg", exitMsg);
							}

							message.setData(data);
							try {
								clientMessenger.send(message);			
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}						
					}

					@Override
					public final void onStatus(int statusCode, String statusMsg) {
						if (clientMessenger != null) {		
							// 3: status message
							Message message = Message.obtain(null, 3, 0, 0);	
							Bundle data = new Bundle();
			
							data.putInt("statusCode", 0);
			
							if (statusMsg != null) {
								data.putString("statusMsg", statusMsg);
							}
							message.setData(data);
							try {
								clientMessenger.send(message);			
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}							
					}

					@Override
					public final void onProgress(int current_progress_percent, int overall_progress_percent) {						
						if (clientMessenger != null) {
							// 6: progress
							Message message = Message.obtain(null, 6, 0, 0);	
							Bundle data = new Bundle();
							// Both percentages go into the same message under separate keys, so
							// the client reads "current_progress_percent" and
							// "overall_progress_percent".
							data.putInt("current_progress_percent", current_progress_percent);
							data.putInt("overall_progress_percent", overall_progress_percent);
							message.setData(data);
							try {
								clientMessenger.send(message);			
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}						
					}
				});
			}
		});
		workerThread.start();
	}

	static class IncomingHandler extends Handler {
		final iosOTGInternalBoundService service;

		IncomingHandler(iosOTGInternalBoundService service) {
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 1: start backup
				case 1:
					Log.v(iosOTGInternalBoundService.logTag, "MSG_START_BACKUP");
					// First non-null replyTo wins. For example, a second client sending start
					// after a first one still gets no callbacks.
					if ((service.clientMessenger == null) && (msg.replyTo != null)) {
						service.clientMessenger = msg.replyTo;
					}

					Bundle data = msg.getData();
					// Both keys must be present for the message data to replace the stored extras;
					// a Bundle with only "path" is ignored.
					if ((data != null) &&  (data.containsKey("path")) && (data.containsKey("device_fd"))) {
						service.extras = data;
					}

					if (service.extras != null) {
						String path = service.extras.getString("path");
						// getInt returns 0 when the key is absent, as happens when the extras came
						// from an intent without "device_fd".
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
}
