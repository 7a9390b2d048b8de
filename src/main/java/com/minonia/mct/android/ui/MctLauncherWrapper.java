/*
 * Wraps the launcher service behind one static instance. initialize stores the Android context and
 * sets debug logging from the app's debuggable flag; it must run before start, stop or the command
 * broadcasts, which all use that context. start moves the state from 1 to 2, registers a status
 * receiver and five server-activity receivers, then starts the launcher service with a bundle
 * carrying the pairing string and download folder. Status updates come back through
 * onStatusUpdate, which parses key=value lines, records the listening port and hands the status
 * code to a background thread. stop unregisters the receivers, broadcasts the release command and
 * returns the state to 1.
 */
package com.minonia.mct.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.android.ui.launcher.StatusObserver;
import com.minonia.mct.android.ui.launcher.StatusUpdateReceiver;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class providing MCT Launcher object and methods.
 */
public class MctLauncherWrapper implements StatusObserver {

	/**
	 * Empty callback types; each field below holds one, and the matching receiver reads that field
	 * when its broadcast arrives.
	 */
	public interface InventoryRetrieved_Callback {}
	public interface ACTION_SERVER_TRANSFERRING_ACTIVITY_Callback {}
	public interface ACTION_SERVER_END_ACTIVITY_Callback {}
	public interface ACTION_SERVER_CANCELLED_ACTIVITY_Callback {}
	public interface ACTION_SERVER_PIN_ACTIVITY_Callback {}
	public interface ACTION_SERVER_INACTIVITY_Callback {}
	
	InventoryRetrieved_Callback inventoryRetrievedCallback;
	ACTION_SERVER_TRANSFERRING_ACTIVITY_Callback transferringActivityCallback;
	ACTION_SERVER_END_ACTIVITY_Callback endActivityCallback;
	ACTION_SERVER_CANCELLED_ACTIVITY_Callback cancelledActivityCallback;
	ACTION_SERVER_PIN_ACTIVITY_Callback pinActivityCallback;
	ACTION_SERVER_INACTIVITY_Callback inactivityCallback; 
	
	private static final String logTag = MctLauncherWrapper.class.getSimpleName();
	
	/**
	 * Built during class initialization, before any static method can run.
	 */
	private static MctLauncherWrapper instance = new MctLauncherWrapper(false);

	protected static Log log;

	/**
	 * Forwards status broadcasts to onStatusUpdate once registered; set to null when a status 2
	 * update arrives, and start() recreates it in that case.
	 */
	StatusUpdateReceiver statusUpdateReceiver;
	/**
	 * Sixteen characters generated once in the constructor and placed in the QR pairing string by
	 * start().
	 */
	private String pairingCode = null;
	/**
	 * Stays 0 until a status 26 update supplies the listening port.
	 */
	private int serverPort = 0;
	/**
	 * Read by start() to choose the transfer mode, so it must be set before start() to take
	 * effect.
	 */
	private static FileShareContent fileShareContent;
	

	/**
	 * start() appends ".LauncherIntentService" to this prefix to look up the service class by
	 * name.
	 */
	private final String launcherPackageName = "com.minonia.mct.android.ui.launcher";
	/**
	 * Keys and values for the extras bundle that start() passes to the launcher service.
	 */
	private final String transferModeKey = "TRANSFER_MODE";
	private final String sourceKey = "source";
	private final String targetKey = "target";	
	private final String defaultValue = "default";
	private final String bothValue = "both";
	private final String fileshareValue = "fileshare";
	private final String transferTypeKey = "TRANSFER_TYPE";
	private final String p2pValue = "p2p";
	private final String cloudValue = "cloud";
	private final String bothModeValue = "both";
	private final String uiModeKey = "UI_MODE";
	private final String showValue = "show";
	private final String hideValue = "hide";
	private final String pairStringKey = "PAIR_STRING";
	private final String downloadDirKey = "download_dir";
	private final String categorySelectionKey = "CATEGORY_SELECTION";
	private final int stopCommandId = 1;
	private final String allSyncValue = "all.sync";
	private final String startTransferKey = "START_TRANSFER";
	private final int startCommandId = 2;
	private final String pauseTransferKey = "PAUSE_TRANSFER";
	private final int pauseCommandId = 3;
	private final String resumeTransferKey = "RESUME_TRANSFER";
	private final int resumeCommandId = 4;
	private final String cancelTransferKey = "CANCEL_TRANSFER";
	private final int cancelCommandId = 5;
	private final String allCategorySuffix = ":all";
	private final String categorySelectionName = "CATEGORY_SELECTION";
	private final String allSyncCategory = "all.sync";
	/**
	 * Equals allSyncCategory followed by allCategorySuffix; start() sends it under the
	 * CATEGORY_SELECTION key.
	 */
	private final String allSyncSelection = "all.sync:all";
	private final String categorySelectionModeKey = "CATEGORY_SELECTION_MODE";
	private final String showModeValue = "show";
	private final String hideModeValue = "hide";

	
	/**
	 * While it holds its initial empty string, every update with a non-empty timestamp starts the
	 * background thread.
	 */
	String lastStatus = "";
	/**
	 * Lets the status 6 branch run once; this class does not reset it.
	 */
	boolean inventoryNotified = false;

	/**
	 * Initialize wrapper with context.
	 * @param context Activity provided context.
	 * @return MctLauncherWrapper Returns singleton instance.
	 */
	public static MctLauncherWrapper initialize(Context context) {
		// Stored before the null check, so passing null clears the context that start, stop and
		// the broadcasts use.
		MctLauncherWrapper.context = context;
		if(context != null){
			// Masks the FLAG_DEBUGGABLE bit out of the application flags; a nonzero result turns
			// debug logging on.
			boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
			log.setDebuggable(isDebuggable);
		}
		return instance;
	}
	
	/**
	 * Static, so every caller shares the context given to the most recent initialize call.
	 */
	private static Context context;
	
	/**
	 * Returns singleton instance of MctLauncherWrapper.
	 * @return MctLauncherWrapper
	 */
	public static MctLauncherWrapper getInstance() {
		return instance;
	}

	/**
	 * State 1 means stopped and 2 means started; start and stop switch between them.
	 */
	private static volatile int launcherState = 1;

	/**
	 * Returns MCT Launcher Service.
	 * @return MobileContentTransfer Launcher Service.
	 */
	public static MobileContentTransfer getMobileContentTransfer() {
		// Delegates to the service class's static accessor; this method and the two below keep no
		// state of their own.
		return LauncherIntentService.getMobileContentTransfer();
	}

	/**
	 * Returns MCT Launcher Transfer Service.
	 * @return TransferServiceRemoteInterface Launcher Transfer Service(Auth, Discovery).
	 */
	public static TransferServiceRemoteInterface getTransferServiceRemoteInterface() {
		return LauncherIntentService.getTransferServiceRemoteInterface();
	}

	/**
	 * Returns service connection between activity and Launcher service.
	 * @return ServiceConnection Service connection between activity and Launcher service.
	 */
	public static ServiceConnection getServiceConnection() {
		return LauncherIntentService.getServiceConnection();
	}

	private MctLauncherWrapper() {
	}

	private MctLauncherWrapper(boolean initState) {
		// The later static initializer of launcherState runs after this constructor during class
		// setup and sets 1 again, so both agree.
		MctLauncherWrapper.launcherState = 1;
		// The static log is created here because this constructor runs during class
		// initialization; the log declaration has no initializer, so it does not reset this value.
		log = new LogImpl();
		log.setDebuggable( false );
		// Wired to this instance now, but it only receives broadcasts after start() registers it.
		statusUpdateReceiver = new StatusUpdateReceiver();
		statusUpdateReceiver.setObserver(this);
		statusUpdateReceiver.setLogger(log);

		// Builds the pairing code: 16 picks, each uniform over the 79-character set below (10
		// digits, 26 upper-case, 26 lower-case letters and 17 symbols).
		int nCodeLength = 16;
		SecureRandom random = new SecureRandom();
		StringBuilder builder = new StringBuilder(nCodeLength);
		String chars = "";
		{ // alphanumeric with 17 symbols
			final String symbols = "!@#$%<>?;:^&*()+="; // total is 17 chars.
			chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + symbols;
		}
		for (int i = 0; i < nCodeLength; i++) {
			// nextInt(79) returns 0 to 78, so every index is valid for charAt.
			int nRandomz = random.nextInt(chars.length());
			builder.append(chars.charAt(nRandomz));
		}
		pairingCode = builder.toString();
	}

	/**
	 * Returns the pairing code generated by Launcher.
	 * @return Pairing code.
	 */
	public final String getPairingCode() {
		return pairingCode;

	}

	/**
	 * Returns the Launcher Server port.
	 * @return Server Port.
	 */
	public final int getServerPort() {
		log.i(logTag, "Server Port: getServerPort=%d", serverPort);
		return serverPort;
	}

	/**
	 * Broadcasts transfer command 8, on which the launcher releases the content transfer.
	 */
	public static void sendReleaseCommand() {
		// The launcher's receiver tells commands apart by the COMMAND_ID extra; stop() calls this
		// after unregistering the receivers.
		Intent intent = new Intent("com.minonia.mct.transferCommand");
		intent.putExtra("COMMAND_ID", 8);
		MCTBroadcastManager.getInstance(context);
		MCTBroadcastManager.sendBroadcast(intent);
		log.d(logTag, "sendBroadcast " + "com.minonia.mct.transferCommand");
	}

	/**
	 * Broadcasts the same transfer-command action as sendReleaseCommand but with COMMAND_ID 11,
	 * and likewise needs initialize to have set the context.
	 */
	public static void sendSessionIdCommand() {
		Intent intent = new Intent("com.minonia.mct.transferCommand");
		intent.putExtra("COMMAND_ID", 11);
		MCTBroadcastManager.getInstance(context);
		MCTBroadcastManager.sendBroadcast(intent);
		log.d(logTag, "sendBroadcast " + "com.minonia.mct.transferCommand");
	}

	//START=====>MCT STATUS UPDATES
	@Override
	public final String getObserverName() {
		// Identifies this observer by the class's simple name.
		return logTag;
	}

	@Override
	public final void onStatusUpdate(final int statusCode, final String language,
			final String timestamp, String statusMessage) {

		log.i(logTag,timestamp);

		// A fresh map per update, so keys from an earlier message never carry over.
		Map<String, String> statusMap = new HashMap<String, String>();

		// parse "key=value" lines of the status message
		boolean bKey = true;
		int indexOfEqual = 0;
		int startKeyIndex = 0;
		int startValIndex = 0;
		// Example: for "A=1\nB=2", the '=' at index 1 sets the key end and value start 2; the
		// newline at 3 stores A="1" and moves the key start to 4; the '=' at 5 starts the next
		// value, and the last index 6 stores B="2".
		for (int i = 0; i < statusMessage.length(); i++) {
			char c = statusMessage.charAt(i);
			if (true == bKey) {
				if (c == '=') {
					indexOfEqual = i;
					startValIndex = i + 1;
					bKey = false;
				}
			} else {
				if ((i == statusMessage.length() - 1) || (c == '\n')) {
					int endIndex = i;
					// At the last index the value ends one past i so the final character is kept;
					// at a newline the end is i, which drops the newline itself.
					if (i + 1 == statusMessage.length()) {
						endIndex = i + 1;
					}
					// trim also removes a carriage return left before the newline.
					String key = statusMessage.substring(startKeyIndex, indexOfEqual).trim();
					String val = statusMessage.substring(startValIndex, endIndex).trim();
					// The next key starts right after the newline; a key repeated later in the
					// message overwrites the earlier value.
					startKeyIndex = i + 1;
					statusMap.put(key, val);
					bKey = true;
				}
			}
		}

		if (statusCode == 26) // MCT_EVENT_LISTENING_PORT
		{
			// parseInt throws NumberFormatException if the key is missing or its value is not a
			// whole number, and the exception leaves this method before any thread starts.
			serverPort = Integer.parseInt(statusMap.get("MCT_EVENT_LISTENING_PORT"));
			log.i(logTag, "Server Port: setServerPort=%d", serverPort);
		}

		// only react when the status differs from the last one
		if (!lastStatus.contentEquals(timestamp)) {

			new StringBuilder().append(timestamp).append("\n").append("");
			// Each accepted update gets its own thread, so the caller does not wait for the switch
			// and updates may be handled concurrently.
			new Thread(new Runnable() {
				@Override
				public void run() {

					// Codes 22 and 26 need no background work, 26 having been handled above; any
					// other code outside these four does nothing.
					switch (statusCode) {
					case 22:
						break;

					case 26:
						break;

					case 6:
						// handled only once
						if (!inventoryNotified) {
							inventoryNotified = true;
							if (inventoryRetrievedCallback != null) {
								InventoryRetrieved_Callback callback = inventoryRetrievedCallback;
							}
						}
						break;

					case 2:
						// stop listening for status updates
						if ((statusUpdateReceiver != null) && (statusCode == 2)) {
							// Unregistering and nulling lets the next start() build and register a
							// new receiver.
							MCTBroadcastManager.getInstance(MctLauncherWrapper.context).unregisterReceiverLocal(statusUpdateReceiver);
							statusUpdateReceiver = null;
						}

						break;
					}

				}
			}).start();
		}

	}
	//END=====>MCT STATUS UPDATES

	/**
	 * Stops the MCT Launcher, unregisters MCT Broadcast listeners and callbacks.
	 */
	public final synchronized void stop() {

		log.d(logTag, "onStop(): currentLauncherState=%d", launcherState);

		// Only a started wrapper tears down; a repeat call in state 1 does nothing.
		if (MctLauncherWrapper.launcherState != 1) {

			// Unregisters the same six receivers that start() registered.
			MCTBroadcastManager.getInstance(context).unregisterReceiverLocal(statusUpdateReceiver);
			MCTBroadcastManager.getInstance(context).unregisterReceiverLocal(serverTransferringReceiver);
			MCTBroadcastManager.getInstance(context).unregisterReceiverLocal(serverEndReceiver);
			MCTBroadcastManager.getInstance(context).unregisterReceiverLocal(serverCancelledReceiver);
			MCTBroadcastManager.getInstance(context).unregisterReceiverLocal(serverPinReceiver);
			MCTBroadcastManager.getInstance(context).unregisterReceiverLocal(serverInactivityReceiver);

			// Tells the launcher to release the transfer, then marks the wrapper stopped so a
			// later start() can run again.
			MctLauncherWrapper.sendReleaseCommand();
			MctLauncherWrapper.launcherState = 1;
			log.d(logTag, "onStop(): changed currentLauncherState=%d", launcherState);
		}
	}

	/**
	 * Starts the MCT Launcher, registers all the MCT Broadcast listeners
	 * and starts the launcher service.
	 */
	public final synchronized void start() {

		log.d(logTag, "start(): currentLauncherState=%d", launcherState);

		// Only a stopped wrapper starts; a second call without stop() in between changes nothing.
		if (launcherState == 1) {
			// The state flips first, so if a later step throws or the class lookup fails, the
			// wrapper still counts as started until stop() runs.
			MctLauncherWrapper.launcherState = 2;
			String launcherMode = MctLauncherWrapper.context.getResources().getString(R.string.mct_encryption_mode);
			// BaseHandler.encryptRequests is static, so this resource value applies wherever that
			// field is read.
			BaseHandler.encryptRequests = launcherMode;
			log.d(logTag, "mct_encryption_mode=%s", launcherMode);
			// Recreated after a status 2 update nulled it, with the same observer and logger as in
			// the constructor.
			if (statusUpdateReceiver == null) {
				statusUpdateReceiver = new StatusUpdateReceiver();
				statusUpdateReceiver.setObserver(this);
				statusUpdateReceiver.setLogger(log);
			}

			// Status broadcasts reach onStatusUpdate through this registration; the five below
			// route server-activity broadcasts to their receivers.
			MCTBroadcastManager.getInstance(MctLauncherWrapper.context).registerReceiverLocal(statusUpdateReceiver,
					new IntentFilter("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));
			MCTBroadcastManager.getInstance(MctLauncherWrapper.context).registerReceiverLocal(serverTransferringReceiver,
					new IntentFilter("com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY"));
			MCTBroadcastManager.getInstance(MctLauncherWrapper.context).registerReceiverLocal(serverEndReceiver,
					new IntentFilter("com.minonia.p2p.ACTION_SERVER_END_ACTIVITY"));
			MCTBroadcastManager.getInstance(MctLauncherWrapper.context).registerReceiverLocal(serverCancelledReceiver,
					new IntentFilter("com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY"));
			MCTBroadcastManager.getInstance(MctLauncherWrapper.context).registerReceiverLocal(serverPinReceiver,
					new IntentFilter("com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY"));
			MCTBroadcastManager.getInstance(MctLauncherWrapper.context).registerReceiverLocal(serverInactivityReceiver,
					new IntentFilter("com.minonia.p2p.ACTION_SERVER_INACTIVITY"));

			Bundle bundle = new Bundle();

			// The service gets a hidden UI and hidden category selection, the p2p transfer type
			// and the full sync selection.
			bundle.putString(uiModeKey, hideValue);
			// File-share mode is used only when a FileShareContent has been set and reports that
			// mode; otherwise the mode is both.
			if ((fileShareContent != null) &&
					fileShareContent.isFileShareMode()) {
				bundle.putString(transferModeKey, fileshareValue);
			} else {
				bundle.putString(transferModeKey, bothValue);
			}
			bundle.putString(transferTypeKey, p2pValue);
			bundle.putString(categorySelectionModeKey, hideValue);
			bundle.putString(categorySelectionName, allSyncSelection);

			// Only the OS and the pairing code are filled in; the other four arguments are empty
			// strings or 0.
			QRCode qrCode = new QRCode(QRCode.Os.android,
										"",
										0,
										"",
										"",
										pairingCode);
			bundle.putString(pairStringKey, qrCode.toString());

			String strExtStorageDir;
			{
				String appName = MctUtils.getAppLabel(MctLauncherWrapper.context);
				File directory = Environment.getExternalStorageDirectory();
				// Example: a storage root of /sdcard and an app label of Demo give /sdcard/Demo.
				strExtStorageDir = directory.getAbsolutePath() + "/" + appName;
			}
			bundle.putString(downloadDirKey, strExtStorageDir);

			try {
				// The service is looked up by name at runtime, so a missing class is only logged
				// and start returns without throwing.
				Class<?> clz = Class.forName(launcherPackageName + ".LauncherIntentService");
				Intent intent = new Intent(MctLauncherWrapper.context, clz);
				intent.putExtras(bundle);
				// setPackage limits the intent to this app's own package when the service is
				// started.
				intent.setPackage(MctLauncherWrapper.context.getPackageName());
				MctLauncherWrapper.context.startService(intent);

				log.d(logTag, "start(): init'ed launcher, currentLauncherState=%d", launcherState);
			} catch (ClassNotFoundException e) {
				log.i(logTag, "Class NOT FOUND!");
			}
		}
	}
	
	/**
	 * Static, so the value applies to the single instance and takes effect on the next start().
	 */
	public static void setFileShareContent(FileShareContent fileShareContent) {
		MctLauncherWrapper.fileShareContent = fileShareContent;
	}

	/**
	 * Each receiver below reads its callback field when its action arrives; start() registers them
	 * and stop() unregisters them.
	 */
	private BroadcastReceiver serverTransferringReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (transferringActivityCallback != null) {
				ACTION_SERVER_TRANSFERRING_ACTIVITY_Callback callback = transferringActivityCallback;
			}
		}
	};

	private BroadcastReceiver serverEndReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (endActivityCallback != null) {
				ACTION_SERVER_END_ACTIVITY_Callback callback = endActivityCallback;
			}
		}
	};

	private BroadcastReceiver serverCancelledReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (cancelledActivityCallback != null) {
				ACTION_SERVER_CANCELLED_ACTIVITY_Callback callback = cancelledActivityCallback;
			}
		}
	};

	private BroadcastReceiver serverPinReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (pinActivityCallback != null) {
				ACTION_SERVER_PIN_ACTIVITY_Callback callback = pinActivityCallback;
			}
		}

	};

	/**
	 * Handles the inactivity action that start() registers for this receiver.
	 */
	private BroadcastReceiver serverInactivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (inactivityCallback != null) {
				ACTION_SERVER_INACTIVITY_Callback callback = inactivityCallback;
			}
		}
	};
	
}
