package com.bridato.syncdrive.android.ui.p2p.utils;

public enum WifiHotSpotManager$WIFI_AP_STATE
{
      /**
       * Declaration order is read as the integer state; reordering the constants changes how
       * getApState maps values.
       */
      WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, 
      WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, 
      WIFI_AP_STATE_FAILED;
}
