/*
 * Exposes a constant settings content URI, along with the standard column names that BaseColumns
 * provides.
 */
package com.vallevel.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class SyncProvider$Settings implements BaseColumns, SyncProvider$SettingsColumns {

	public static final Uri contentUri = Uri.parse("content://sync/settings");

}
