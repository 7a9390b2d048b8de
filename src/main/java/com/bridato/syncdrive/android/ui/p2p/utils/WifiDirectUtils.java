/*
 * Restores Wi-Fi after a peer-to-peer session. setPrevSsid stores the earlier network in static
 * state that restoreNetworks reads, so it must be called first. restoreNetworks removes the
 * current saved network, re-enables others, and rejoins the stored one unless the router list
 * whitelists it. It then removes any Wi-Fi Direct group and clears the stored SSID.
 */
package com.bridato.syncdrive.android.ui.p2p.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.text.TextUtils;

import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class WifiDirectUtils {
	
	private static String prevSsid;
	private static String TAG= "WifiDirectUtils";
	
	public static void restoreNetworks(Activity context,
			Log l,RoutersList mctRouters) {
		WifiManager mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		
		if (mWifiManager.isWifiEnabled()) {
			   
			String prevSsid = getPrevSsid();
			WifiInfo i = mWifiManager.getConnectionInfo();
			String currSsid = i.getSSID();
			
			l.d(TAG, "prevSSID=%s, currSSID=%s.", prevSsid,
							currSsid);
			// If the device is already back on the stored network, the saved networks are left
			// untouched and only the group removal below runs.
			if (!ssidsMatch(prevSsid, currSsid)) {		// restore connection
				
				List<WifiConfiguration> netList = mWifiManager.getConfiguredNetworks();
				
				if (netList != null && !netList.isEmpty()) {
					
					for (WifiConfiguration wc : netList) {
						// The network currently joined is dropped from the saved list, and the
						// loop goes on to the later entries.
						if (ssidsMatch(currSsid, wc.SSID)) {
							
							l.d(TAG,"SWITCH: disable and remove <%s>",wc.SSID);
							
							mWifiManager.disableNetwork(wc.networkId);
							mWifiManager.removeNetwork(wc.networkId);
							
							continue;
							
						} else if (!mctRouters.isWhitelisted(prevSsid)&&
								ssidsMatch(prevSsid,wc.SSID)) {
						
							// Passing true disables every other configured network, so the break
							// stops the loop from enabling the remaining ones again.
							mWifiManager.enableNetwork(wc.networkId, true);
							mWifiManager.reconnect();
							l.e(TAG,"SWITCH: back to"
									+ " prev <%s>",prevSsid);
							break;
						} 
						else {
							// Other saved networks are enabled without disabling the rest, so the
							// system may join any of them.
							mWifiManager.enableNetwork(wc.networkId, false);
						}
					}
				}
				// Reconnect runs even when no saved network matched, so the device rejoins
				// whichever enabled network it picks.
				mWifiManager.reconnect();
			}
		}
		
		if (isP2pSupported(l)) {
			WifiP2pManager mManager=
					(WifiP2pManager) context
					.getSystemService(Context.WIFI_P2P_SERVICE);
			if(mManager!=null) {
				// A channel is opened just for removeGroup, with no listener, so the outcome of
				// the removal is not reported.
				Channel channel = mManager.initialize(context, context.getMainLooper(), null);
				mManager.removeGroup(channel, null);
			}
		}
		
		// Clearing the stored SSID means a later call without setPrevSsid compares against null.
		WifiDirectUtils.prevSsid = null;

	}

	public static boolean ssidsMatch(String ssid1, String ssid2) {
			// Two null or empty SSIDs match; otherwise ssid2 must equal ssid1 as is or wrapped in
			// double quotes, e.g. MyNet matches "MyNet" but "MyNet" does not match MyNet.
			return (TextUtils.isEmpty(ssid1) && TextUtils.isEmpty(ssid2))
					|| (ssid1 != null && (ssid1.equals(ssid2) || String
							.format("\"%s\"", ssid1).equals(ssid2)));
	}

	// enableP2p is a hidden API, so it is called through reflection
	public static void invokeEnableP2p(WifiP2pManager manager,Channel channel,
			Log l) {
		try {
			Class[] params = new Class[1];
	        Class mWifiP2pManager = Class.forName("android.net.wifi.p2p.WifiP2pManager");
			params[0] = Channel.class;
			// The method is found by name and Channel parameter; any failure, including its
			// absence, is only logged.
			Method mMethod = mWifiP2pManager.getMethod("enableP2p", params);
			mMethod.setAccessible(true);
			mMethod.invoke(manager, channel);
			mMethod.setAccessible(false);
		} catch (Exception e) {
			l.e(TAG,"Error in reflection method: "+e.getMessage());
			}
	}

	public static boolean isP2pSupported(Log log) {
		boolean isSupported = false;
        Class mWifiP2pManager;
		try {

		    // The result depends only on whether the framework class loads on this device.
		    mWifiP2pManager = Class.forName("android.net.wifi.p2p.WifiP2pManager");
		    if(mWifiP2pManager != null) {
                isSupported = true;
            }
		} catch (ClassNotFoundException e) {
			log.e(TAG,"WifiP2pManager is not supported in this device!", e);
		}
		return isSupported;
	}

	/**
	 * @param prevSsid_ the prevSsid to set
	 */
	public static void setPrevSsid(String prevSsid_) {
		WifiDirectUtils.prevSsid = prevSsid_;
	}

	/**
	 * @return the prevSsid
	 */
	public static String getPrevSsid() {
		return prevSsid;
	}
	
}
