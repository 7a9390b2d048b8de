/*
 * Runs an iOS OTG backup on a worker thread and relays its progress to a bound client through
 * Messenger messages. A client binds (onBind returns the Messenger's binder and stores the bind
 * intent's extras), then sends a message with what=1 and replyTo set. IncomingHandler records
 * replyTo as clientMessenger and, if extras hold a "path", calls startBackup. The backup listener
 * turns each callback into a message to clientMessenger: 3 for status, 4 for result, 5 for device
 * id and 6 for progress. extras and clientMessenger are written on the handler's thread and read
 * on the worker thread.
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

public class iosOTGBoundService extends Service {
	static String logTag = "iosOTGBoundService";
	
	private IBinder binder = null;
	/**
	 * Written by both onStartCommand and onBind, so whichever ran last decides which "path" a
	 * start message uses.
	 */
	Bundle extras = null;
	/**
	 * Set from the replyTo of each start message; while it is null, every backup callback is
	 * dropped without sending anything.
	 */
	Messenger clientMessenger = null;
	/**
	 * Built at field initialisation, so the handler's no-argument constructor binds it to the
	 * Looper of the thread that creates the service.
	 */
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
					// The service is sticky only when a "path" extra is present; a null intent,
					// missing extras or a missing path all give START_NOT_STICKY.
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
	 * Each call builds a new thread and replaces the workerThread reference, and retrieveBackup
	 * then runs on that thread.
	 */
	public final void startBackup(String path) {
		// start backup
		final IosOtgRetrieveBackup backup = IosOtgRetrieveBackup.getInstance(iosOTGBoundService.this);											
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.v(logTag, "doIosOtgBackup IS STARTING");
				backup.retrieveBackup(path, new IosOtgRetrieveBackup.OnBackupResultListener() {
					@Override
					public final void onResult(int exitCode, String exitMsg) {
						// Reads the field once into a local, so the null check and the send use
						// the same Messenger even if the handler replaces it meanwhile.
						final Messenger target = clientMessenger;
						if (target != null) {
							// 4: backup result
							Message message = Message.obtain(null, 4, 0, 0);	
							Bundle data = new Bundle();

							data.putInt("exitCode", exitCode);

							// exitMsg is added only when non-null, so the client must handle a
							// missing "exitMsg" key.
							if (exitMsg != null) {
								data.putString("exitMsg", exitMsg);
							}

							message.setData(data);
							try {
								target.send(message);			
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}						
					}

					@Override
					public final void onMessage(int statusCode, String statusMsg) {
						final Messenger target = clientMessenger;
						if (target != null) {		
							// 3: status message
							Message message = Message.obtain(null, 3, 0, 0);	
							Bundle data = new Bundle();
			
							data.putInt("statusCode", 0);
			
							if (statusMsg != null) {
								data.putString("statusMsg", statusMsg);
							}
							message.setData(data);
							try {
								target.send(message);			
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}							
					}

					@Override
					public final void onDeviceId(String deviceId) {
						final Messenger target = clientMessenger;
						if (target != null) {
							// 5: device id
							Message message = Message.obtain(null, 5, 0, 0);	
							Bundle data = new Bundle();

							// With a null deviceId the message still goes out, but its Bundle is
							// empty.
							if (deviceId != null) {
								data.putString("deviceId", deviceId);
							}
							message.setData(data);
							try {
								target.send(message);			
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}						
					}

					@Override
					public final void onProgress(int percentage) {						
						final Messenger target = clientMessenger;
						if (target != null) {
							// 6: progress
							Message message = Message.obtain(null, 6, 0, 0);	
							Bundle data = new Bundle();
							data.putInt("percentage", percentage);
							message.setData(data);
							try {
								target.send(message);			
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

	/**
	 * Static nested handler that reaches the service only through the explicit reference it is
	 * given.
	 */
	static class IncomingHandler extends Handler {
		final iosOTGBoundService service;

		IncomingHandler(iosOTGBoundService service) {
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 1: start backup
				case 1:
					Log.v(iosOTGBoundService.logTag, "MSG_START_BACKUP");
					// Overwritten by every start message, including one whose replyTo is null,
					// which then stops all further callbacks from reaching a client.
					service.clientMessenger = msg.replyTo;

					msg.getData();
					// The path comes from the stored extras, not from the message's own data.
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
}
