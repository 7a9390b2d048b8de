/*
 * Models one Wi-Fi network for a list display, built either from a scan result or from a saved
 * WifiConfiguration. It tracks the network's security kind, signal, connection state and a
 * readable summary line. Each constructor, updateConnection and updateFromScan ends by rebuilding
 * that summary through updateSummary, which checks the saved-config status, then the signal, then
 * the connection state. compareTo orders entries for the list. An rssi of Integer.MAX_VALUE marks
 * a network with no known signal, and a networkId of -1 marks one not yet saved.
 */
package com.minonia.mct.sdk.net.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.minonia.mct.sdk.Base;
import com.minonia.mct.sdk.R;
import com.minonia.util.Log;

import java.lang.reflect.Field;

public class AccessPoint extends Base implements Comparable {

	/** WPA variant advertised by a PSK-secured network **/
	enum PskType {
		UNKNOWN, WPA, WPA2, WPA_WPA2
	}

	/**
	 * The constructors compare securityType with the literals 2 and 3, and updateSummary compares
	 * it with 0, so these codes must keep their values.
	 */
	static final int SECURITY_NONE = 0;
	static final int SECURITY_WEP = 1;
	static final int SECURITY_PSK = 2;
	static final int SECURITY_EAP = 3;

	String bssid;
	String summary;
	PskType pskType;
	boolean wpsAvailable;
	private String ssid;
	private WifiConfiguration wifiConfig;
	private int securityType;
	private boolean authFailure;
	private String connectionErrorSsid;
	private static final int MAX_SIGNAL_LEVEL = 4;
	/**
	 * Signal level from a scan or the live connection. Integer.MAX_VALUE means no signal is known,
	 * and hasSignal, getSignalLevel, setSignalIcon, updateSummary and compareTo all test for it.
	 */
	private int rssi;
	private final SharedPreferences preferences;
	/*
	 * connectionInfo is the WifiInfo object when active, null when the
	 * AccessPoint isn't active.
	 */
	private WifiInfo connectionInfo;
	private NetworkInfo.DetailedState detailedState;
	ScanResult scanResult;
	/**
	 * Stays -1 until the network is saved; connectToAccessPoint stores the id that addNetwork
	 * returns here.
	 */
	private int networkId;
	/**
	 * When true, updateSummary checks this network's SSID against the one stored under
	 * "wifi_conn_error_ssid".
	 */
	private final boolean checkConnectionError;

	protected boolean active;
	protected boolean ignored;

	public AccessPoint(Context context, Log log,
			SharedPreferences preferences, boolean checkConnectionError,
			ScanResult scanResult) {
		super(context, log);
		pskType = PskType.UNKNOWN;
		summary = "";
		authFailure = false;
		connectionErrorSsid = null;
		active = false;
		ignored = false;
		this.preferences = preferences;
		this.checkConnectionError = checkConnectionError;
		ssid = scanResult.SSID;
		bssid = scanResult.BSSID;
		securityType = getSecurityFromScan(scanResult);
		// WPS is reported only for non-EAP networks, because 3 is SECURITY_EAP.
		wpsAvailable = securityType != 3 && scanResult.capabilities.contains("WPS");
		// Only PSK networks resolve their WPA variant; all others keep UNKNOWN.
		if (securityType == 2)
			pskType = getPskTypeFromScan(scanResult);
		networkId = -1;
		// A scan-built entry always starts with a real signal level.
		rssi = scanResult.level;
		this.scanResult = scanResult;
		updateSummary();
	}

	public AccessPoint(Context context, Log log,
			SharedPreferences preferences, boolean checkConnectionError,
			WifiConfiguration wifiConfig) {
		super(context, log);
		wpsAvailable = false;
		pskType = PskType.UNKNOWN;
		summary = "";
		authFailure = false;
		connectionErrorSsid = null;
		active = false;
		ignored = false;
		this.preferences = preferences;
		this.checkConnectionError = checkConnectionError;
		// A null SSID becomes "", so the null check below always passes.
		ssid = wifiConfig.SSID == null ? "" : wifiConfig.SSID;
		bssid = wifiConfig.BSSID;

		if (ssid != null) {
			int len = ssid.length();
			// Saved configs keep the SSID in quotes, so "\"Home\"" becomes Home. A lone quote
			// character of length 1 is left as it is.
			if (len > 1 && ssid.charAt(0) == '"' && ssid.charAt(len - 1) == '"') {
				ssid = ssid.substring(1, len - 1);
			}
		}

		// Checked in order: WPA_PSK gives PSK, then WPA_EAP or IEEE8021X gives EAP, then a first
		// WEP key gives WEP, and anything else is NONE.
		securityType = wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) ? SECURITY_PSK : wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) ? SECURITY_EAP : wifiConfig.wepKeys[0] != null ? SECURITY_WEP : SECURITY_NONE;
		networkId = wifiConfig.networkId;
		// A saved network has no signal until a scan or connection update supplies one.
		rssi = Integer.MAX_VALUE;
		this.wifiConfig = wifiConfig;
		updateSummary();
	}

	public final WifiConfiguration getWifiConfig() {
		return wifiConfig;
	}

	public final void setWifiConfig(WifiConfiguration wifiConfig) {
		this.wifiConfig = wifiConfig;
	}

	public final int getSecurity() {
		return securityType;
	}

	public final String getSsid() {
		return ssid;
	}

	public final String getConnectionError() {
		return connectionErrorSsid;
	}

	public final int getNetworkId() {
		return networkId;
	}

	public final void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	/** Whitelisted router entry (its SSID) and details line, set from the routers list. */
	private String routerEntry;
	private String routerDetails;

	public final void setRouterEntry(String routerEntry) {
		this.routerEntry = routerEntry;
	}

	public final void setRouterDetails(String routerDetails) {
		this.routerDetails = routerDetails;
	}

	/** True for a router found in the whitelist. */
	public final boolean isWhiteListed() {
		return routerEntry != null;
	}

	/** The whitelisted router's details line, shown beside it; null for other networks. */
	public final String getDate() {
		return routerDetails;
	}

	/** True when the saved network is disabled. */
	public final boolean isDisabled() {
		return wifiConfig != null && wifiConfig.status == WifiConfiguration.Status.DISABLED;
	}

	public final boolean isAuthFailure() {
		return authFailure;
	}

	/**
	 * A capabilities string such as "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" sets both flags and gives
	 * WPA_WPA2. A string with neither flag is logged and gives UNKNOWN.
	 */
	private PskType getPskTypeFromScan(ScanResult scanResult) {
		boolean deviceWPA = scanResult.capabilities.contains("WPA-PSK");
		boolean supportsWPA2 = scanResult.capabilities.contains("WPA2-PSK");
		if (supportsWPA2 && deviceWPA)
			return PskType.WPA_WPA2;
		if (supportsWPA2)
			return PskType.WPA2;
		if (deviceWPA)
			return PskType.WPA;
		if (log != null)
			log.debug(
					"AccessPoint",
					(new StringBuilder())
							.append("Received abnormal flag string: ")
							.append(scanResult.capabilities).toString());
		return PskType.UNKNOWN;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	public final boolean isIgnored() {
		return ignored;
	}

	public final int getSecurityType() {
		return securityType;
	}

	/**
	 * Maps the security code to a localized label, with PSK split by pskType. NONE and any unknown
	 * code give "".
	 */
	public final String getSecuritySummary() {
		String s;
		
		switch (getSecurityType()) {
		default:
			s = "";
			break;

		case SECURITY_WEP:
			s = context.getString(R.string.wifi_security_wep);
			break;

		case SECURITY_PSK:
			switch (pskType) {
			case WPA:
				s = context.getString(R.string.wifi_security_wpa);
				break;

			case WPA2:
				s = context.getString(R.string.wifi_security_wpa2);
				break;

			case WPA_WPA2:
				s = context.getString(R.string.wifi_security_wpa_wpa2);
				break;

			case UNKNOWN:
			default:
				s = context.getString(R.string.wifi_security_psk_generic);
				break;
			}
			break;

		case SECURITY_EAP:
			s = context.getString(R.string.wifi_security_eap);
			break;
		}

		return s;
	}

	/**
	 * An entry matches only if it is saved and its id equals the WifiInfo's network id; a match
	 * copies the live rssi and state. A non-match clears an entry that was connected. The adapter
	 * is notified only when the connection is gained or lost, not on every rssi change.
	 */
	public final void updateConnection(WifiInfo info, NetworkInfo.DetailedState detail, BaseAdapter adapter) 
	{
		boolean needsUpdate;
		
		needsUpdate = false;

		if (info != null && networkId != -1 && networkId == info.getNetworkId()) {
			if (connectionInfo == null)
				needsUpdate = true;
			connectionInfo = info;
			rssi = info.getRssi();
			detailedState = detail;
			updateSummary();
		} else
		if (connectionInfo != null) {
			connectionInfo = null;
			detailedState = null;
			updateSummary();
			needsUpdate = true;
		}
		if (needsUpdate && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public final String getSummary() {
		return summary;
	}

	/**
	 * Reads the framework's non-public disableReason field by reflection. Any exception, such as a
	 * missing field or a null value, gives 0.
	 */
	private int getDisableReason() {
		if (wifiConfig != null) {
			try {
				Field f = WifiConfiguration.class.getDeclaredField("disableReason"); //$NON-NLS-1$	
				f.setAccessible(true);
				return (Integer) f.get(wifiConfig); 
			} catch (Exception e) {
				if (log != null) {
					log.debug("AccessPoint", "Can't find disableReason() method"); //$NON-NLS-1$
				}
			}
		}
		
		return 0; //WifiConfiguration.DISABLED_UNKNOWN_REASON
	}

	public final boolean isConnected() {
		return detailedState == NetworkInfo.DetailedState.CONNECTED;
	}

	private boolean hasDetailedState() {
		return detailedState != null;
	}

	public final boolean hasSignal() {
		return rssi != Integer.MAX_VALUE;
	}

	/**
	 * Sets the summary and authFailure, and sets connectionErrorSsid to null, or to "" when the
	 * stored error SSID matches this network.
	 */
	private void updateSummary() {
		boolean checkConnection = true;
		authFailure = false;
		String errorSsid = null;

		if (this.checkConnectionError && hasDetailedState()) {
			// Both the stored SSID and this network's SSID are unquoted, so quoted and bare forms
			// compare equal.
			errorSsid = unquoteSsid((preferences != null) ? preferences.getString("wifi_conn_error_ssid", "") : "");
			if (!TextUtils.isEmpty(errorSsid)
					&& errorSsid.equals(unquoteSsid(ssid))) {
				checkConnection = false;
				errorSsid = "";
			}
		}

		connectionErrorSsid = checkConnection ? null : errorSsid;
		// For a disabled saved network, reasons 1 and 2 give the network-failure text and reason 3
		// sets authFailure with the password-failure text. Any other reason falls through to the
		// generic disabled text.
		if (wifiConfig != null && wifiConfig.status == WifiConfiguration.Status.DISABLED) {
			try {
				int reason = getDisableReason();
				switch (reason) {
				default:
					break;

				case 1:
				case 2:
					summary = context.getString(R.string.wifi_disabled_network_failure);
					return;

				case 3:
					authFailure = true;
					summary = context.getString(R.string.wifi_disabled_password_failure);
					return;
				}
			} catch (Exception e) {
				// ignore
			}
		
			summary = context.getString(R.string.wifi_disabled_generic);
		} else
		if (rssi == Integer.MAX_VALUE)
			summary = context.getString(R.string.wifi_not_in_range);
		else if (hasDetailedState()) {
			NetworkInfo.DetailedState detailedState = this.detailedState;
			// The status array is indexed by DetailedState ordinal. A missing or empty entry gives
			// an empty summary, and each entry is formatted with a single null argument.
			String[] statusStrings = context.getResources().getStringArray(R.array.wifi_status);
			int index = detailedState.ordinal();
			if (index < statusStrings.length && statusStrings[index].length() != 0)
				summary = String.format(statusStrings[index], new Object[] {
					null
				});
			else
				summary = "";
		} else {
			// Joins the remembered, secured and WPS items, using a "first item" or "second item"
			// format depending on whether text already comes before. For example, a saved WPA2
			// network gives the remembered text followed by the second-item secured text with the
			// WPA2 label. WPS is shown only for unsaved networks.
			StringBuilder summary = new StringBuilder();
			if (wifiConfig != null)
				summary.append(context.getString(R.string.wifi_remembered));
			if (securityType != 0)
				summary
						.append(String
								.format(
										summary.length() != 0 ? context
												.getString(R.string.wifi_secured_second_item) : context
												.getString(R.string.wifi_secured_first_item),
										new Object[] {
											getSecuritySummary()
										}));
			if (wifiConfig == null && wpsAvailable)
				if (summary.length() == 0)
					summary.append(context.getString(R.string.wifi_wps_available_first_item));
				else
					summary.append(context.getString(R.string.wifi_wps_available_second_item));
			this.summary = summary.toString();
		}
	}

	/**
	 * The length must be over 2, so "\"\"" and null or empty input come back unchanged.
	 */
	private static String unquoteSsid(String ssid) {
		if (!TextUtils.isEmpty(ssid) && ssid.startsWith("\"") //$NON-NLS-1$
				&& ssid.endsWith("\"") && ssid.length() > 2) //$NON-NLS-1$
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	public static String quoteSsid(String ssid) {
		return "\"" + ssid + "\"";
	}

	/**
	 * WEP is checked before PSK, and PSK before EAP. Capabilities with none of these mean an open
	 * network.
	 */
	private static int getSecurityFromScan(ScanResult result) {
		if (result.capabilities.contains("WEP"))
			return SECURITY_WEP;
		if (result.capabilities.contains("PSK"))
			return SECURITY_PSK;
		return !result.capabilities.contains("EAP") ? SECURITY_NONE : SECURITY_EAP;
	}

	/**
	 * A scan belongs to this entry only with the exact same SSID and the same security code. A
	 * stronger level replaces rssi, and the adapter is notified only if the signal bucket changes.
	 * Returns whether the scan matched.
	 */
	public final boolean updateFromScan(ScanResult result, BaseAdapter adapter) 
	{
		boolean match;
		
		match = ssid.equals(result.SSID) && securityType == getSecurityFromScan(result);
		
		if (match)
		{
			if (WifiManager.compareSignalLevel(result.level, rssi) > 0) 
			{
				int oldLevel = getSignalLevel();

				rssi = result.level;
				
				if (getSignalLevel() != oldLevel && adapter != null)
					adapter.notifyDataSetChanged();
			}
			
			if (securityType == SECURITY_PSK) {
				pskType = getPskTypeFromScan(result);
			}
			
			updateSummary();
		}
		
		return match;
	}

	/**
	 * Buckets the signal into 0 to 3 using four levels, or returns -1 when no signal is known.
	 */
	public final int getSignalLevel() {
		return rssi != Integer.MAX_VALUE ? 
				WifiManager.calculateSignalLevel(rssi, MAX_SIGNAL_LEVEL)
				: -1;
	}

	/**
	 * With no signal the image is cleared. Otherwise it shows the open or lock drawable, with its
	 * level set to the signal bucket.
	 */
	public final void setSignalIcon(ImageView signalImage) {
		if (rssi == Integer.MAX_VALUE) {
			signalImage.setImageDrawable(null);
			return;
		} else {
			int resource = securityType == SECURITY_NONE ? R.drawable.wifi_signal_open : R.drawable.wifi_signal_lock;

			signalImage.setImageResource(resource);
			signalImage.setImageLevel(getSignalLevel());
			return;
		}
	}

	/**
	 * Only open networks may get a config built here; other types throw IllegalStateException. An
	 * existing config is kept, and the SSID is stored quoted.
	 */
	public final void createWifiConfig() {
		if (getSecurity() != SECURITY_NONE) {
			throw new IllegalStateException();
		}
		if (wifiConfig == null) {
			wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = quoteSsid(ssid);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
	}

	/**
	 * A negative result puts this entry first. The order is: connected before not connected, in
	 * range before out of range, inactive before active, saved before unsaved, stronger signal
	 * first, then name ignoring case. For example, a connected entry against an unconnected one
	 * gives -1.
	 */
	@Override
	public int compareTo(Object another) {
		int result;
		AccessPoint anotherAp;

		 result = -1;
		 anotherAp = (AccessPoint)another;
		 
		 if (connectionInfo != null && anotherAp.connectionInfo == null)
		 {
			 result = -1;
		 }
		 else
		 if (connectionInfo == null && anotherAp.connectionInfo != null)
		 {
			 result = 1;
		 }
		 else
		 if (rssi == Integer.MAX_VALUE && anotherAp.rssi != Integer.MAX_VALUE)
		 {
			 result = 1;
		 }
		 else
		 if (rssi != Integer.MAX_VALUE && anotherAp.rssi == Integer.MAX_VALUE)
		 {
			 result = -1;
		 }
		 else
		 if (active && !anotherAp.active)
		 {
			 result = 1;
		 }
		 else
		 if (!active && anotherAp.active)
		 {
			 result = -1;
		 }
		 else
		 if (networkId != -1 && anotherAp.networkId == -1)
		 {
			return -1;
		 }
		 else
		 if (networkId == -1 && anotherAp.networkId != -1)
		 {
			 result = 1;
		 }
		 else
		 {
			 result = WifiManager.compareSignalLevel(anotherAp.rssi, rssi);
			 
			 if (result == 0)
			 {
				 return ssid.compareToIgnoreCase(anotherAp.ssid);
			 }
		 }
		 
		 return result;
	}

}
