package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallevel.sync.client.config.AppSyncConfig;
import com.vallevel.sync.client.http.BBasicTransportParams;

import java.util.Map;

/**
 * Settings and state of the sync client that outlive one sync: server URL, login, session id,
 * device information and the first-sync flag, kept in the "bsyncinfos" preferences, plus the
 * last sync information (BLastSyncInfos).
 */
public class BSyncInfos {

	private static final String PREFS = "bsyncinfos";

	/** Message size used when the databases hold few items, and the largest message size. */
	private static final int MIN_MAX_MSG_SIZE = 16 * 1024;
	private static final int MAX_MAX_MSG_SIZE = 64 * 1024;

	private final Context context;
	private final AppSyncConfig appConfig;
	private BLastSyncInfos lastSyncInfos;
	private BBasicTransportParams httpParams;
	private TDeviceInfo deviceInfo;

	private String serverURL;
	private String lastServerURL;
	private String login;
	private String lastLogin;
	private String password;
	private String appId;
	private String authToken;
	private String jSessionId;
	private long jSessionIdDate;
	private String networkType;
	private String syncType;
	private String newVersion;
	private boolean firstSync;
	private boolean sequential;
	private boolean syncMlLight;
	private boolean wifiAuthByToken;

	private BSyncInfos(AppSyncConfig appConfig, Context context) {
		this.appConfig = appConfig;
		this.context = context;
	}

	/**
	 * Reads the stored values; a client without stored values is on its first sync.
	 */
	public static BSyncInfos load(AppSyncConfig appConfig, Context context) {
		BSyncInfos infos = new BSyncInfos(appConfig, context);
		SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		infos.serverURL = p.getString("serverURL", null);
		infos.lastServerURL = p.getString("lastServerURL", null);
		infos.login = p.getString("login", null);
		infos.lastLogin = p.getString("lastLogin", null);
		infos.password = p.getString("password", null);
		infos.appId = p.getString("appId", null);
		infos.authToken = p.getString("authToken", null);
		infos.jSessionId = p.getString("jSessionId", null);
		infos.jSessionIdDate = p.getLong("jSessionIdDate", 0);
		infos.firstSync = p.getBoolean("firstSync", true) || AppSyncConfig.clientState == 0;
		infos.appConfig.md5Auth = p.getBoolean("md5Auth", infos.appConfig.md5Auth);
		infos.wifiAuthByToken = appConfig.wifiAuthByToken;
		infos.lastSyncInfos = BLastSyncInfos.load(context);
		return infos;
	}

	public final void save() {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("serverURL", serverURL)
				.putString("lastServerURL", lastServerURL)
				.putString("login", login)
				.putString("lastLogin", lastLogin)
				.putString("password", password)
				.putString("appId", appId)
				.putString("authToken", authToken)
				.putString("jSessionId", jSessionId)
				.putLong("jSessionIdDate", jSessionIdDate)
				.putBoolean("firstSync", firstSync)
				.putBoolean("md5Auth", appConfig.md5Auth)
				.apply();
	}

	/** Forgets the server session and the stored credentials and URLs. */
	public final void clean() {
		serverURL = null;
		lastServerURL = null;
		login = null;
		lastLogin = null;
		password = null;
		authToken = null;
		jSessionId = null;
		jSessionIdDate = 0;
		save();
	}

	public final Context getContext() { return context; }

	public final AppSyncConfig getApplicationConfig() { return appConfig; }

	public final BLastSyncInfos getLastSyncInfos() { return lastSyncInfos; }

	public final TDataBaseParameters addDatabase(int dbId, int syncMode, Object userData, TUids[] uids) {
		return lastSyncInfos.addDatabase(dbId, syncMode, userData, uids);
	}

	public final boolean isDatabaseFirstSync(int dbId) {
		return firstSync || lastSyncInfos.getFirstSync(dbId).booleanValue();
	}

	public final void unsetDatabaseFirstSync(int dbId) {
		lastSyncInfos.setFirstSync(dbId, false);
	}

	public final boolean isFirstSync() { return firstSync; }

	public final void unsetFirstSync() { firstSync = false; }

	public final void resetFirstSync() {
		firstSync = true;
		save();
	}

	/**
	 * Start mode of the current sync: 3 when the user started it, as the service's sync mode header
	 * (x-vox-syncmode) tells; otherwise the launcher's sync mode.
	 */
	public final int getStartSyncMode() {
		Map<String, String> headers = httpParams != null ? httpParams.getHeaders() : null;
		return headers != null && "manual".equals(headers.get("x-vox-syncmode")) ? 3 : appConfig.syncMode;
	}

	public final String getServerURL() { return serverURL; }

	public final void setServerURLs(String serverURL, String lastServerURL) {
		this.serverURL = serverURL;
		if (this.lastServerURL == null) {
			this.lastServerURL = lastServerURL;
		}
	}

	public final String getLastServerURL() { return lastServerURL; }

	public final void setLastServerURL(String url) { this.lastServerURL = url; }

	public final String getLogin() { return login != null ? login : ""; }

	public final void setLogin(String login) { this.login = login; }

	public final String getLastLogin() { return lastLogin != null ? lastLogin : ""; }

	public final void setLastLogin(String login) { this.lastLogin = login; }

	public final String getPassword() { return password != null ? password : ""; }

	public final void setPassword(String password) { this.password = password; }

	public final String getAppId() { return appId; }

	public final void setAppId(String appId) { this.appId = appId; }

	public final String getAuthToken() { return authToken; }

	public final void setAuthToken(String authToken) { this.authToken = authToken; }

	public final String getJSessionId() { return jSessionId; }

	public final long getJSessionIdDate() { return jSessionIdDate; }

	public final void setJSessionId(String jSessionId) {
		this.jSessionId = jSessionId;
		this.jSessionIdDate = System.currentTimeMillis();
	}

	public final void resetJSessionId() {
		jSessionId = null;
		jSessionIdDate = 0;
	}

	/** The device id sent as the SyncML source: the Android id of the device. */
	public final String getDeviceId() {
		String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		return id != null ? id : "android";
	}

	public final TDeviceInfo getDeviceInfo() {
		if (deviceInfo == null) {
			deviceInfo = new TDeviceInfo();
			deviceInfo.manufacturer = android.os.Build.MANUFACTURER;
			deviceInfo.model = android.os.Build.MODEL;
			deviceInfo.oem = android.os.Build.BRAND;
			deviceInfo.firmware = android.os.Build.VERSION.RELEASE;
			deviceInfo.software = appConfig.appVersion;
			deviceInfo.hardwareVersion = android.os.Build.HARDWARE;
		}
		return deviceInfo;
	}

	public final void setDeviceInfo(TDeviceInfo deviceInfo) { this.deviceInfo = deviceInfo; }

	public final BBasicTransportParams getHttpParams() { return httpParams; }

	public final void setHttpParams(BBasicTransportParams httpParams) { this.httpParams = httpParams; }

	public final String getNetworkType() { return networkType; }

	public final void setNetworkType(String networkType) { this.networkType = networkType; }

	public final boolean isWifi() { return "wifi".equalsIgnoreCase(networkType); }

	public final String getSyncType() { return syncType; }

	public final void setSyncType(String syncType) { this.syncType = syncType; }

	public final boolean isSequential() { return sequential; }

	public final void setSequential(boolean sequential) { this.sequential = sequential; }

	public final void setSyncMlLight(boolean syncMlLight) { this.syncMlLight = syncMlLight; }

	public final boolean isWifiAuthByToken() { return wifiAuthByToken; }

	public final void setWifiAuthByToken(boolean wifiAuthByToken) { this.wifiAuthByToken = wifiAuthByToken; }

	public final void setNewVersion(String newVersion) { this.newVersion = newVersion; }

	public final void setAuthMd5(boolean md5) { appConfig.md5Auth = md5; }

	/** Whether each request URL carries its message id (msgId=request-attempt). */
	public final boolean addsMsgIdParameter() { return !syncMlLight; }

	public final int getConnectionTimeout() { return 60000; }

	public final int getRetryDelay() { return 1000; }

	/** Message size for a sync of itemCount items: small syncs use small messages. */
	public final int getMaxMsgSize(int itemCount) {
		return itemCount > 100 ? MAX_MAX_MSG_SIZE : MIN_MAX_MSG_SIZE;
	}

	public final int getMaxMaxMsgSize() { return MAX_MAX_MSG_SIZE; }

	/** Size of the pieces that large items are sent in; 0 sends items whole. */
	public final int getAdaptativeMaxMsgSize() { return 0; }
}
