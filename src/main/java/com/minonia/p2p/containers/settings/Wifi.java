/*
 * Wraps one Wi-Fi network entry, built empty or from a parsed JSON object.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Wifi extends SettingsBase {
    public Wifi() {
    }

    public Wifi(final JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * These nested enums are package-private, so only classes in this package can name their
     * constants.
     */
    enum AuthAlgorithm {
        OPEN, SHARED, LEAP
    }

    enum GroupCipher {
        WEP40, WEP104, TKIP, CCMP
    }

    enum KeyMgmt {
        NONE, WPA_PSK, WPA_EAP, IEEE8021X
    }

    enum PairwiseCipher {
        NONE, TKIP, CCMP
    }

    enum Protocol {
        WPA, RSN
    }
}
