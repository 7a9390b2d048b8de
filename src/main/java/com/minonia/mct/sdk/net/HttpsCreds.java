/*
 * Supplies the credentials for a PKCS12 keystore. The static getters return the type, and a secret
 * and alias taken from build configuration; the instance only stores the user and password it is
 * given.
 */
package com.minonia.mct.sdk.net;

import com.minonia.mct.sdk.BuildConfig;

public class HttpsCreds {

    private String keyStoreUser;
    private String keyStorePassword;
    
    public HttpsCreds( String keyStoreUser, String keyStorePassword ) {
        this.keyStoreUser = keyStoreUser;
        this.keyStorePassword = keyStorePassword;
    }
    
    public static String getKeyStoreType() {
        return "PKCS12";
    }

    public static String getKeyStoreSecret() {
    	return BuildConfig.secondToken;
    }

    public static String getKeyStoreAlias() {
    	return BuildConfig.firstToken;
    }
}
