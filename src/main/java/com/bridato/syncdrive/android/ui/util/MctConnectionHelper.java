/*
 * Scores how much nearby Wi-Fi networks interfere with each network in a chosen set, using the
 * device's latest scan results. buildInterferenceJson keeps the scan entries whose SSID is in the
 * given list and wraps each one in an MctConnectionSSID, whose channel index comes from
 * getChannelIndex. It then sorts every other kept network's signal level into that entry's lists
 * by channel distance, and turns those lists into a ratio written out as JSON. The kept entries
 * live in a static list that each call clears first, so entries never carry over between calls.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MctConnectionHelper {
    /**
     * Holds one kept scan entry, plus the levels of the other kept networks that sit 0, 1, 2 or 3
     * channel indexes away from it.
     */
    public static class MctConnectionSSID {

        private final String tag = "MctConnectionSSID";
        int channelIndex;
        double level;
        double normalizedLevel;
        ArrayList<Double> sameChannelLevels = new ArrayList<Double>();
        ArrayList<Double> adjacentLevels = new ArrayList<Double>();
        ArrayList<Double> secondAdjacentLevels = new ArrayList<Double>();
        ArrayList<Double> thirdAdjacentLevels = new ArrayList<Double>();
        double interferenceQoe = 0d;
        String ssid = "";

        public MctConnectionSSID(String ssid, double signalLevel, int channelFrequency) {
            this.ssid = ssid;
            channelIndex = getChannelIndex(channelFrequency);
            level = signalLevel;
        }
    }

    /**
     * Index 0 is a filler so that 2412 maps to channel index 1. A frequency not listed, such as a
     * 5 GHz one, maps to its own index in the same 5 MHz steps (frequency / 5), so only networks
     * on the same channel count as co-channel.
     */
    private static final ArrayList<Integer> channelFrequencies = new ArrayList<Integer>(
            Arrays.asList(0, 2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462,
                    2467, 2472, 2484));
    private static ArrayList<MctConnectionSSID> connectionSsids = new ArrayList<MctConnectionSSID>();

    /**
     * Example: 2437 is at position 6 in the list, so it gives 6, while 5180 is not listed and
     * gives 1036.
     */
    public static int getChannelIndex(int channelFrequency) {
        int index = channelFrequencies.indexOf(channelFrequency);
        return index >= 0 ? index : channelFrequency / 5;
    }

    public static JSONArray buildInterferenceJson(Context context, ArrayList<String> ssidList) {
        JSONArray ret = new JSONArray();
        connectionSsids.clear();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> wifiNetworks;
        try {
            wifiNetworks = wifi.getScanResults();
            if (null != wifiNetworks && wifiNetworks.size() > 0) {
                for (ScanResult wifiNetwork : wifiNetworks) {
                    // Matching is exact on the scan's SSID string; a null ssidList throws here and
                    // lands in the catch below, which yields an empty array.
                    if (ssidList.contains(wifiNetwork.SSID)) {
                        MctConnectionSSID connectionSsid = new MctConnectionSSID(
                                wifiNetwork.SSID, wifiNetwork.level, wifiNetwork.frequency);
                        connectionSsids.add(connectionSsid);
                    }
                }

                for (MctConnectionSSID apSsid : connectionSsids) {
                    for (MctConnectionSSID conSsid : connectionSsids) {
                        // Entries with the same SSID are skipped, including an entry compared with
                        // itself, so two access points sharing an SSID never count against each
                        // other.
                        if (!apSsid.ssid.equals(conSsid.ssid)) {
                            double rssi = conSsid.level;
                            int channelIndex = conSsid.channelIndex;
                            // Neighbours more than 3 indexes apart are not recorded in any list.
                            if (apSsid.channelIndex == channelIndex) {
                                apSsid.sameChannelLevels.add(rssi);
                            } else if (Math.abs(apSsid.channelIndex - channelIndex) == 1) {
                                apSsid.adjacentLevels.add(rssi);
                            } else if (Math.abs(apSsid.channelIndex - channelIndex) == 2) {
                                apSsid.secondAdjacentLevels.add(rssi);
                            } else if (Math.abs(apSsid.channelIndex - channelIndex) == 3) {
                                apSsid.thirdAdjacentLevels.add(rssi);

                            }
                        }
                    }
                }

                // Levels are dBm readings shifted by 120 to get a positive weight. For example,
                // -60 gives 60, which normalizes to 0.5, and a level of zero or above normalizes
                // to 0.
                for (MctConnectionSSID currentSsid : connectionSsids) {
                    // calculate normalized level value.
                    currentSsid.normalizedLevel = currentSsid.level > 0 ? 0
                            : (currentSsid.level < 0 ? currentSsid.level + 120 : 0) / 120;

                    // Calculate QoE from the connection data - co-channel levels count fully,
                    // levels on an adjacent channel count 0.1.
                    double total = 0;
                    total += currentSsid.level + 120;
                    for (int idx = 0; idx < currentSsid.sameChannelLevels.size(); idx++) {
                        total += (currentSsid.sameChannelLevels.get(idx) + 120);
                    }
                    for (int idx = 0; idx < currentSsid.adjacentLevels.size(); idx++) {
                        total += (currentSsid.adjacentLevels.get(idx) + 120) * 0.1;
                    }

                    // Own weight divided by own plus interference weight. Example: own -50 gives
                    // 70, one co-channel network at -60 gives 60, and one adjacent network at -70
                    // gives 50 × 0.1 = 5, so 70 / 135 gives 0.519. With no neighbours the result
                    // is 1.
                    currentSsid.interferenceQoe = (currentSsid.level + 120) / total;

                    JSONObject one = new JSONObject();
                    one.put("Ssid", currentSsid.ssid);
                    // Uses Locale.US, so the decimal separator is a point whatever the device
                    // setting.
                    one.put("InterferenceQoE",
                            String.format(Locale.US, "%.3f", currentSsid.interferenceQoe));
                    ret.put(one);
                }

            }
        } catch (Exception e) {
            // Any failure, including a JSONException from put, is only logged, and the array comes
            // back with whatever entries were already added.
            e.printStackTrace();
        }
        return ret;
    }
}
