package com.bridato.syncdrive.android.model.configuration;

/** Which configuration files a refresh changed. */
public enum ConfigChangedType {
    CARRIER, CLIENT, CARRIER_AND_CLIENT
}
