/*
 * Receives the results of a folder listing request for one Folder, keeping the ItemCollection
 * delivered to onCollection so it can be read back through getItems. Every other callback only
 * writes a debug log line and changes no state.
 */
package com.minonia.mct.sdk.transfer;

import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;
import com.minonia.util.Log;

class GetFolderCallback implements IItemCollectionCallback {

    private final Log log;
    /**
     * Stays null until onCollection runs, so a null from getItems means no collection has been
     * delivered yet.
     */
    private ItemCollection items = null;
    private final Folder folder;

    public GetFolderCallback(final Log log, final Folder folder) {
        this.log = log;
        this.folder = folder;
    }

    @Override
    public final void onCollection(final ItemCollection collection) {
        log.debug("GetFolderCallback", "getFolder(%s) success: %d media items", folder, collection.count());
        // A later onCollection call replaces the earlier collection.
        this.items = collection;
    }

    @Override
    public final void onProgress(final int collectionId, final Progress progress) {
        log.debug("GetFolderCallback", "getFolder(%s) not ready", folder);
    }

    @Override
    public final void onItemResult(final int itemId, final String path) {
        log.debug("GetFolderCallback", "getFolder(%s) not ready", folder);
    }

    @Override
    public final void onError(final P2PException e) {
        log.debug("GetFolderCallback", "getFolder(%s) error", folder, e);
    }

    @Override
    public final void onComplete() {
        log.debug("GetFolderCallback", "getFolder(%s) unauthorized", folder);
    }

    public final ItemCollection getItems() {
        return items;
    }
}
