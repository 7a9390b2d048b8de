package com.minonia.p2p.containers.settings;

/**
 * Package-private, so only this package can use these values.
 */
enum Wifi$GroupCipher {
    WEP40, WEP104, TKIP, CCMP
}
