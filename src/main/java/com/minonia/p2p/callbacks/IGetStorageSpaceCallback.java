package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.StorageSpace;

/**
 * Result of a storage space request.
 */
public interface IGetStorageSpaceCallback extends IClientRequestCallback {
	void onStorageSpace(StorageSpace storageSpace);
}
