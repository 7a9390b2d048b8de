package com.minonia.mct.sdk.io;

public interface ILocalStorage {
    /**
     * Maps a remote path to the path used for it on local storage.
     */
    public String getLocalPath(String remotePath);
}
