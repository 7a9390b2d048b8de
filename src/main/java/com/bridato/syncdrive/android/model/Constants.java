package com.bridato.syncdrive.android.model;

/**
 * Values shared by the model and the screens.
 */
public interface Constants {

    /** Transport settings of the app's HTTP client. */
    interface Http {
        int TOS = 0;
        int TRAFFICKS_CLASS = 0;
        int PROV_PORT = 443;
        int TIMEOUT = 30000;
        int MIN_RETRY_INTERVAL = 1000;
        int MAX_RETRY_INTERVAL = 30000;
        String HEADER_TRANSFORMATION = "X-Vault-Response-Transformation";
    }

    interface HttpsPrefix {
        String HTTPS = "https://";
    }
}
