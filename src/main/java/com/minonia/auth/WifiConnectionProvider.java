/*
 * Declares a Wi-Fi connection provider interface with no methods.
 */
package com.minonia.auth;

public interface WifiConnectionProvider {

}
