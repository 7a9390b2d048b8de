package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.AsyncTask;

/**
 * Another reachability check for the group owner. activity must be set before execute, since every
 * method dereferences it.
 */
public class MCTQRCodeScanningWifiDirect$wifiDirectTestConnectionAsyncTask extends AsyncTask<Void, Integer, String> {
    MCTQRCodeScanningWifiDirect activity;

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread; pingServer blocks for at least 3 s.
            return pingServer();
        }

        @Override
        protected void onPostExecute(String result) {

            // call overridden method
            super.onPostExecute(result);
            activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake result= " + result);

            // pingServer always returns text and never null; its success text is "Server Handshake
            // Success".
            if (result.contains("Success")) {
                activity.mLog.info("MCTQRCodeScanningWifiDirect",
                        "P2P-FLOW-TARGET: " +
                                "WIFIDIRECT : DSC : " +
                                "WiFi-Direct Success so Using Wifi Direct IP " + activity.groupOwnerAddress);
                activity.logDscStatus("DSC : WiFi-Direct Success so Using Wifi Direct IP " + activity.groupOwnerAddress);
                activity.downloadServerContent(activity.groupOwnerAddress, MctContentRetrievingAbstractActivity.qrCode.getVersion(), MctContentRetrievingAbstractActivity.qrCode.getExtra(), MctContentRetrievingAbstractActivity.qrCode.getSuffix());
            } else {
                if (MctContentRetrievingAbstractActivity.qrCode != null) {
                    activity.mLog.info("MCTQRCodeScanningWifiDirect",
                            "P2P-FLOW-TARGET: NO-WIFIDIRECT : DSC : " +
                                    "WiFi-Direct Server Handshake Failure so Using Original Wifi IP " + MctContentRetrievingAbstractActivity.qrCode.getDeviceName());
                    activity.logDscStatus("DSC : WiFi-Direct Server Handshake Failure so Using Original Wifi IP " + MctContentRetrievingAbstractActivity.qrCode.getDeviceName());
                    activity.downloadServerContent(MctContentRetrievingAbstractActivity.qrCode.getDeviceName(), MctContentRetrievingAbstractActivity.qrCode.getVersion(), MctContentRetrievingAbstractActivity.qrCode.getExtra(), MctContentRetrievingAbstractActivity.qrCode.getSuffix());
                } else if (MctContentRetrievingAbstractActivity.qrCode == null) {
                    activity.mLog.debug("MCTQRCodeScanningWifiDirect", "Error - no QR Code or QR Code is null");
                }
            }
        }

    @Override
    protected void onPreExecute() {
        // call overridden method
        super.onPreExecute();
        // The timer is cancelled but left set, so code that checks it for null still sees it.
        if (activity.connectionLimitTimer != null) {
            activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Handshake Timer Canceled" );
            activity.connectionLimitTimer.cancel();
        }

    }


        /**
         * Waits 3000 ms, then checks groupOwnerAddress with the QR code's version value as port.
         * Any exception, an interrupted sleep included, becomes a failure text instead of
         * propagating.
         */
        private String pingServer() {
            try {
                activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Pinging on new connection : " + activity.groupOwnerAddress);
                Thread.sleep(3000);
                if (!activity.pingHost(activity.groupOwnerAddress, MctContentRetrievingAbstractActivity.qrCode.getVersion())){
                    activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake Failure : Not Reachable");
                    return "Server Handshake Failure : Not Reachable";
                }
                activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server is reachable");
            } catch (Exception e) {
                activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake Failure " + e.toString());
                return "Server Handshake Failure " + e.toString();
            }
            activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake Success!");
            return "Server Handshake Success";
        }
}
