package com.vallevel.api;

/**
 * Kinds of API instance that ApiLauncherFactory hands out.
 */
public enum ApiInstanceKey {
    USER_DIRECTORY,
    REMOTE_ACCESS,
    PUSH_NOTIFICATION,
    SYNC,
    API
}
