package com.bridato.lcc.platform.android;

/**
 * Has no fields or methods, so it carries no state.
 */
public class AndroidPlatformFactory {
}
