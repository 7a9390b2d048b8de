package com.vallevel.api.remoteaccess;

/**
 * Keys of the details map that comes with a RemoteAccessState.
 */
public enum RemoteAccessStateKey {
    ERROR_CODE,
    RESPONSE_VALUE
}
