/*
 * Single access point of the content-transfer SDK: initialize validates its inputs, opens the
 * source-side and target-side databases, builds the extraction engine and, when OTG is enabled,
 * starts two polling threads that watch status files in a responder folder. getItemCollection
 * loads an inventory from the cloud copy, from file-share content or from a local extraction,
 * stores it in the current database and then loads settings, while category, count and failure
 * queries go to the target-side database. In the OTG exchange an action is signalled by its status
 * file disappearing; the threads react, then write a fresh file under a new path to rearm that
 * action. Nearby calls are forwarded to a manager that exists only when Nearby was enabled at
 * initialize, and most methods rely on the engine, databases and preferences that initialize
 * creates.
 */
package com.minonia.mct.sdk;




import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.minonia.mct.sdk.content.extraction.ExtractionResult;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_SOURCE_SIDE;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.engines.ExtractionEngine;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.nearby.NearbyMsgManager;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.mct.sdk.transfer.cache.TransferCache;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 		  MCT interface.
 * 		  This class is a singleton.
 */
public class Mct implements MobileContentTransfer {

	/**
	 * Keyed by storage tag; initialize rejects a null or empty map, and the cloud paths always
	 * look up the "cloud" key.
	 */
	private Map<String, RemoteStorageManager> remoteStorageManagers = null;
	/**
	 * Receives inventories and settings: the source-side DB from initialize, replaced by a
	 * target-side DB once setDestination gets "cloud".
	 */
	private DB db;
	/**
	 * Target-side DB behind category status, category lists, failed items and counts; it is also
	 * handed to the OTG and Nearby managers.
	 */
	private DB targetDb;
	private TransferCache transferCache;
	private MctMessagesUtil messagesUtil;
	/**
	 * Set to android at initialize and changed only by cancelCategoriesForOs; getItemCollection
	 * passes it to removeCategoriesForOs after each non-file-share load.
	 */
	private String targetOs;
	/**
	 * Private "mctsdk" preferences that keep the last storage tag under the key "tag" for
	 * tagChanged.
	 */
	private SharedPreferences preferences;
	private ExtractionEngine extractionEngine;
	private DataCollection dataCollection;
	private NearbyMsgManager nearbyManager;
	private boolean nearbyEnabled;
	private boolean otgEnabled = false;
	private RoutersList routersList;

	private static Mct instance = null;

	private OTGManager otgManager;



	private FeedbackScore feedbackScore;

	private String sessionId;
	private boolean sourceMode;
	private boolean targetMode;
	private String deviceRole;

	private Mct() {
	}

	/**
	 * Lazily creates the one instance on first call; every later call returns that same object,
	 * whose working state is filled in by initialize.
	 */
	public static Mct getInstance() {
		if (instance == null) {
			instance = new Mct();
		}
		return instance;
	}

	/**
	 * Synchronized because the OTG update thread polls this value, waiting for exactly 100 after a
	 * stop-partial-scan action; within this class only setPartialProgress writes it.
	 */
	public final synchronized int getPartialProgress() {
		return partialProgress;
	}

	public final synchronized void setPartialProgress(int progress) {
		this.partialProgress = progress;
	}

	/**
	 * Reset to 0 when a local extraction starts, raised by the engine callback up to 99, set to
	 * 100 when getItemCollection or storeFileShareInventory finishes, and back to 0 by stop.
	 */
	@Override
	public final synchronized int getInventoryProgress() {
		return inventoryProgress;
	}

	public final synchronized void setInventoryProgress(int progress) {
		inventoryProgress = progress;
	}

	/**
	 * Without an OTG manager, which exists only when OTG was enabled at initialize, this and
	 * isOtgDeviceReady report false.
	 */
	@Override
	public final boolean isOtgDevicePresent() {
		return otgManager!=null ? otgManager.isOtgDevicePresent() : false;
	}

	@Override
	public final boolean isOtgDeviceReady() {
		return otgManager!=null ? otgManager.isOtgDeviceReady() : false;
	}

	@Override
	public final void doIosOtgBackup(boolean state) {
		if (otgManager != null) {
			otgManager.doIosOtgBackup(state);
		}
	}


	/**
	 * Delegates to the static OTGManager.waitForIdle only when a manager exists; otherwise it
	 * returns false at once without waiting.
	 */
	@Override
	public final boolean waitForOtgIdle() {
		return otgManager!=null ? OTGManager.waitForIdle() : false;
	}

	@Override
	public final void initialize(Context context, Log log, Map<String, RemoteStorageManager> rsm, FileOutputStreamFactory factory, String remoteStorageManagerTag, RoutersList routersList,
								 boolean forceSync, boolean ignoreNumber, boolean ignoreNetwork,
								 boolean  otgEnabled, boolean isNearbyFeatureEnabled, List<String> excludedCategories) throws IllegalArgumentException {

		// Argument checks come first, so a rejected call leaves every field as it was; the
		// factory, tag and router list are not checked.
		if (context == null)
			throw new IllegalArgumentException("context is null");
		if (log == null)
			throw new IllegalArgumentException("log is null");
		if (rsm == null || rsm.size() == 0)
			throw new IllegalArgumentException("remoteStorageManagers is null or empty");

		this.context = context;
		this.log = log;
		this.remoteStorageManagers = rsm;

		// Both databases are opened on every call; db starts as the source side and setDestination
		// may swap it later.
		db = new DB_SOURCE_SIDE(this.context);
		targetDb = new DB_TARGET_SIDE(this.context);
		transferCache = TransferCache.getInstance();
		messagesUtil = new MctMessagesUtil(this.context, this.log, factory);
		this.otgEnabled = otgEnabled;
		this.otgManager = null;

		// The responder folder and threads are made only when OTG is enabled, MctUtils.isNotR2g
		// holds and the folder could be created; setOtgDevice runs whenever a manager exists.
		if (this.otgEnabled) {
			this.otgManager = OTGManager.initialize(this.context, this.log, this.targetDb);
			if (MctUtils.isNotR2g(this.context)) {
				// One timestamp is taken here and written into all eleven status files, so they
				// start with identical content.
				String str = "" + System.currentTimeMillis();
				this.responderFolder = OTGManager.createSourceResponderFolder();

				if (this.responderFolder != null) {
					// Each path sits in slot 0 of a one-element array; the threads overwrite slot
					// 0 with a new path each time they rearm an action.
					this.specialDeleteCheckPath = new String[1];
					this.specialDeleteCheckPath[0] = OTGManager.newStatusFilePath("special-delete-folder-check");

					this.stopPartialScanPath = new String[1];
					this.stopPartialScanPath[0] = OTGManager.newStatusFilePath("stop-partialscan-action");

					this.startTransferPath = new String[1];
					this.startTransferPath[0] = OTGManager.newStatusFilePath("start-transfer-action");

					this.stopTransferPath = new String[1];
					this.stopTransferPath[0] = OTGManager.newStatusFilePath("stop-transfer-action");

					this.cancelTransferPath = new String[1];
					this.cancelTransferPath[0] = OTGManager.newStatusFilePath("cancel-transfer-action");

					this.appExitPath = new String[1];
					this.appExitPath[0] = OTGManager.newStatusFilePath("app-exit-action");

					this.getItemsPath = new String[1];
					this.getItemsPath[0] = OTGManager.newStatusFilePath("get-items-action");

					this.getSourceInfoPath = new String[1];
					this.getSourceInfoPath[0] = OTGManager.newStatusFilePath("get-sourceinfo-action");

					this.getSourceDcPath = new String[1];
					this.getSourceDcPath[0] = OTGManager.newStatusFilePath("get-sourcedc-action");

					this.deviceLinkedPath = new String[1];
					this.deviceLinkedPath[0] = OTGManager.newStatusFilePath("device-linked-action");

					this.responderPath = new String[1];
					this.responderPath[0] = OTGManager.newStatusFilePath("responder-action");

					// The files must exist before the threads start, because each thread treats a
					// missing status file as a received action and would otherwise fire every
					// action on its first pass.
					writeStringToFile(this.specialDeleteCheckPath[0], str);
					writeStringToFile(this.stopPartialScanPath[0], str);
					writeStringToFile(this.startTransferPath[0], str);
					writeStringToFile(this.stopTransferPath[0], str);
					writeStringToFile(this.cancelTransferPath[0], str);
					writeStringToFile(this.getItemsPath[0], str);
					writeStringToFile(this.getSourceInfoPath[0], str);
					writeStringToFile(this.getSourceDcPath[0], str);
					writeStringToFile(this.deviceLinkedPath[0], str);
					writeStringToFile(this.responderPath[0], str);
					writeStringToFile(this.appExitPath[0], str);

					// Rearms the responder action each time its file disappears; it stops once the
					// folder is judged gone, running is cleared, any of the cancel, stop-transfer
					// or app-exit files is missing, or its sleep is interrupted.
					this.responderThread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (running) {
								String timeStampStr = "" + System.currentTimeMillis();
								File responder = new File(responderPath[0]);

								if (!responder.exists()) {
									// A missing file only counts as an action while the folder
									// still looks intact, as judged by isResponderFolderGone.
									if (isResponderFolderGone()) {
										log.d("MCTSDK", "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (1)");
										break;
									}

									log.d("MCTSDK", "OTG-SOURCE: RESPONDER ACTION RECEIVED");

									OTGManager.notifySourceModeStarted();
									// Rearming takes a new path for the responder file and writes
									// the timestamp there, so the next disappearance can be
									// detected.
									responderPath[0] = OTGManager.newStatusFilePath("responder-action");
									log.d("MCTSDK", "OTG-SOURCE: RESPONDER ACTION FILE NAME NEW= " + responderPath[0]);
									writeStringToFile(responderPath[0], timeStampStr);

									final Uri uri = Uri.fromFile(new File(responderPath[0]));
									final boolean[] complete = new boolean[] { false };

									// API 19 and later scan just the new file through
									// MediaScannerConnection so it is registered with the media
									// store; older releases get an ACTION_MEDIA_MOUNTED broadcast
									// for its URI instead.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
										MediaScannerConnection.scanFile(context, new String[] { responderPath[0] }, null,
												new MediaScannerConnection.OnScanCompletedListener() {
													public void onScanCompleted(String path, Uri uri) {
														if (uri == null) {
															log.d("MCTSDK", "OTG-SOURCE: FAILED scanMedia: " + path);
														} else {
															log.d("MCTSDK", "OTG-SOURCE: SUCCESS scanMedia: " + path);
														}

														complete[0] = true;
													}
												});
									} else {
										Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
										MCTBroadcastManager.getInstance(context).sendBroadcastGlobal(intent);
									}

									// After any handled action the shared poll interval grows from
									// 1000 to 5000 ms; only this thread sleeps for it.
									pollIntervalMs = 5000;
								}

								// Cancel, stop-transfer and app-exit are handled by the update
								// thread; as soon as any of those three files is missing this
								// thread leaves its loop.
								if (!new File(cancelTransferPath[0]).exists() || !new File(stopTransferPath[0]).exists() || !new File(appExitPath[0]).exists()) {
									break;
								}

								try {
									Thread.sleep(pollIntervalMs);
								} catch (InterruptedException e) {
									e.printStackTrace();
									break;
								}
							}

							log.d("MCTSDK", "OTG-SOURCE: OTGResponderThread : ENDING");
						}
					});
					// Every 2000 ms checks the device-linked, stop-partial-scan, start-transfer,
					// stop-transfer, app-exit and cancel files in that order, then media-scans new
					// files in the responder folder; the last three actions end the loop after
					// opening their screen.
					this.updateThread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (running) {
								String timeStampStr = "" + System.currentTimeMillis();
								File deviceLinked = new File(deviceLinkedPath[0]);

								if (!deviceLinked.exists()) {
									if (isResponderFolderGone()) {
										log.d("MCTSDK", "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (2)");
										break;
									}
									log.d("MCTSDK", "OTG-SOURCE: DEVICE LINKED RECEIVED");

									// The linked screen is opened only when MctUtils.isNotR2g
									// holds, but the file is rearmed either way.
									if (MctUtils.isNotR2g(context)) {
										Intent deviceLinkedIntent = new Intent(linkedAction);
										deviceLinkedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										context.startActivity(deviceLinkedIntent);
									}

									deviceLinkedPath[0] = OTGManager.newStatusFilePath("device-linked-action");
									writeStringToFile(deviceLinkedPath[0], timeStampStr);

									pollIntervalMs = 5000;
								}

								File partialSyncStop = new File(stopPartialScanPath[0]);

								if (!partialSyncStop.exists()) {
									if (isResponderFolderGone()) {
										log.d("MCTSDK", "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (2.1)");
										break;
									}

									log.d("MCTSDK", "OTG-SOURCE: STOP PARTIAL SCANNING RECEIVED");

									// Stopping the scan interrupts the engine, then waits in 500
									// ms steps until partial progress reads exactly 100; an
									// interrupt ends the wait early, and the file is rearmed only
									// after the wait.
									stopInventoryExtraction();
									while (getPartialProgress() != 100) {
										try {
											Thread.sleep(500L);
										} catch (InterruptedException e) {
											break;
										}
									}
									stopPartialScanPath[0] = OTGManager.newStatusFilePath("stop-partialscan-action");
									writeStringToFile(stopPartialScanPath[0], timeStampStr);

									pollIntervalMs = 5000;
								}

								File startTransfer = new File(startTransferPath[0]);
								if (!startTransfer.exists()) {
									if (isResponderFolderGone()) {
										log.d("MCTSDK", "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (3)");
										break;
									}

									log.d("MCTSDK", "OTG-SOURCE: START TRANSFER RECEIVED");

									// Opens the transferring screen as a new task with single-top
									// and clear-top flags, then rearms the file so later start
									// requests are seen.
									Intent transferIntent = new Intent(transferringAction);
									transferIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									context.startActivity(transferIntent);

									startTransferPath[0] = OTGManager.newStatusFilePath("start-transfer-action");
									writeStringToFile(startTransferPath[0], timeStampStr);

									pollIntervalMs = 5000;
								}

								File stopTransfer = new File(stopTransferPath[0]);
								if (!stopTransfer.exists()) {
									if (isResponderFolderGone())
									{
										log.d("MCTSDK", "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (4)");
										break;
									}
									log.d("MCTSDK", "OTG-SOURCE: STOP TRANSFER RECEIVED");
									// Stop-transfer and app-exit both open the end screen, app
									// exit adding is_app_exit=true; these and cancel do not rearm
									// their files because the loop ends right after.
									Intent transferEndIntent = new Intent(
											"com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");
									transferEndIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									context.startActivity(transferEndIntent);
									break;
								}

								File appExit = new File(appExitPath[0]);
								if (!appExit.exists()) {
									if (isResponderFolderGone()) {
										log.d("MCTSDK", "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (5)");
										break;
									}

									log.d("MCTSDK", "OTG-SOURCE: APP EXIT RECEIVED");

									Intent appEndIntent =
											new Intent("com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");

									appEndIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									appEndIntent.putExtra("is_app_exit", true);
									context.startActivity(appEndIntent);
									break;
								}

								File cancelTransfer = new File(cancelTransferPath[0]);
								if (!cancelTransfer.exists()) {
									if (isResponderFolderGone()) {
										log.d("MCTSDK", "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (6)");
										break;
									}

									log.d("MCTSDK", "OTG-SOURCE: CANCEL TRANSFER RECEIVED");

									Intent cancelIntent = new Intent("com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY");
									cancelIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									context.startActivity(cancelIntent);
									break;
								}

								// Media-scan any files in the responder folder that were not scanned yet
								if (responderFolder != null) {
									// Each regular file whose path does not match an entry of
									// scannedPaths, ignoring case, is queued; addToNew turns true
									// when a match is found, so only files left false are queued.
									File localResponderFolder = new File(responderFolder);
									if (localResponderFolder != null) {
										Uri uri = Uri.fromFile(localResponderFolder);
										if (scannedPaths == null) {
											scannedPaths = new ArrayList();
										}
										ArrayList newFiles = new ArrayList();
										boolean addToNew;
										// listFiles gives null when the folder cannot be listed,
										// which leaves nothing to scan on this pass.
										File[] files = localResponderFolder.listFiles();
										if (files != null) {
											for (File f : files) {
												if (f.isFile()) {
													Iterator t = scannedPaths.iterator();
													addToNew = false;
													while (t.hasNext()) {
														String path = (String)t.next();
														if (path.equalsIgnoreCase(f.getPath())) {
															addToNew = true;
															break;
														}
													}

													if (!addToNew) {
														newFiles.add(f.getPath());
													}
												}
											}
										}

										if (newFiles.size() > 0) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
												// Paths are copied in list order and i ends equal to
												// the number submitted; three new files give i = 3.
												String[] filePaths = new String[newFiles.size()];
												int i = 0;
												Iterator s = newFiles.iterator();
												while (s.hasNext()) {
													String fn = (String)s.next();
													filePaths[i] = fn;
													i++;
												}

												final int[] scanCount = { 0 };
												final String localFolderPath = responderFolder;
												MediaScannerConnection.scanFile(context, filePaths, null,
														new MediaScannerConnection.OnScanCompletedListener() {
															public void onScanCompleted(String path, Uri uri) {
																// Every reported path, success or failure, is
																// recorded so that file is skipped on later passes,
																// and each report raises the count the wait below
																// checks.
																scannedPaths.add(path);
																scanCount[0] += 1;
																if (uri == null) {
																	log.d("MCTSDK", "OTG-SOURCE-RESPONDER: FAILED scanMediaFolder: " + path + " count: " + scanCount[0]);
																}
																else
																{
																	log.d("MCTSDK", "OTG-SOURCE-RESPONDER: SUCCESS scanMediaFolder: " + path + " count: " + scanCount[0]);
																}
															}
														});
												log.d("MCTSDK", "OTG-SOURCE-RESPONDER: WAIT scanMediaFolder  path: " + localFolderPath);

												// Holds the update thread until the scanner has
												// reported every submitted path (scanCount[0]
												// reaches i) or running is cleared; an interrupt is
												// printed and the wait goes on.
												while ((running) && (scanCount[0] < i)) {
													try {
														Thread.sleep(1000L);
													} catch (InterruptedException e3) {
														e3.printStackTrace();
													}
												}
												log.d("MCTSDK", "OTG-SOURCE-RESPONDER: ALL COMPLETE scanMediaFolder  path: " + localFolderPath);
											} else {
												// Before API 19 the whole folder URI is broadcast as
												// mounted and scannedPaths is not updated, so the
												// same files count as new on every pass.
												Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
												MCTBroadcastManager.getInstance(context).sendBroadcastGlobal(intent);
											}
										}
									}
								}

								try {
									Thread.sleep(2000L);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
									break;
								}
							}
							log.d("MCTSDK", "OTG-SOURCE: OTGUpdateThread : ENDING");
							// Clearing running on exit also stops the responder thread at its next
							// loop check.
							running = false;
							if (isResponderFolderGone()) {
								log.d("MCTSDK", "OTG-SOURCE: RESPONDER FOLDER WAS DELETED");
							}
						}
					});
					log.d("MCTSDK", "OTG-SOURCE: initSourceSideOTG() : STARTING SOURCE SIDE RESPONDER THREADS");
					this.running = true;
					this.responderThread.start();
					this.updateThread.start();
				}
			}

			if (this.otgManager != null)
			{
				this.otgManager.setOtgDevice(OTGManager.findOtgDevice(this.context));
			}
		}
		//Enable Nearby only if OTG is not in progress
		nearbyEnabled = isNearbyFeatureEnabled && (otgManager==null || !otgManager.isOtgDevicePresent()) && (otgManager==null || !otgManager.isOtgDeviceReady());
		log.d("MCTSDK", "NearbyFeatureEnabled=%b", nearbyEnabled);
		// nearbyManager is created only here, so every Nearby method below checks nearbyEnabled
		// before touching it; when it is false the manager stays null.
		if (nearbyEnabled)
		nearbyManager = new NearbyMsgManager(log,context,targetDb);
		// In file-share mode the engine is built without messages, tag or options and
		// removeUnwantedCategories is not applied; getItemCollection then takes items from
		// FileShareContent instead of the engine.
		if (FileShareContent.getInstance().isFileShareMode()) {
			log.d("MCTSDK", "File sharing option, create dummy ExtractionEngine");
			extractionEngine = new ExtractionEngine(this.context, this.log);
		} else {
			try {
				extractionEngine = new ExtractionEngine(this.context, this.log,
						messagesUtil, remoteStorageManagerTag, forceSync, ignoreNumber, ignoreNetwork, excludedCategories);
				// Takes five category names out of the engine's exclusion list right after the
				// full engine is built.
				removeUnwantedCategories(true);
			} catch (IOException e) {
				// Engine construction failures are logged and rethrown as
				// IllegalArgumentException, leaving preferences, routersList and targetOs without
				// values from this call.
				log.d("MCTSDK", "configure", e);
				throw new IllegalArgumentException(
						"Could not create ExtractionEngine");
			} catch (SecurityException e) {
				log.d("MCTSDK", "configure", e);
				throw new IllegalArgumentException(
						"Could not create ExtractionEngine");
			}
		}
		// Preferences are opened last, yet tagChanged reads them, so getItemCollection needs a
		// completed initialize.
		this.preferences = this.context.getSharedPreferences("mctsdk", Context.MODE_PRIVATE);
		this.routersList = routersList;
		this.targetOs = SourceInfo.Os.android.toString();
	}

	public final Context getContext() {
		return this.context;
	}

    public final void stopNearby() {
        if(nearbyEnabled)
        nearbyManager.unsubscribe();
    }

    public final void startNearby(String sessionId) {
        if(nearbyEnabled)
        nearbyManager.setSessionId(sessionId);
    }

    /**
     * Each of these setters writes one key of the Nearby local message (CT_IP_ADDRESS, CT_PORT,
     * CT_SSID, CT_SESSION_ID, CT_TRANSFER_TYPE) and does nothing when Nearby is disabled.
     */
    public final void setNearbyIpAddress(String ipAddress) {
        if(nearbyEnabled)
        nearbyManager.getLocalMessage().putString("CT_IP_ADDRESS", ipAddress);
    }

    public final void setNearbyPort(int port) {
        if(nearbyEnabled)
        nearbyManager.getLocalMessage().putInt("CT_PORT", port);
    }

    public final void setNearbySsid(String ssid) {
        if(nearbyEnabled)
        nearbyManager.getLocalMessage().putString("CT_SSID", ssid);
    }

    public final void setNearbyState(boolean initialized) {
        if(nearbyEnabled)
        nearbyManager.getLocalMessage().setInitialized(false);
    }

    public final void setNearbySessionId(String sessionId) {
        if(nearbyEnabled)
        nearbyManager.getLocalMessage().putString("CT_SESSION_ID", sessionId);
    }

    public final void setNearbyConnected(boolean connected) {
        if(nearbyEnabled)
        nearbyManager.getLocalMessage().setConnected(true);
    }


    public final void setNearbyTransferType(String transferType) {
        if(nearbyEnabled)
        nearbyManager.getLocalMessage().putString("CT_TRANSFER_TYPE", transferType);
    }

    public final void attachNearbyActivity(Activity activity) {
        if(nearbyEnabled)
        nearbyManager.startPublishing(activity);
    }

    public final void subscribeNearbyActivity(Activity activity) {
        if(nearbyEnabled)
        nearbyManager.startSubscribing(activity);
    }

    public final void unsubscribeNearbyActivity(Activity activity) {
        if(nearbyEnabled)
        nearbyManager.unsubscribeStub(activity);
    }

    public final Log getLog() {
        return log;
    }

	public final Map<String, RemoteStorageManager> getRemoteStorageManagers() {
		return remoteStorageManagers;
	}

	@Override
	public final void bindService(final android.content.Context ctx, final MobileContentTransfer.ServiceConnectionListener listener) {

	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			log.d("MCTSDK", "Connected to service ");
			// The listener receives this ServiceConnection object together with the binder cast to
			// TransferServiceRemoteInterface.
			listener.onServiceConnected(this,
					(TransferServiceRemoteInterface) service);

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Disconnection is only logged; the listener is not told.
			log.d("MCTSDK", "Disconnected service ");
		}
	};

	// The intent is built from the context kept by initialize, while the binding uses the ctx
	// argument; BIND_AUTO_CREATE creates TransferService if it is not running.
	Intent intent = new Intent(context, TransferService.class);
	int flags = Context.BIND_AUTO_CREATE;
	ctx.bindService(intent, conn, flags);


}

	/**
	 * Sets the categories to extract to contacts, photos and videos.
	 */
	public final synchronized void startSyncAll() {
		extractionEngine.setCategories("contacts.sync,photos.sync,videos.sync");
	}

	@Override
	public final void setDestination(String destination) {
		// Only "cloud" switches db to a target-side DB; any other value keeps the current db,
		// source side unless an earlier call swapped it.
		if ("cloud".equals(destination)) {
			this.db = new DB_TARGET_SIDE(this.context);
		}
	}

	@Override
	public final ItemCollection getItemCollection(String remoteStorageManagerTag, final ContentProgress progress) {
		// Stays null when the cloud download or parse fails or the file is empty; the database
		// then keeps its rows, but settings are still loaded and progress still reaches 100.
		ItemCollection itemCollection = null;

		this.log.d("MCTSDK", "populateInventory(%s)", remoteStorageManagerTag);

		// A tag change wipes db before loading; with "p2p" saved, a "cloud" call clears db and
		// stores "cloud" as the new tag.
		if (tagChanged(remoteStorageManagerTag)) {
			this.log.d("MCTSDK","populateInventory: remoteStorageManagerTag change detected; Wiping administration.");
			this.db.clear();
		}

		transferCache.clearCache();
		if ("cloud".equals(remoteStorageManagerTag)) {
			try {
				RemoteStorageManager rsm = this.remoteStorageManagers.get("cloud");
				// The inventory is fetched as /inventory.txt; the callback relays start, progress
				// and error to the caller and never asks to cancel or pause.
				com.minonia.mct.sdk.transfer.File localFile = transferCache.getFile(rsm, "/inventory.txt");
				// Fetches the remote inventory file into the local cache.
				final com.minonia.mct.sdk.transfer.File transferFile = rsm.downloadFile(localFile, new RemoteStorageManager.TransferCallback() {
					@Override
					public void onStart() {
						progress.onStarted();
					}

					@Override
					public void onProgress(ProgressInfo progressInfo) {
						progress.onProgress(progressInfo);
					}

					@Override
					public void onError(Exception e) {
						progress.onError(e);
					}

					@Override
					public void onSettings(Settings settings) {

					}

					@Override
					public boolean isCancelled() {
						return false;
					}

					@Override
					public boolean isPaused() {
						return false;
					}
				});

				if (transferFile != null) {
					// The downloaded file's getObjId is read as a local path, and its UTF-8 text
					// is parsed as JSON into an ItemCollection.
					String jsonString = readFileToString(transferFile.getObjId());
					this.log.d("MCTSDK","getRemoteItemCollection: Read inventory JSON string as\n%s\n", jsonString);

					if ((jsonString != null) && (!TextUtils.isEmpty(jsonString)) && (!TextUtils.isEmpty(jsonString))) {
						JSONObject jsonObj = new JSONObject(jsonString);
						itemCollection = new JSONHelper().itemCollectionFromJson(jsonObj);
					}
				}
			} catch (RemoteStorageManager.RemoteStorageManagerException rsme) {
				// Download, IO and JSON errors are only logged, leaving itemCollection null.
				this.log.d("MCTSDK", "PopulateInventory", rsme);
			} catch (JSONException je) {
				this.log.d("MCTSDK", "PopulateInventory", je);
			} catch (IOException ie) {
				this.log.d("MCTSDK", "PopulateInventory", ie);
			} catch (P2PJsonException ioe) {
				this.log.d("MCTSDK", "PopulateInventory", ioe);
			}
		} else {
			FileShareContent fileShareContent = FileShareContent.getInstance();
			// File-share mode replaces db content with the shared collection and skips extraction.
			if (fileShareContent != null && fileShareContent.isFileShareMode()) {
				db.clear();
				itemCollection = fileShareContent.getItemCollection();
			} else {
				setInventoryProgress(0);
				extractionEngine.setPercentageCallback(new ExtractionEngine.PercentageCallback() {
					@Override
					public void onPercentage(int percentage) {
						if (percentage >= 100) {
							// Engine progress is capped at 99 so 100 is only set once the whole
							// method completes.
							percentage = 99;
						}
						setInventoryProgress(percentage);
					}
				});
				extractionEngine.startExtraction(progress);
				// Items and settings are read back from the engine after startExtraction returns;
				// only the items are used here, and settings are taken later through loadSettings.
				ExtractionResult result = new ExtractionResult(extractionEngine.getItems(), extractionEngine.getSettings());
				itemCollection = result.getItems();
			}
		}

		if (itemCollection != null) {
			Item vCardItem = itemCollection.getItem("contacts.sync");
			// A contacts item with an empty path is pointed at
			// RemoteStorageManager.contactsFileName inside the app cache directory.
			if (vCardItem != null &&
					(vCardItem.getPath().length() == 0)) {
				vCardItem.setPath(context.getCacheDir().getAbsolutePath() + File.separator + RemoteStorageManager.contactsFileName);
			}

			// populate writes the collection into db, source or target side depending on
			// setDestination.
			db.populate(itemCollection);

			if ("p2p".equals(remoteStorageManagerTag)) {
				db.removeNonExistingFiles();
			}


		} else {
			this.log.d("MCTSDK", "populateInventory: Got null inventory; Leaving all data in place.");
		}

		// Settings loading and per-OS removal are skipped in file-share mode; otherwise targetOs
		// is android unless removeCategoriesForOs was called with ios or windows, and android
		// removes nothing.
		if (false == FileShareContent.getInstance().isFileShareMode()) {
			// Get settings
			loadSettings(remoteStorageManagerTag, progress);

			removeCategoriesForOs(this.targetOs);
		}

		this.log.d("MCTSDK", "populateInventory: Scanning Complete");
		setInventoryProgress(100);
		try {
			// The inventory is serialized with an indent of one, turned into bytes in the platform
			// charset and handed to OTG; any failure here is logged and the method still returns.
			byte[] inventoryJson = new JSONHelper().collectionToJson(itemCollection).toString(1).getBytes();
			OTGManager.sendGetItemsStatus(inventoryJson);
		} catch (Exception e) {
			this.log.e("MCTSDK", "unable to set OTGItemsInventoryStatus!!!", e, new Object[0]);
		}
		// The broadcast goes out after every load, whatever its outcome.
		Intent intent =
				new Intent("com.minonia.p2p.ACTION_BACKWARD_COMPATIBILITY_SCANNING");
		MCTBroadcastManager.getInstance(this.context).sendBroadcast(intent);

		return itemCollection;
	}

	/**
	 * Replaces db content with the given collection; a null collection leaves db empty, and
	 * progress is set to 100 either way.
	 */
	public final void storeFileShareInventory(ItemCollection itemCollection) {
		log.d("MCTSDK", "populateInventory: updating file share inventory to db.");
		db.clear();
		if (itemCollection != null)
			db.populate(itemCollection);
		setInventoryProgress(100);
    }

	@Override
	public final void stop() {
		this.log.d("MCTSDK", "CANCELLING INVENTORY EXTRACTION");
		// Interrupts extraction, clears the base database and resets the progress.
		this.extractionEngine.interruptAll();
		DB baseDb = new DB(this.context);

		baseDb.clear();
		baseDb.close();
		setInventoryProgress(0);
	}

	public final void stopInventoryExtraction() {
		this.log.d("MCTSDK", "STOPPING INVENTORY EXTRACTION");
		this.extractionEngine.interruptAll();
	}

  /**
   * Mirrors the inventory path for settings: the cloud tag downloads /settings.txt and parses it,
   * any other tag takes the engine's settings; a non-null result is saved into db, a null one
   * leaves stored settings alone.
   */
  private Settings loadSettings(String remoteStorageManagerTag, final ContentProgress progress) {
	  Settings settings = null;

	  // getItemCollection has already saved the tag before calling here, so this check returns
	  // false; unlike there, it would not clear db anyway.
	  if (tagChanged(remoteStorageManagerTag)) {
		  this.log.d("MCTSDK", "populateSettings: remoteStorageManagerTag change detected; Wiping administration.");
	  }
	  if ("cloud".equals(remoteStorageManagerTag)) {
		  try {
			  RemoteStorageManager rsm = this.remoteStorageManagers.get("cloud");
			  com.minonia.mct.sdk.transfer.File localFile = transferCache.getFile(rsm, "/settings.txt");
			  com.minonia.mct.sdk.transfer.File transferFile = rsm.downloadFile(localFile,
					  new RemoteStorageManager.TransferCallback() {
						  @Override
						  public void onStart() {
							  progress.onStarted();
						  }

						  @Override
						  public void onProgress(ProgressInfo progressInfo) {
							  progress.onProgress(progressInfo);
						  }

						  @Override
						  public void onError(Exception e) {
							  progress.onError(e);
						  }

						  @Override
						  public void onSettings(Settings settings) {

						  }

						  @Override
						  public boolean isCancelled() {
							  return false;
						  }

						  @Override
						  public boolean isPaused() {
							  return false;
						  }
					  });

			  if (transferFile != null) {
				  String jsonString = readFileToString(transferFile.getObjId());
				  this.log.d("MCTSDK", "getRemoteItemCollection: Read inventory JSON string as\n%s\n", jsonString);

				  if ((jsonString != null) && (!TextUtils.isEmpty(jsonString)) && (!TextUtils.isEmpty(jsonString))) {
					  JSONObject jsonObj = new JSONObject(jsonString);
					  settings = new Settings(jsonObj);
				  }
			  }
		  } catch (RemoteStorageManager.RemoteStorageManagerException rsme) {
			  this.log.d("MCTSDK", "populateSettings", rsme);
		  } catch (JSONException je) {
			  this.log.d("MCTSDK", "populateSettings", je);
		  } catch (IOException ie) {
			  this.log.d("MCTSDK", "populateSettings", ie);
		  } catch (P2PJsonException ioe) {
			  this.log.d("MCTSDK", "populateSettings", ioe);
		  }
	  } else {
		  settings = extractionEngine.getSettings();
	  }

	  if (settings != null) {
		  db.saveSettings(settings);
	  } else {
		  this.log.d("MCTSDK", "populateSettings: Got null inventory; Leaving all data in place.");
	  }

	  return settings;
  }

    /**
     * True only when a non-empty tag was saved and differs from the argument; the argument is
     * saved whenever it differs or none was saved. Nothing saved plus "p2p" gives false and saves
     * it; then "cloud" gives true and saves it; "cloud" again gives false.
     */
    private boolean tagChanged(String remoteStorageManagerTag) {
		boolean result = false;
		String savedRemoteStorageManagerTag = preferences.getString("tag",null);
		boolean hadSavedRemoteStorageManagerTag = !TextUtils.isEmpty(savedRemoteStorageManagerTag);

		if ((hadSavedRemoteStorageManagerTag) && (!remoteStorageManagerTag.equals(savedRemoteStorageManagerTag))) {
			result = true;
		}

		if ((result) || (!hadSavedRemoteStorageManagerTag)) {
			log.d("MCTSDK", "tagChanged: Updating Tag to %s", remoteStorageManagerTag);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("tag", remoteStorageManagerTag);
			editor.commit();
		}

		return result;
	}

    /**
     * Reads the whole file as UTF-8 line by line and adds a newline after each line, so "a\r\nb"
     * comes back as "a\nb\n"; a missing file throws before the try, and close errors are only
     * logged.
     */
    private String readFileToString(String fileName) throws IOException {
		StringBuilder builder = new StringBuilder();
		FileInputStream fis = new FileInputStream(fileName);
		InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
		BufferedReader inputBuffer = new BufferedReader(isr);
		boolean eof = false;
		try {
			while (!eof) {
				String linestr = inputBuffer.readLine();

				eof = linestr == null;

				if (!eof) {
					builder.append(linestr);
					builder.append("\n");
				}
			}
		} finally {
			try {
				inputBuffer.close();
			} catch (IOException ie) {
				this.log.d("MCTSDK", "readJsonStringFromFile", ie);
			}
		}
		return builder.toString();
	}

	public final ItemCollection getExtractionItems() {
		return this.extractionEngine.getItems();
	}

	public final MctMessagesUtil getMessagesUtil() {
		return this.messagesUtil;
	}

	@Override
	public final void setCategoryStatus(String category, boolean pending, int timespan) {
		this.targetDb.setCategoryStatus(category, pending, timespan);
	}

	/**
	 * Points the transfer at the destination, limits the extraction to the selected categories
	 * (null keeps the current selection) and returns how many categories wait to be transferred.
	 */
	@Override
	public final int startTransfer(String destination, boolean targetMode, int ageOutDays, List<String> categories) {
		// setDestination runs first, so "cloud" swaps db before the categories change; a list of
		// contacts.sync and photos.sync becomes "contacts.sync,photos.sync". The count comes from
		// targetDb with batch mode off.
		setDestination(destination);
		if (categories != null && this.extractionEngine != null) {
			this.extractionEngine.setCategories(android.text.TextUtils.join(",", categories));
		}
		return getCategories(ageOutDays, false).size();
	}

	@Override
	public final void selectCategory(String category, boolean selected, int days) {
		// selectCategory and setCategoryEnabled both pass their flag as the pending argument, so
		// the two have the same effect.
		setCategoryStatus(category, selected, days);
	}

	@Override
	public final void setCategoryEnabled(String category, boolean enabled, int days) {
		setCategoryStatus(category, enabled, days);
	}

	/** The session and this device's part in it, as the selection screen sets them. */
	public final void setSessionId(String sessionId) {
		// Also copied into the Nearby local message when Nearby is enabled.
		this.sessionId = sessionId;
		setNearbySessionId(sessionId);
	}

	public final void setSsid(String ssid) {
		// Not stored here; it reaches only the Nearby local message, and only when Nearby is
		// enabled.
		setNearbySsid(ssid);
	}

	public final void setSourceMode(boolean sourceMode) {
		this.sourceMode = sourceMode;
	}

	public final void setTargetMode(boolean targetMode) {
		this.targetMode = targetMode;
	}

	public final void setDeviceRole(String deviceRole) {
		this.deviceRole = deviceRole;
	}

	/** The screen hears OTG device events; nothing to do without OTG. */
	public final void setOtgDeviceListener(com.minonia.mct.sdk.otg.MtpClient.Listener listener) {
		if (this.otgManager != null) {
			this.otgManager.addListener(listener);
		}
	}

	/** Marks every received category of the peer session for transfer. */
	@Override
	public final void startP2pTransfer() {
		setCategoryStatus("p2p", false, 0);
	}

	@Override
	public final void cancelTransfer() {
		stop();
	}

	@Override
	public final void stopTransfer() {
		stopInventoryExtraction();
	}

	@Override
	public final List<TransferableCategory> getCategories(int ageOutCount, boolean batchTransfer) {
		return this.targetDb.getCategories(ageOutCount, batchTransfer);
	}

	@Override
	public final Map<String, Item> getItemMap() {
		Map<String, Item> items = this.targetDb.getStandardItems("");

		return items;
	}

	@Override
	public final List<ItemCategory> getCategoryList() {
		return this.targetDb.getItemCategories();
	}

	@Override
	public final List<ItemCategory> getSupportedCategories() {
		return this.targetDb.getItemCategoriesWL();
	}

	@Override
	public final Map<String, List<Item>> getFailedItems() {
		return this.targetDb.getFailedItems();
	}

	@Override
	public final int getItemsToTryCount() {
		return this.targetDb.getItemsToTryCount();
	}

	@Override
	public final UsageInfo getUsageInfo(String remoteStorageManagerTag) throws RemoteStorageManager.RemoteStorageManagerException {
		// The tag must be a key of the map passed to initialize; for any other, get returns null
		// and the call fails with a NullPointerException.
		RemoteStorageManager rsm = this.remoteStorageManagers.get(remoteStorageManagerTag);
		return rsm.getUsageInfo();
	}

	@Override
	public final int getExtractionProgress() {
		return this.extractionEngine.getSkippedMediaCount();
	}

	public final void setFeedbackScore(FeedbackScore feedbackScore) {
		this.feedbackScore = feedbackScore;
	}

	public final FeedbackScore getFeedbackScore() {
		return this.feedbackScore;
	}

	@Override
	public final DataCollection getDataCollection(final ContentProgress progress) {
		// Always uses the "cloud" manager, whatever destination was set, and reads /dc.txt through
		// the cache.
		RemoteStorageManager rsm = this.remoteStorageManagers.get("cloud");
		try {
			com.minonia.mct.sdk.transfer.File localFile = transferCache.getFile(rsm, "/dc.txt");
			com.minonia.mct.sdk.transfer.File transferFile = rsm.downloadFile(localFile, new RemoteStorageManager.TransferCallback() {
				@Override
				public void onStart() {
					progress.onStarted();
				}

				@Override
				public void onProgress(ProgressInfo progressInfo) {
					progress.onProgress(progressInfo);
				}

				@Override
				public void onError(Exception e) {
					progress.onError(e);
				}

				@Override
				public void onSettings(Settings settings) {

				}

				@Override
				public boolean isCancelled() {
					return false;
				}

				@Override
				public boolean isPaused() {
					return false;
				}
			});

			if (transferFile != null) {
				String jsonString = readFileToString(transferFile.getObjId());
				this.log.d("MCTSDK", "getDataCollection: Read data collection JSON string as\n%s\n", jsonString);

				if ((jsonString != null) && (!TextUtils.isEmpty(jsonString)) && (!TextUtils.isEmpty(jsonString))) {
					JSONObject jsonObj = new JSONObject(jsonString);
					this.dataCollection = new DataCollection(jsonObj);
				}
			}
		} catch (Exception e) {
			// Every failure, including JSON parse errors, goes to progress.onError, and the method
			// returns whatever dataCollection held before, null if nothing was loaded yet.
			progress.onError(e);
		}
		return this.dataCollection;
	}

	@Override
	public final void forgetWhitelistedNetworks() {
		// Acts only with a non-empty router list; each saved network whose SSID the list
		// whitelists is disabled and then removed, and a null configuration list is skipped.
		if (this.routersList != null && !this.routersList.isEmpty()) {
			WifiManager wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

			List<WifiConfiguration> configList = wifi.getConfiguredNetworks();

			if (configList != null) {
				for (WifiConfiguration wifiConfig : configList) {
					AccessPoint accessPoint = new AccessPoint(this.context, this.log, PreferenceManager.getDefaultSharedPreferences(this.context), false, wifiConfig);
					if (this.routersList.isWhiteListed(accessPoint.getSsid())) {
						wifi.disableNetwork(accessPoint.getNetworkId());
						wifi.removeNetwork(accessPoint.getNetworkId());
						this.log.d("MCTSDK", "forgetCurrentWiFiNetworkIfWhiteListed(): ssid: %s, networkId: %d", accessPoint.getSsid(), Integer.valueOf(accessPoint.getNetworkId()));
					}
				}
			}
		}
	}

	/**
	 * These three accessors return "" or 0 before initialize has created the engine.
	 */
	public final String getVcardPath() {
		return this.extractionEngine == null ? "" : this.extractionEngine.getVcardPath();
	}

	public final int getLegacyIgnoredCount() {
		return this.extractionEngine == null ? 0 : this.extractionEngine.getLegacyIgnoredCount();
	}

	public final int getLegacyTotalCount() {
		return this.extractionEngine == null ? 0 : this.extractionEngine.getLegacyTotalCount();
	}

	private void removeUnwantedCategories(boolean shouldRestrict) throws IllegalStateException {
		// Throws before initialize; otherwise any of the five names found in the engine's
		// exclusion list is removed, so those categories are no longer excluded.
		if (this.extractionEngine == null) throw new IllegalStateException("SDK must be configured");

		String[] ignoreCategories = {"userdictionary", "applications", "ringtones", "wallpapers", "bookmarks"};
		for (String ignoreCategory : ignoreCategories) {
			if (this.extractionEngine.getExcludedCategories().contains(ignoreCategory)) {
				this.extractionEngine.getExcludedCategories().remove(ignoreCategory);
			}
		}
	}

	public final Integer getCategoryStatus(String category) {
		if (this.extractionEngine == null) throw new IllegalStateException("SDK must be configured");

		return this.extractionEngine.getCategoryStatus(category);
	}

	public final void removeCategoriesForOs(String os) {
		// Compared ignoring case: an iOS target drops seven categories including music, Windows
		// drops the same minus music, and any other OS changes nothing.
		if (os.compareToIgnoreCase(SourceInfo.Os.ios.toString()) == 0) {
			this.log.d("MCTSDK", "removeCategoriesNotNeededByOs: Remove categories not needed by iOS target");
			cancelCategoriesForOs(os);
			removeCategory("calllogs.sync");
			removeCategory("sms.sync");
			removeCategory("mms.sync");
			removeCategory("messages.sync");
			removeCategory("mms.sync.attachments");
			removeCategory("music.sync");
			removeCategory("application_shortcuts.sync");
		} else if (os.compareToIgnoreCase(SourceInfo.Os.windows.toString()) == 0) {
			this.log.d("MCTSDK", "removeCategoriesNotNeededByOs: Remove categories not needed by Windows target");
			cancelCategoriesForOs(os);
			removeCategory("calllogs.sync");
			removeCategory("sms.sync");
			removeCategory("mms.sync");
			removeCategory("messages.sync");
			removeCategory("mms.sync.attachments");
			removeCategory("application_shortcuts.sync");
		}
	}

	private void cancelCategoriesForOs(String os) {
		// Records os as targetOs so later getItemCollection calls repeat the same removal, then
		// has the engine restrict its categories.
		this.log.d("MCTSDK", "CANCELLING INVENTORY CATEGORIES FOR TARGET OS : " + os);
		this.targetOs = os;
		this.extractionEngine.restrictForOs(os);
	}

	private void removeCategory(String category) {
		this.db.removeCategory(category);
	}

	private static void writeStringToFile(String filePath, String str) {
		// A null path is ignored; the string is written in the platform charset over any existing
		// content, and write or close errors are printed, not thrown.
		if (filePath != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filePath);
				byte[] bytes = str.getBytes();
				fos.write(bytes, 0, bytes.length);
			} catch (FileNotFoundException fe) {
				fe.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ie2) {
						ie2.printStackTrace();
					}
				}
			}
		}
	}

	   /**
	    * Shared loop flag of the OTG threads: set true just before they start, cleared by
	    * stopThreads and by the update thread when it ends.
	    */
	   boolean running = false;
	   Thread responderThread = null;

	public final void stopThreads() {
		// Both loops check running only between passes, so each join can wait out a current sleep
		// of up to 5000 ms; an interrupt during a join leaves the remaining thread fields set.
		this.running = false;

		try {
			if (this.updateThread != null) {
				this.updateThread.join();
			}
			this.updateThread = null;

			if (this.responderThread != null) {
				this.responderThread.join();
			}
			this.responderThread = null;
		} catch (InterruptedException localInterruptedException) {
		}
	}

	// The folder counts as gone when it or a required status file is missing, or more than two action files are missing
	private boolean isResponderFolderGone() {
		// Called only from the OTG threads, which exist only when responderFolder was created.
		// With folder and the four checked files present, two missing action files give false and
		// three give true.
		File localResponderFolder = new File(this.responderFolder);
		boolean ifResponderFolderGone = false;
		boolean checkSpecialDeleteCheckPathFlag = (this.specialDeleteCheckPath[0] == null) || (new File(this.specialDeleteCheckPath[0]).exists());
		boolean checkGetItemsPathFlag = (this.getItemsPath[0] == null) || (new File(this.getItemsPath[0]).exists());
		boolean checkGetSourceInfoPathFlag = (this.getSourceInfoPath[0] == null) || (new File(this.getSourceInfoPath[0]).exists());
		boolean checkGetSourceDcPathFlag = (this.getSourceDcPath[0] == null) || (new File(this.getSourceDcPath[0]).exists());

		if (localResponderFolder.exists() && (localResponderFolder.isDirectory()) && (checkSpecialDeleteCheckPathFlag) && (checkGetItemsPathFlag) && (checkGetSourceInfoPathFlag) && (checkGetSourceDcPathFlag)) {
			int count = 0;
			boolean isFileDeleted = (this.responderPath[0] != null) && (!new File(this.responderPath[0]).exists());
			if (isFileDeleted) {
				count++;
			}
			isFileDeleted = (this.cancelTransferPath[0] != null) && (!new File(this.cancelTransferPath[0]).exists());
			if (isFileDeleted) {
				count++;
			}
			isFileDeleted = (this.stopPartialScanPath[0] != null) && (!new File(this.stopPartialScanPath[0]).exists());
			if (isFileDeleted) {
				count++;
			}
			isFileDeleted = (this.startTransferPath[0] != null) && (!new File(this.startTransferPath[0]).exists());
			if (isFileDeleted) {
				count++;
			}
			isFileDeleted = (this.stopTransferPath[0] != null) && (!new File(this.stopTransferPath[0]).exists());
			if (isFileDeleted) {
				count++;
			}
			isFileDeleted = (this.appExitPath[0] != null) && (!new File(this.appExitPath[0]).exists());
			if (isFileDeleted) {
				count++;
			}
			isFileDeleted = (this.deviceLinkedPath[0] != null) && (!new File(this.deviceLinkedPath[0]).exists());
			if (isFileDeleted) {
				count++;
			}
			if (count > 2) {
				ifResponderFolderGone = true;
			}
			return ifResponderFolderGone;
		} else {
			return true;
		} 
	}
    	   /**
    	    * Set by initialize and read by the OTG threads and most methods; null before then.
    	    */
    	   Context context = null;
	   Log log = null;

    /**
     * Each array holds one status file path in slot 0, filled at initialize and replaced by the
     * threads on every rearm.
     */
    String[] specialDeleteCheckPath = null;
	String[] stopPartialScanPath = null;
	String[] startTransferPath = null;
	String[] stopTransferPath = null;
	String[] cancelTransferPath = null;
	String[] appExitPath = null;
	String[] getItemsPath = null;
	String[] getSourceInfoPath = null;
	String[] getSourceDcPath = null;
	String[] deviceLinkedPath = null;
	String[] responderPath = null;

	/**
	 * Intent actions for the screens the update thread opens on start-transfer and device-linked
	 * actions.
	 */
	String transferringAction = "com.minonia.p2p.otg.ACTION_SERVER_TRANSFERRING_ACTIVITY";
	String linkedAction = "com.minonia.p2p.otg.ACTION_SERVER_LINKED_ACTIVITY";
	private String pendingTag = null;
	String responderFolder = null;
	Thread updateThread = null;
	/**
	 * Paths the media scanner has reported back; created on the first scan pass and only ever
	 * grows.
	 */
	ArrayList<String> scannedPaths = null;
	/**
	 * Responder thread sleep between passes: 1000 ms until any action is handled, then 5000 ms.
	 */
	int pollIntervalMs = 1000;
	/**
	 * Read and written only through the synchronized accessors above.
	 */
	int inventoryProgress;
	int partialProgress;
}
