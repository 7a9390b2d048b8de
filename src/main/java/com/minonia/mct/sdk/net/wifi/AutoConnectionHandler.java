/*
 * Connects the device to access points whose passwords come from a routers list, and turns mobile
 * data off and on through hidden ConnectivityManager methods. setAutoConnectionConfig fills in the
 * AccessPoint's WifiConfiguration, and must run before connectToAccessPoint, which reads that
 * config. Mobile data turned off here is recorded in the "AutoConnectionPref" preferences, so only
 * data this class turned off is turned back on.
 */
package com.minonia.mct.sdk.net.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.minonia.mct.sdk.Base;
import com.minonia.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AutoConnectionHandler extends Base {

	private RoutersList routersList;
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;

	public AutoConnectionHandler(Context context, Log log,
			RoutersList routersList,
			WifiManager wifiManager,
			ConnectivityManager connectivityManager) {
		super(context, log);

		this.routersList = routersList;
		this.wifiManager = wifiManager;
		this.connectivityManager = connectivityManager;
	}

	/**
	 * Reuses the AccessPoint's config or attaches a new one, so the AccessPoint and the returned
	 * config share one object. An unknown security code returns null, and EAP returns the config
	 * without credentials.
	 */
	public final WifiConfiguration setAutoConnectionConfig(AccessPoint ap) 
	{
		WifiConfiguration conf;
		int  security;

		log.debug("AutoConnectionHandler", "setAutoConnectionConfig(%s)", ap);

		if (ap.getWifiConfig() != null) {
			conf = ap.getWifiConfig();
		} else {
			conf = new WifiConfiguration();
			ap.setWifiConfig(conf);
		}

		security = ap.getSecurity();

		// The SSID and network id are written only when the SSID is non-empty.
		if (!TextUtils.isEmpty(ap.getSsid())) {
			conf.SSID = AccessPoint.quoteSsid(ap.getSsid());
			conf.networkId = ap.getNetworkId();
		}

		String password = routersList.getPassword(ap.getSsid());

		switch (security) 
		{
			case AccessPoint.SECURITY_NONE:
				log.debug("AutoConnectionHandler", "The security type of WifiConfig is NONE");
				conf.allowedKeyManagement.set(KeyMgmt.NONE);
				break;

			case AccessPoint.SECURITY_WEP:
				int length;
				
				log.debug("AutoConnectionHandler", "The security type of WifiConfig is SECURITY_WEP");

				conf.allowedKeyManagement.set(KeyMgmt.NONE);
				// Enables both the open (0) and shared (1) WEP authentication algorithms.
				conf.allowedAuthAlgorithms.set(0);
				conf.allowedAuthAlgorithms.set(1);

				if ((!TextUtils.isEmpty(password))) 
				{
					length = password.length();

					// We check if WEP key is in hex - then we dont need quotes
					if (((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*"))) {
						conf.wepKeys[0] = password;
					} else {
						conf.wepKeys[0] = "\"" + password + "\"";
					}
				} else {
					log.error("AutoConnectionHandler", "The password is null!");
				}
				break;

			case AccessPoint.SECURITY_PSK:
				
				log.debug("AutoConnectionHandler", "The security type of WifiConfig is SECURITY_PSK");
				
				conf.allowedKeyManagement.set(KeyMgmt.WPA_PSK);

				if (!TextUtils.isEmpty(password)) 
				{
					// Exactly 64 hex digits is a raw key and stays unquoted; anything else is a
					// passphrase and gets quoted.
					if (password.matches("[0-9A-Fa-f]{64}")) {
						conf.preSharedKey = password;
					} else {
						conf.preSharedKey = "\"" + password + "\"";
					}
				}
				break;

			case AccessPoint.SECURITY_EAP:
				log.error("AutoConnectionHandler", "Not supporting security type of WifiConfig: SECURITY_EAP");
				break;
			default:
				conf = null;
				break;
		}

		return conf;
	}

	/**
	 * Disconnects first, then calls the hidden connect(WifiConfiguration, ActionListener) with a
	 * null listener and returns true without waiting. If that throws, it falls back to addNetwork,
	 * enableNetwork and reconnect, and returns reconnect's result. A null AccessPoint returns
	 * false.
	 */
	public final boolean connectToAccessPoint(AccessPoint ap) 
	{
		boolean status;
		
		status = false;
		
		if (ap == null)
			return status;

		log.debug("AutoConnectionHandler", "connectToAccessPoint(%s)", ap.getSsid());

		wifiManager.disconnect();

		try 
		{
			status = true;
			
			Method method = WifiManager.class.
					getDeclaredMethod("connect", 
							new Class<?>[] {
							WifiConfiguration.class,
							Class.forName("android.net.wifi.WifiManager$ActionListener")});//$NON-NLS-1$
			
			method.setAccessible(true);
			method.invoke(wifiManager, ap.getWifiConfig(), null);
		
		} catch (Exception e) {

			log.debug("AutoConnectionHandler", "Can't find connect() method fall back to normal flow"); 

			// Only an unsaved network is added, and the new id is stored back on the AccessPoint.
			if (ap.getNetworkId() == -1) {
				ap.setNetworkId(wifiManager.addNetwork(ap.getWifiConfig()));
				wifiManager.saveConfiguration();
			}

			wifiManager.enableNetwork(ap.getNetworkId(), true);
			status = wifiManager.reconnect();
		}

		return status;
	}

	// Use reflection methods to control mobile data service.
	// Returns true only when mobile data was switched off here.
	public final boolean setMobileDataEnabled(boolean enabled) 
	{
		boolean result;
		
		result = false;

		try 
		{	
			Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled",boolean.class);
			
			method.setAccessible(true);
			
			if (enabled) 
			{
				// Mobile data is turned back on only if the preference says it was turned off
				// here, and the flag is then cleared.
				if (isMobileDataDisabled(context)) 
				{
					method.invoke(connectivityManager, true);
					setMobileDataDisabled(context, false);
				}
			} 
			else 
			{
				Method getMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
				getMethod.setAccessible(true);
				
				// Mobile data is turned off only if it is currently on, and that is recorded.
				// Reflection failures are swallowed, leaving false.
				if ((Boolean) getMethod.invoke(connectivityManager)) 
				{
					method.invoke(connectivityManager, false);
					setMobileDataDisabled(context,true);
					result = true;			
				}
			}
		}
		catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) 
		{	
		}
		
		return result;
	}

	/**
	 * Auto-connect keeps mobile data off while the transfer Wi-Fi is used; a call from the action
	 * bar gives mobile data back. True when mobile data was switched off now.
	 */
	public final boolean updateAutoConnect(boolean fromAb)
	{
		if (fromAb) {
			setMobileDataEnabled(true);
			return false;
		}
		return setMobileDataEnabled(false);
	}

	public static boolean isMobileDataDisabled (Context context) 
	{
		boolean disabled;
		
		disabled = false;
		
		if (context != null)
		{
			// Stored as the string "true" or "false". A missing entry or a null context reads as
			// false.
			disabled = Boolean.valueOf(context.getSharedPreferences("AutoConnectionPref", Context.MODE_PRIVATE)
					.getString("mct_disabled_data", Boolean.toString(false)));
		}
		
		return disabled;
	}
	
	public static void setMobileDataDisabled(Context context, boolean disabled) 
	{
		SharedPreferences.Editor edit;
		
		if (context != null)
		{
			edit = context.getSharedPreferences("AutoConnectionPref", Context.MODE_PRIVATE).edit();
			edit.putString("mct_disabled_data",
					String.valueOf(disabled));
			// commit writes the flag synchronously.
			edit.commit();
		}
	}

}
