/*
 * Declares no members, so implementing it adds no column names to SyncProvider$Settings.
 */
package com.vallevel.sync.client.provider;

public interface SyncProvider$SettingsColumns {
}
