package com.minonia.p2p.containers.settings;

/**
 * Package-private, so only this package can use these values.
 */
enum Wifi$KeyMgmt {
    NONE, WPA_PSK, WPA_EAP, IEEE8021X
}
