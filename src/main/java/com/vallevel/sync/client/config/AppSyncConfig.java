package com.vallevel.sync.client.config;

/**
 * Application settings of the sync client, filled by the launcher and kept by BSyncInfos.
 */
public class AppSyncConfig {

	/** State of the client: 0 a new client that has not synced yet. Shared by the process. */
	public static int clientState = 1;

	/** Age in milliseconds after which a stored server session id is not reused. */
	public static long jSessionIdTimeout = 30 * 60 * 1000L;

	public int syncMode;

	public int defaultMode;

	public int computerType;

	public String computerName;

	public String appVersion;

	public String clientType;

	public boolean logsEnabled;

	public int lastSyncOperationListSize;

	public boolean append;

	public boolean wifiAuthByToken;

	public boolean useWsApi;

	public boolean md5Auth;

	public boolean noDevInf;

	public boolean lightMode;

	public boolean resumeEnabled = true;

	public boolean reportHttpAuthErrors;
}
