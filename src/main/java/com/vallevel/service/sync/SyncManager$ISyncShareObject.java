/*
 * Marker interface with no members, implemented by SyncManager$SyncShareObject.
 */
package com.vallevel.service.sync;

public interface SyncManager$ISyncShareObject{
}
