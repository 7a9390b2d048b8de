package com.minonia.p2p.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What one phone tells the other about itself before a transfer: its OS, its application
 * versions and its Wi-Fi link.
 */
public class SourceInfo {

	public enum Os {
		android, ios, windows, blackberry, unknown
	}

	private String os = Os.android.toString();
	private String internalVersion = "";
	private String compatibilityVersion = "";
	private int linkSpeed;
	private int rssi;
	private String ssid = "";
	private boolean musicSubscriptionAvailable;
	private String connectionWifiP2PId = "";
	private boolean fileSharing;

	public SourceInfo() {
	}

	public SourceInfo(SourceInfo sourceInfo) {
		this.os = sourceInfo.os;
		this.internalVersion = sourceInfo.internalVersion;
		this.compatibilityVersion = sourceInfo.compatibilityVersion;
		this.linkSpeed = sourceInfo.linkSpeed;
		this.rssi = sourceInfo.rssi;
		this.ssid = sourceInfo.ssid;
		this.musicSubscriptionAvailable = sourceInfo.musicSubscriptionAvailable;
		this.connectionWifiP2PId = sourceInfo.connectionWifiP2PId;
		this.fileSharing = sourceInfo.fileSharing;
	}

	public SourceInfo(JSONObject json) throws JSONException {
		this.os = json.optString("os", Os.unknown.toString());
		this.internalVersion = json.optString("internalVersion", "");
		this.compatibilityVersion = json.optString("compatibilityVersion", "");
		this.linkSpeed = json.optInt("linkSpeed");
		this.rssi = json.optInt("rssi");
		this.ssid = json.optString("ssid", "");
		this.musicSubscriptionAvailable = json.optBoolean("musicSubscriptionAvailable");
		this.connectionWifiP2PId = json.optString("connectionWifiP2PId", "");
		this.fileSharing = json.optBoolean("fileSharing");
	}


	public final JSONObject asJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("os", os);
		json.put("internalVersion", internalVersion);
		json.put("compatibilityVersion", compatibilityVersion);
		json.put("linkSpeed", linkSpeed);
		json.put("rssi", rssi);
		json.put("ssid", ssid);
		json.put("musicSubscriptionAvailable", musicSubscriptionAvailable);
		json.put("connectionWifiP2PId", connectionWifiP2PId);
		json.put("fileSharing", fileSharing);
		return json;
	}

	public final String getOs() {
		return os;
	}

	public final String getInternalVersion() {
		return internalVersion;
	}

	public final String getCompatibilityVersion() {
		return compatibilityVersion;
	}

	public final int getLinkSpeed() {
		return linkSpeed;
	}

	public final int getRssi() {
		return rssi;
	}

	public final void setCompatibilityVersion(String compatibilityVersion) {
		this.compatibilityVersion = compatibilityVersion;
	}


	/**
	 * @return the link speed the peer reported, when it is on the given Wi-Fi network; 0 otherwise
	 */
	public final int getLinkSpeedForSSID(String ssid) {
		return ssid != null && ssid.equals(this.ssid) ? linkSpeed : 0;
	}

	public final boolean isMusicSubscriptionAvailable() {
		return musicSubscriptionAvailable;
	}

	/** The peer's Wi-Fi Direct connection id, "" when it sent none. */
	public final String getConnectionWifiP2PId() {
		return connectionWifiP2PId;
	}

	/** Whether the peer asked for file sharing rather than a full transfer. */
	public final boolean isFileSharing() {
		return fileSharing;
	}


	@Override
	public String toString() {
		try {
			return asJson().toString();
		} catch (JSONException e) {
			return super.toString();
		}
	}
}
