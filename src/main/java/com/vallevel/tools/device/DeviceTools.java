/*
 * Builds device identifiers and descriptive strings for a server from the Android Build constants,
 * the display, telephony and secure settings. buildDeviceKey, fed through sanitizeKeyPart, is the
 * shared core that getXVoxKey, getDeviceKey and the emulator branch of getDeviceId all reuse.
 * isTablet steers both getDeviceId and isImeiUnavailable, so changing its threshold changes which
 * kind of id a device reports. getVendor layers ordered substring rules over getManufacturerName
 * and getModel.
 */
package com.vallevel.tools.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.vallevel.api.sync.launcher.impl.SDKVersionTools;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.VersionTools;

import java.util.Locale;

public class DeviceTools
{
	private static boolean logEnabled = CoreConfig.DEBUG && false;
	private static int cachedValue = -1;

	/**
	 * Joins seven parts with " - ": a fixed vendor prefix, the product name, an OS-and-screen
	 * token, the app version code string, the device key, a fixed language tag en, and the package
	 * version from SDKVersionTools. For example, release 4.4.2 on a 1080x1920 display gives the
	 * token ANDROID_V442_1080x1920.
	 */
	public static String getXVoxKey(final Context context) {
        final StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("Examplesoft - ").append(CoreConfig.productName.toString()).append(" - ");
        WindowManager localWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display localDisplay = localWindowManager.getDefaultDisplay();
        int width = 0;
        int height = 0;
        // Display.getSize exists from API 13 on; older releases fall back to getWidth and
        // getHeight.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point localPoint = new Point();
            localDisplay.getSize(localPoint);
            width = localPoint.x;
            height = localPoint.y;
        } else
        {
            width = localDisplay.getWidth();
            height = localDisplay.getHeight();
        }
        localStringBuilder.append("ANDROID_V" + android.os.Build.VERSION.RELEASE.replace(".", "") + "_" + width + "x" + height)
                          .append(" - ")
                          .append(VersionTools.getVersionCodeString(context))
                          .append(" - ")
                          .append(buildDeviceKey())
                          .append(" - en")
                          .append(" - ")
                          .append(SDKVersionTools.readPkgVersion());
        if (logEnabled) Log.d(CoreConfig.logTag, "DeviceTools - getXVoxKey - XVoxKey = " + localStringBuilder.toString());
        return localStringBuilder.toString();
    }

	/**
	 * Same value as buildDeviceKey; debug builds also log it.
	 */
	public static String getDeviceKey() {
        String str = buildDeviceKey();
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "DeviceTools - getDeviceKey - devicekey = " + str);
        }

        return str;
    }



	/**
	 * Chooses an id by precedence: a fixed id for one package name; the ANDROID_ID with a DEVID:
	 * prefix when there is no telephony service, on a tablet, or when reading the IMEI throws; a
	 * hash of the device key and the time on an emulator; otherwise the IMEI with an IMEI.V:
	 * prefix. Returns null for a null context or an empty IMEI.
	 */
	public static String getDeviceId(Context context) {
        String deviceId = null;
        if (context != null) {
            if (context.getPackageName().compareToIgnoreCase("com.vallevel.dav") == 0) {
                deviceId = "carddav";
            }
            else {
                final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // Only models named exactly sdk or google_sdk, ignoring case, count as
                    // emulators, and this test wins over the tablet test.
                    boolean isEmulator = Build.MODEL != null && (Build.MODEL.equalsIgnoreCase("google_sdk") || Build.MODEL.equalsIgnoreCase("sdk"));
                    if (isEmulator || isTablet(context)) {
                        if (isEmulator) {
                            // Mixes in the current time, so every call on an emulator yields a
                            // different id; the result is a decimal int string that may be
                            // negative.
                            deviceId = Integer.toString((getDeviceKey() + "/" + Long.toString(System.currentTimeMillis())).hashCode());
                        }
                        else {
                            deviceId = "DEVID:" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                    }
                    else {
                        try {
                            // TelephonyManager.getDeviceId needs the phone-state permission; a
                            // SecurityException or any other failure lands in the catch and falls
                            // back to ANDROID_ID.
                            final String imei = telephonyManager.getDeviceId();
                            if (!TextUtils.isEmpty(imei)) {
                                // Returns at once, so the debug log below never runs for IMEI
                                // results.
                                return "IMEI.V:" + imei;
                            }
                            else {
                                deviceId = null;
                            }
                        }
                        catch (Exception ex) {
                            Log.e(CoreConfig.logTag, "DeviceTools - getDeviceId: exception ", ex);
                            deviceId = "DEVID:" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                    }
                }
                else {
                    deviceId = "DEVID:" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.logTag, "getDeviceId ret " + deviceId);
                }
            }
        }
        return deviceId;
    }

	/**
	 * smallestScreenWidthDp is read only from API 13, where it exists; earlier releases always
	 * report false. A shortest side of 600dp counts as a tablet, 599dp does not.
	 */
	public static boolean isTablet(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Configuration c = context.getResources().getConfiguration();
            if ((c.smallestScreenWidthDp >= 600)) {
                return true;
            }
        }
        return false;
    }



    /**
     * From API 5 MANUFACTURER is used, before that BRAND; both are lower-cased with the default
     * locale.
     */
    public static String getManufacturerName() {
        String brand = "";
        if (VersionTools.getSdkVersion() >= Build.VERSION_CODES.ECLAIR) {
            brand = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
        } else{
            brand = Build.BRAND.toLowerCase(Locale.getDefault());
        }

        return brand;
    }


    public static String getModel(){
        return Build.MODEL.toLowerCase(Locale.getDefault());
    }


    /**
     * Slash-joins brand, model, build fingerprint, OS release and the caller's version code, in
     * that order; the fingerprint itself contains slashes.
     */
    public static String getUserAgent(String appVersionCode)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Build.BRAND).append("/");
		sb.append(Build.MODEL).append("/");
		sb.append(Build.FINGERPRINT).append("/");
		sb.append(Build.VERSION.RELEASE);
		sb.append("/");
		sb.append(appVersionCode);
		return sb.toString();
	}



    /**
     * Each part is sanitized, then joined as brand.product_model.productName; brand Google,
     * product hammerhead, model Nexus 5 gives a key starting google.hammerhead_nexus_5. A null
     * part turns into the text null through string concatenation.
     */
    private static String buildDeviceKey()
    {
        return sanitizeKeyPart(android.os.Build.BRAND) + "." + sanitizeKeyPart(android.os.Build.PRODUCT) + "_" + sanitizeKeyPart(android.os.Build.MODEL) + "." + CoreConfig.productName.toString();
    }


	/**
	 * Turns dots, spaces and hyphens into underscores, then lower-cases with the default locale:
	 * Nexus 5-X.1 becomes nexus_5_x_1. Null in gives null out.
	 */
	public static String sanitizeKeyPart(String part)
	{
		String localString = null;
		if (part != null)
		{
			localString = part.replace('.', '_').replace(' ', '_').replace('-', '_').toLowerCase();
		}
		return localString;
	}

	/**
	 * Checks run in order and the first match wins: an installed launcher package overrides
	 * everything, then manufacturer and model substrings map to fixed vendor names, and anything
	 * else returns the lower-cased manufacturer unchanged. A name matching two substring tests
	 * takes the earlier one.
	 */
	public static String getVendor(Context context) {
        String manufacturer = getManufacturerName();
        String model = getModel();
        if (hasHtcLauncher(context)) {
            manufacturer = "htcsense";
        }
        else if ((manufacturer.equalsIgnoreCase("samsung")) || (manufacturer.contains("samsung"))) {
            manufacturer = "samsung";
        }
        else if ((model.equalsIgnoreCase("nexus one")) || (model.contains("nexus one"))) {
            manufacturer = "nexus one";
        }
        else if (manufacturer.contains("sony")){
            manufacturer = "sony";
        }
        else if (manufacturer.contains("semc")){
            manufacturer = "semc";
        }
        else if (manufacturer.contains("motorola")){
            manufacturer = "motorola";
        }

        return manufacturer;
    }

	/**
	 * getPackageInfo throws NameNotFoundException when the package is not installed, which becomes
	 * false.
	 */
	private static boolean hasHtcLauncher(Context context){
        PackageManager pkManager = context.getPackageManager();
        try {
            pkManager.getPackageInfo("com.htc.launcher", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Manufacturer or model as the account rules compare them: trimmed, lower case, "" for null.
     */
    public static String normalize(String value) {
        // Locale.US keeps the result independent of the device language, unlike
        // getManufacturerName and getModel, which use the default locale.
        return (value == null) ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * Label of this device as its device agent shows it on the server: "Manufacturer Model".
     */
    public static String getDeviceLabel() {
        // Uses the raw Build values without lower-casing, so it need not match getManufacturerName
        // or getModel.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * True where no IMEI can be read: no phone radio, or a tablet (getDeviceId uses the Android id
     * there).
     */
    public static boolean isImeiUnavailable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE
                || isTablet(context);
    }

    /**
     * A device value as it goes in a URL parameter (UTF-8 URL encoding).
     */
    public static String encodeForDevice(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Spaces become + and reserved characters are percent-encoded, so a b/c becomes
            // a+b%2Fc. Every Java platform must support UTF-8, so the fallback that returns the
            // raw value is not expected to run.
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }
}
