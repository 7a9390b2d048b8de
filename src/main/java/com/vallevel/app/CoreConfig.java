package com.vallevel.app;

public class CoreConfig {

	/**
	 * Tag used in logger
	 */
	public static String logTag = "NabCoreServices";
	/**
	 * The same tag under the name that the sync and launcher classes read.
	 */
	public static final String LOG_TAG = logTag;
	/**
	 * Enable or disable debug comments
	 */
	public static boolean DEBUG = true;
	public static boolean verbose = false;
	public static boolean enabled = false;

	/**
	 * Product Name
	 */
	public enum SyncProductName {
		/**
		 * Selects which product variant the core services behave as.
		 */
		sync, sdk, dav
	}

	/**
	 * Defaults to sync unless setProductName is called at startup.
	 */
	public static SyncProductName productName = SyncProductName.sync;

	public static void setDebug(boolean b) {
		DEBUG = b;
	}

	public static void setEnabled(boolean b) {
		enabled = b;
	}

	public static void setProductName(SyncProductName name) {
		productName = name;

	}

}
