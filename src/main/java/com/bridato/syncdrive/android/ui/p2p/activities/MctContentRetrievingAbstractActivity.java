/*
 * Base for screens that connect to a content source over Wi-Fi or OTG and wait until its content
 * list is retrieved. Wi-Fi broadcasts received while the screen is resumed drive a small
 * ConnectionState machine in handleEvent. That handler either retries through the subclass's
 * continueContentRetrieving or shows a no-Wi-Fi or pairing-failure dialog. downloadServerContent
 * records the server address, connects the transfer service and opens the content selection
 * screen. isContentRetrieved then blocks, through an OTG backup or a Wi-Fi polling loop, until
 * content arrives or a limit is reached. Subclasses supply the pairing network name, the retry
 * step and the connected hook.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Screen displays progress while retrieving content.
 */
public abstract class MctContentRetrievingAbstractActivity extends MctAbstractStartupActivity implements
		ConnectivityState.Listener {

	/**
	 * handleEvent never assigns CONNECTING; that state is entered only through setConnectionState,
	 * and from there supplicant events move it to AUTHENTICATING, then CONNECTED or DISCONNECTED.
	 */
	public enum ConnectionState {
		IDLE, CONNECTING, AUTHENTICATING, CONNECTED, DISCONNECTED
	}

	/**
	 * Holds whether Wi-Fi or OTG was up at the last network-state broadcast; supplicant events are
	 * interpreted only while this is false.
	 */
	private final AtomicBoolean connected = new AtomicBoolean(false);

	private ConnectionState connectionState = ConnectionState.IDLE;

	private BroadcastReceiver receiver;

	private IntentFilter intentFilter;

	private boolean started;

	protected String serverIp = null;

	/**
	 * Static, so a scanned code outlives the activity instance; when it is set, its OS is passed
	 * on to the selection screen.
	 */
	protected static QRCode qrCode;

	@Override
	protected Object getLogTag() {
		return "MCT_CONTENT_RETRIEVING";
	}

	/**
	 * Static across instances: while it is non-null, no further no-Wi-Fi dialog is built, and only
	 * a network-state event that finds a connection or available Wi-Fi clears it.
	 */
	private static DialogDetails dialogDetails;

	@Inject
	protected ConnectivityState mConnectivityState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Wi-Fi is switched on only when OTG is inactive, Wi-Fi is not connected and the provider
		// reports Wi-Fi as unavailable.
		if (!isOtgModeActive() && !isWifiConnected() && !mWifiStatusProvider.isWifiAvailable()) {
            enableWifi();
		}

        this.intentFilter = new IntentFilter();
		this.intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		this.intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        // The receiver is created once here but registered only between onResume and onPause, so
        // Wi-Fi events are handled only while the screen is in the foreground.
        this.receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				handleEvent(context, intent);
			}

		};
	}

	@Override
	public void onDestroy() {
		mConnectivityState.removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MCTBroadcastManager.getInstance(this).registerReceiverGlobal(this.receiver, this.intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MCTBroadcastManager.getInstance(this).unregisterReceiverGlobal(this.receiver);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connectivity listener registration runs opposite to visibility: the listener is removed
		// while started, added back in onStop, and removed again in onDestroy.
		mConnectivityState.removeListener(this);
		this.started = true;
		// Without a Wi-Fi connection, an OTG device together with available Wi-Fi leads to an OTG
		// subscription; every other case goes to waitForWifi.
		if (!mWifiStatusProvider.isWifiConnected()) {
			if (OTGManager.initialize(getApplicationContext(), mLog, null).isOtgDevicePresent()) {
				if (mWifiStatusProvider.isWifiAvailable()) {
					subscribeOtg();
				} else {
					waitForWifi();
				}
			} else {
				waitForWifi();
			}
		}

	}

	@Override
	protected void onStop() {
		this.started = false;
		mConnectivityState.addListener(this);
		super.onStop();
	}

	/**
	 * Because handleEvent never sets CONNECTING itself, this setter is how the state leaves IDLE
	 * for CONNECTING.
	 */
	protected final void setConnectionState(ConnectionState connectionState) {
		this.connectionState = connectionState;
		mLog.debug("MCT-UI-ContentRetrievingAbstract", "CONN STATE SET TO %s", this.connectionState.toString());
	}

	protected final void handleEvent(Context context, Intent intent) {
		final String action = intent.getAction();
		mLog.debug("MCT-UI-ContentRetrievingAbstract",
				"handleEvent(%s, %s), action: %s",
				context, intent, action);

		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			// A network broadcast only records whether a link exists; the retry below also runs
			// when Wi-Fi is merely available.
			this.connected.set(mWifiStatusProvider.isWifiConnected() || isOtgModeActive());
			mLog.debug("MCT-UI-ContentRetrievingAbstract",
					"handleEvent(), mConnected.get()=%b, state=%s",
					this.connected.get(), this.connectionState.toString());
			if (this.connected.get() || mWifiStatusProvider.isWifiAvailable()) {
				// Clearing the shared dialog details lets the no-Wi-Fi dialog appear again after a
				// later loss.
				dialogDetails = null;
				// Any in-progress state is reset to IDLE before retrying, so
				// continueContentRetrieving runs once per state change, not on every network event.
				if (this.connectionState != ConnectionState.IDLE) {
					mLog.debug("MCT-UI-ContentRetrievingAbstract",
							"connection state is NOT IDLE, set to IDLE and continue retrieving...");
					this.connectionState = ConnectionState.IDLE;
					dismissProgressDialog();
					continueContentRetrieving();
				}

			} else {
				/**
				 * WiFi not connected: when no connection attempt is in
				 * progress, show the error dialog once.
				 */
				if (this.connectionState == ConnectionState.IDLE) {
					dismissProgressDialog();
					mLog.debug("MCT-UI-ContentRetrievingAbstract", "NO WIFI - TARGET");
					if (dialogDetails == null) {
						String title = getString(R.string.no_wifi_title);
						String message = getString(R.string.no_wifi_message);
						dialogDetails = new DialogDetails(this,
								MessageType.ERROR, title, message,
								getResources().getString(R.string.no_wifi_button), null);

						dialogDetails.setPositiveListener(new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogView, int id) {
								dialogView.cancel();

								// try to re-connect
								if (serverIp != null) {
									retryConnection();
								}
							}
						});
						DialogFactory.createAlertDialog(dialogDetails).show();
						performHapticFeedback();
					}
				}
			}

			// handle authentication failure
		} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {

			if (!this.connected.get()) {
				// CONNECTING -> "AUTHENTICATING"
				SupplicantState ss = intent
						.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				// The supplicant state is mapped to a DetailedState, and only three moves are
				// taken: CONNECTING to AUTHENTICATING, AUTHENTICATING to CONNECTED, or
				// AUTHENTICATING to DISCONNECTED on disconnect, failure or suspension; any other
				// combination leaves the state as it is.
				final DetailedState detailedState = WifiInfo.getDetailedStateOf(ss);
				if (this.connectionState == ConnectionState.CONNECTING
						&& detailedState == DetailedState.AUTHENTICATING) {
					this.connectionState = ConnectionState.AUTHENTICATING;
				} else if (this.connectionState == ConnectionState.AUTHENTICATING
						&& detailedState == DetailedState.CONNECTED) {
					this.connectionState = ConnectionState.CONNECTED;
					// if auth failed
				} else if (this.connectionState == ConnectionState.AUTHENTICATING
						&& (detailedState == DetailedState.DISCONNECTED
						|| detailedState == DetailedState.DISCONNECTING
						|| detailedState == DetailedState.FAILED || detailedState == DetailedState.SUSPENDED)) {
					this.connectionState = ConnectionState.DISCONNECTED;
				}
				mLog.debug("MCT-UI-ContentRetrievingAbstract",
						"handleEvent(), detailedState: %s, mConnectionState: %s",
						detailedState.toString(),
						this.connectionState.toString());

				// DISCONNECTED is not kept: the state drops back to IDLE and the pairing-failure
				// dialog is shown for the subclass's network name.
				if (this.connectionState == ConnectionState.DISCONNECTED) {
					this.connectionState = ConnectionState.IDLE;
					dismissProgressDialog();
					final String mctWiFiAP = getPairingNetworkName();
					pairWithoutScanResult(mctWiFiAP);

				}
			}
		}
	}

	protected final synchronized void waitForWifi() {

	}

	/** Tries the server again once Wi-Fi is back, the same way a reconnection does. */
	protected final void retryConnection() {
		continueContentRetrieving();
	}

	/**
	 * Builds a warning with two choices: exit shuts the whole application down, while options
	 * opens the Wi-Fi options screen and finishes this one. The dialog is stored in the inherited
	 * alertDialog field with this activity as its owner.
	 */
	protected final void pairWithoutScanResult(final String mctNetworkName) {
		final String title = getString(R.string.wifi_connection_failed_title);
		final String message = getString(R.string.wifi_connection_failed_message, mctNetworkName);
		final DialogDetails dialogDetails = new DialogDetails(MctContentRetrievingAbstractActivity.this,
				MessageType.WARNING, title, message, getString(R.string.wifi_connection_failed_exit), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SyncDrive.shutdown(getApplicationContext());
					}
				}, getString(R.string.wifi_connection_failed_options), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityAndFinish(MctWiFiOptionsActivity.class);
					}
				});
		alertDialog = DialogFactory.createCustomAlertDialog(dialogDetails);
		alertDialog.setOwnerActivity(MctContentRetrievingAbstractActivity.this);
		alertDialog.show();
	}

	/**
	 * Connects to the server at the given address and opens the content
	 * selection screen.
	 * 
	 * @param hostAddress
	 *            server IP address.
	 * @param port
	 *            server port.
	 * @param sessionId
	 *            session id, may be null or empty.
	 * @param version
	 *            remote version, may be empty.
	 */
	protected final void downloadServerContent(String hostAddress, int port, String sessionId, String version) {
		mLog.info("MCT-UI-ContentRetrievingAbstract", "P2P-FLOW-TARGET: WIFIDIRECT: Download Server Content IP= "
				+ hostAddress + " port= " + port);
		MctUpdateBroadcast.buildAndSendEvent(getApplicationContext(), 7, null, null, null);
		try {
			// serverIp is stored before any step that can throw, so the no-Wi-Fi retry button and
			// the host ping in isWifiContentRetrieved use this address even when connecting fails.
			serverIp = hostAddress;
			mLog.debug("MCT-UI-ContentRetrievingAbstract", "downloadServerContent: ip=%s, port=%d, ver=%s",
					hostAddress, port, version);
			writeSpecialLog("downloadServerContent:" + " ip=" + hostAddress + " port=" + port
					+ " version=" + version);

			if (transferService != null) {
				final Resources res = getResources();
				// Retry count and wait time come from resources and are applied to the transfer
				// service only when the build enables pairing before scanning.
				boolean beforeScanning = res.getBoolean(R.bool.content_pairing_before_scanning);
				if (beforeScanning) {
					int numRetry = res.getInteger(R.integer.content_pairing_retry_count);
					int waiting = res.getInteger(R.integer.content_pairing_wait_seconds);
					transferService.setRetryCount(numRetry);
					transferService.setRetryWaitSeconds(waiting);
					mLog.debug("MCT-UI-ContentRetrievingAbstract",
							"Content pairing before scanning retry count "
							+ numRetry + ", wait (seconds) :" + waiting);
				}

				if (!TextUtils.isEmpty(version)) {
					transferService.setRemoteVersion(version);
				}
				// An empty address skips the connect call, but the source-info request below still
				// runs.
				if (!TextUtils.isEmpty(hostAddress)) {
					transferService.connect("p2p", hostAddress, port,
							res.getBoolean(R.bool.p2p_connect_option));
				}
				// the sender's key (the scanned code's or the PIN's) and the sender's info
				downloadSourceInfo(null, port, sessionId, null, null);
			}

			// display the connected message
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onServerConnected();
					showProgressDialogById(R.string.connected_progress);
				}
			});
			// start Nearby process
			if (sessionId != null && sessionId.length() > 0) {
				if (transferService != null) {
					transferService.setSessionId(sessionId);
				}
				Mct.getInstance().startNearby(sessionId);
			}
			// This is posted after the connected-progress runnable, so the UI thread shows that
			// message and then dismisses it before opening the selection screen with the server IP
			// and, when a code was scanned, its OS.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					Intent deviceSelectContentIntent = new Intent(getApplicationContext(),
							ClientDynamicInventorySelectionActivity.class);
					if (serverIp != null) {
						deviceSelectContentIntent.putExtra("SOURCE_PARAMETER_QRCODE_IP_OBJ", serverIp);
					}
					if (qrCode != null) {
						deviceSelectContentIntent.putExtra("SOURCE_PARAMETER_QRCODE_OS_OBJ", qrCode.getOs());
					}
					startActivity(deviceSelectContentIntent);
				}
			});
		} catch (Exception e) {
			// Any exception above skips the selection screen, and an error is recorded with the
			// data collection before the user is told.
			mDataCollectionWrapper.getCollection().getErrors().recordError(202);
			mLog.debug("MCT-UI-ContentRetrievingAbstract", "ERROR, continueContentRetrieving()", e);
			// The user is told, as when joining the pairing network fails, and offered exit or
			// the Wi-Fi options.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					pairWithoutScanResult(getPairingNetworkName());
				}
			});
		}
	}

	/**
	 * Reads a value from the remote collection.
	 * 
	 * @param key
	 *            the key to get value from remote config.
	 * @return the value, or an empty string when the remote collection is not
	 *         available.
	 * */

	protected final String getRemoteCollectionValue(final String key) {
		String value = "";
		if (mDataCollectionWrapper != null && mDataCollectionWrapper.getUpdatedCollection() != null
				&& mDataCollectionWrapper.getUpdatedCollection().getNpValues() != null) {
			value = mDataCollectionWrapper.getUpdatedCollection().getNpValues().getValueFor(key);
			mLog.debug(getLogTag().toString(), "getRemoteCollection NpValue " + "key:" + key + ", value:" + value);
		}
		return value;
	}

	/**
	 * Runs a command line through Runtime.exec and collects its standard output, adding a newline
	 * after each line. It returns an empty string when starting or reading fails. Only standard
	 * output is read, and the process is destroyed after that stream ends.
	 */
	private static String runShellCommand(String Command, boolean execute) {
		String commandResult = "";
		Process p;

		try {

			p = Runtime.getRuntime().exec(Command);

			BufferedReader in = new BufferedReader(
					new InputStreamReader(p.getInputStream()));

			String line;

			while ((line = in.readLine()) != null) {
				commandResult += line + "\n";
			}

			p.destroy();

		} catch (Exception e) {
			e.printStackTrace();
			commandResult = "";
		}

		return commandResult;
	}
	
	protected final boolean isContentRetrieved() {
		boolean retrieved = false;

		// The mode chooses the path: OTG runs a backup and waits for idle, while Wi-Fi polls the
		// transfer service in a loop.
		if (isOtgModeActive()) {
			retrieved = isOtgContentRetrieved();
		} else {
			retrieved = isWifiContentRetrieved();
		}
		return retrieved;
	}
	
	private boolean isOtgContentRetrieved(){
		// The otg_wifi_only flag is passed straight to the backup call.
		final boolean wifiOnly = getResources().getBoolean(R.bool.otg_wifi_only);
		boolean retrieved = false;
		final long t = System.currentTimeMillis();
		try {
			mLog.debug("MCT-UI-ContentRetrievingAbstract", "isOTGContentRetrieved()");
			if(mMobileContentTransfer != null){
				mMobileContentTransfer.doIosOtgBackup(wifiOnly);
				retrieved = mMobileContentTransfer.waitForOtgIdle();	
			}
			mLog.debug("MCT-UI-ContentRetrievingAbstract",
					"isOTGContentRetrieved() retrieved=%b, time=%d",
					retrieved, System.currentTimeMillis() - t);
		} catch (Exception e) {
			mLog.debug("MCT-UI-ContentRetrievingAbstract", "ERROR: isOTGContentRetrieved()", e);
		}
		
		// When the OTG source is not active, the backup result is replaced: true if OTG mode is
		// active, false otherwise.
		if (!isOtgSourceActive()) {
			if (isOtgModeActive()) {
				retrieved = true;
			} else {
				retrieved = false;
			}
		}
		return retrieved;
	}
	
	private boolean isWifiContentRetrieved(){
		boolean retrieved = false;
		
		final long t = System.currentTimeMillis();
		int attempts = 0;
		long elapsed = 0;
		// Loop stops on success, after 100 attempts, when canContinueRetrieving returns false, or after
		// 5*60*1000 = 300000 ms without media progress.
		while (!retrieved && attempts < 100 && canContinueRetrieving() && elapsed < (5*60*1000)) {
			WifiManager wm = (WifiManager) getApplicationContext()
					.getSystemService(WIFI_SERVICE);
			String ip = "";
			if (wm != null) {
				// The DHCP gateway int holds the first octet in its lowest byte, so three shifts
				// right by 8 read the octets in order; for example, 0x0101A8C0 gives 192.168.1.1.
				// Without a WifiManager the address stays empty.
				int wifiIPAdress = wm.getDhcpInfo().gateway;
				ip = ((wifiIPAdress & 0xFF) + "." + ((wifiIPAdress >>= 8) & 0xFF)
						+ "." + ((wifiIPAdress >>= 8) & 0xFF) + "." + ((wifiIPAdress >>= 8) & 0xFF));
			}
			
			// Both pings serve logging and the unreachable check below; newlines are stripped so
			// each output logs as one line.
			String gatewayPing = runShellCommand(("ping -c 1 " + ip), false)
					.trim().replaceAll("[\r\n]", "");
			mLog.info("GATEWAY PING (TARGET)", gatewayPing);
			
			String hostPing = runShellCommand(("ping -c 1 " + this.serverIp), false)
					.trim().replaceAll("[\r\n]", "");
			mLog.info("HOST PING (TARGET)", hostPing);
			
			try {
				mLog.debug("MCT-UI-ContentRetrievingAbstract",
						"mServiceInterface.getMedia(), attempt: %d",
						attempts);
				if (transferService != null) {
					mLog.debug("MCT-UI-ContentRetrievingAbstract",
							"have mServiceInterface:  localVer=%s",
							transferService.getLocalVersion());
					// Each pass makes one media request through the transfer service, then reads
					// the retrieved flag back from it.
					transferService.getMedia(40000, null, 100000, true);
					retrieved = transferService.isContentRetrieved();
				}
				mLog.debug("MCT-UI-ContentRetrievingAbstract",
						"mServiceInterface.getMedia(), retrieved: %b, t: %d",
						retrieved, (System.currentTimeMillis() - t));
			} catch (Exception e) {
				mLog.debug("MCT-UI-ContentRetrievingAbstract",
						"ERROR: isContentRetrieved()", e);
				// An exception during the request sets attempts to 100, which ends the loop after
				// this pass.
				attempts = 100;
			}
			if (!retrieved) {
				int mediaProgress = 0;
				try {
					// If the progress call throws, including when there is no transfer service,
					// progress stays 0 and the pass counts toward the timeout.
					mediaProgress = transferService.getMediaProgressPercentage();
				} catch (Exception e) {
					mLog.debug("MCT-UI-ContentRetrievingAbstract",
							"ERROR: getMediaProgressPercentage()", e);
				}
				// elapsed is measured from the method's start, not from the last progress: a pass
				// with positive progress sets it to 0, and the next pass without progress sets it
				// back to the full time since start.
				if (mediaProgress <= 0) {
					elapsed = System.currentTimeMillis() - t;
					mLog.debug("MCT-UI-ContentRetrievingAbstract",
							"getMediaProgressPercentage returned: %d, timeout remaining:%d",
							mediaProgress, ((5*60*1000)-elapsed));
				} else {
					elapsed = 0;
				}

				if (isWifiConnected()) {
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setProgressMessage(getString(R.string.retrieving_progress));
						}
					});
					try {
						// Each pass with an unreachable host adds 25 plus the usual 1, so four
						// such passes reach the limit of 100.
						if (!TextUtils.isEmpty(hostPing) && hostPing.contains("Unreachable")) {
							// An unreachable host counts as extra failed attempts
							attempts += 25;
							mLog.info("HOST PING (TARGET)", "problem pinging; increasing attempts to %d", attempts);
						}
						mLog.debug("MCT-UI-ContentRetrievingAbstract",
								"mServiceInterface.getMedia(), sleep(): %d",
								10000);
						// Each waiting pass sleeps 10 seconds, so with the connection held and no
						// progress, the 300000 ms limit ends the loop after at most about 30
						// passes.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						mLog.debug("MCT-UI-ContentRetrievingAbstract",
								"ERROR: isContentRetrieved() sleep interrupted", e);
					}
				} else {
					// Losing Wi-Fi during retrieval ends the loop after this pass.
					attempts = 100;
					mLog.error("MCT-UI-ContentRetrievingAbstract",
							"looks like 'lost connection', set attempts=", attempts);
				}
			}
			attempts++;
		}
		if (retrieved) {
			// The ping test with speedCaps runs only after a successful retrieval.
			startPingTest(speedCaps);
		}
		
		return retrieved;
	}
	
	protected final void clearWifiConnError() {
		// Removes the key that saveWifiConnError writes.
		mPreferencesEndPoint.remove("wifi_conn_error_ssid");
	}

	protected final void saveWifiConnError() {
		final String ssid = getWifiSsid();
		// An empty or null SSID leaves any stored value in place.
		if (!TextUtils.isEmpty(ssid)) {
			mPreferencesEndPoint.put("wifi_conn_error_ssid", ssid);
		}
	}
	
	@Override
	public final boolean isListening() {
		// Returns true between onStart and onStop.
		return this.started;
	}
	
	protected boolean canContinueRetrieving() {
		// Checked before every pass of the Wi-Fi polling loop; a subclass can override it to end
		// retrieval early.
		return true;
	}
	
	protected abstract void notifyStatus(String message);
	
	/**
	 * Supplies the network name for the pairing-failure dialog, both after an authentication
	 * failure and after an error in downloadServerContent.
	 */
	protected abstract String getPairingNetworkName();
	
	/**
	 * Called when a network-state event finds a link while the state is not IDLE, and also by
	 * retryConnection.
	 */
	protected abstract void continueContentRetrieving();
	
	/**
	 * Runs on the UI thread just before the connected progress message is shown.
	 */
	protected abstract void onServerConnected();
	
}
