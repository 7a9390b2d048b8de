package com.minonia.mct.sdk.io;

/**
 * Marker type for storage objects that are folders; it declares no members of its own.
 */
public interface IFolderObject extends IStorageObject {
    
}
