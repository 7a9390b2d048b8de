package com.vallevel.api.userdirectory;

/**
 * Authentication state of the user as the API shows it.
 */
public enum AuthenticationState {
    NONE,
    SUCCESS,
    FAILED
}
