package com.minonia.mct.sdk.net.wifi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Whitelisted routers from resources: SSIDs, their keys and a details line each (same order).
 */
public class RoutersList {

    private final Map<String, String[]> routers = new LinkedHashMap<String, String[]>();

    public RoutersList(CharSequence[] ssids, CharSequence[] passwords, CharSequence[] details) {
        if (ssids != null) {
            for (int i = 0; i < ssids.length; i++) {
                String password = passwords != null && i < passwords.length ? String.valueOf(passwords[i]) : null;
                String detail = details != null && i < details.length ? String.valueOf(details[i]) : null;
                routers.put(String.valueOf(ssids[i]), new String[]{String.valueOf(ssids[i]), password, detail});
            }
        }
    }

    public final boolean isEmpty() {
        return routers.isEmpty();
    }

    public final boolean isWhiteListed(String ssid) {
        return ssid != null && routers.containsKey(unquote(ssid));
    }

    public final boolean isWhitelisted(String ssid) {
        return isWhiteListed(ssid);
    }

    /** Key of a whitelisted router, or null. */
    public final String getPassword(String ssid) {
        String[] entry = ssid == null ? null : routers.get(unquote(ssid));
        return entry == null ? null : entry[1];
    }

    /** SSID as listed, or null when the router is not whitelisted. */
    public final String getRouterEntry(String ssid) {
        String[] entry = ssid == null ? null : routers.get(unquote(ssid));
        return entry == null ? null : entry[0];
    }

    public final String getRouterDetails(String ssid) {
        String[] entry = ssid == null ? null : routers.get(unquote(ssid));
        return entry == null ? null : entry[2];
    }

    private static String unquote(String ssid) {
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
