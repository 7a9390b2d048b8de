/*
 * Handles device identity and device-specific data formats for a sync client. initialize stores
 * the Context, the telephony manager and a device key; getDeviceId then builds and caches an
 * identifier. It prefers the IMEI, then a hash for emulators, then the platform ANDROID_ID. The
 * static registerFields maps numeric field ids of a PIM list type to vCard- and vCalendar-style
 * property names, components and attribute values in a BFields. Other static helpers convert
 * birthdays between millisecond times and device strings, using year 1604 as the mark for a date
 * without a year, and decide locale support from manufacturer, model and an installed HTC
 * launcher.
 */
package com.vallevel.sync.client.devices.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.pim.BFields;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.device.DeviceTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AndroidDevice
{
	/**
	 * Shared by all instances; when true, getDeviceId logs each id it returns.
	 */
	private static boolean debugLogging = false;

	private Context context = null;
	private TelephonyManager telephonyManager;
	private String deviceKey;
	/**
	 * Cached identifier; once set, it is replaced only by a differing IMEI.
	 */
	private String deviceId = null;
	/**
	 * IMEI with the "IMEI.V:" prefix, cached once read; it stays null while unreadable, so each
	 * later getDeviceId call tries again.
	 */
	private String imei;

	/**
	 * Component order for the structured name, following the vCard N order of family, given,
	 * additional, prefix and suffix.
	 */
	private static final String[] nameComponents = new String[] {
			"LASTNAME", "FIRSTNAME", "MIDDLENAME", "PREFIX",
			"SUFFIX" };

	/**
	 * Component order for ADR, following the vCard order of PO box, extended, street, locality,
	 * region, postal code and country.
	 */
	private static final String[] addressComponents = new String[] {
			"POBOX", "EXTENDED", "STREET", "CITY",
			"STATE", "POSTAL", "COUNTRY" };

	private static final String[] orgComponents = new String[] {
			"NAME"
	};

	/**
	 * Sets up the telephony manager and the device key.
	 * 
	 * @param aContext
	 *            Android Context
	 */
	public void initialize(Context aContext)
	{
		context = aContext;
		// getDeviceId checks this for null and then skips the IMEI read and logs instead.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager = manager;

		// Seeds the emulator id built in getDeviceId and is returned by getDeviceKey.
		deviceKey = DeviceTools.getDeviceKey();

		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.logTag, "AndroidDevice - DeviceKey = " + deviceKey);
	}

	public String getDeviceKey()
	{
		return deviceKey;
	}

	/**
	 * Registers the property names and attributes used for the given PIM type.
	 */
	public static void registerFields(PIMList list, BFields fields, int PIMTYPE)
	{
		// Type 5 takes the contact branch, types 0 to 3 share the event branch and type 6 takes
		// the task branch; any other type leaves fields untouched.
		if (PIMTYPE == 5)
		{
			// When a list is given and lacks id 106, id 105 carries N as one plain value. A null
			// list, or one that supports 106, gets a structured N on 106 with five name components
			// and FN on 105.
			if (list != null && !list.isSupportedField(106))
			{
				fields.addField(105, "N");
			}
			else
			{
				fields.addField(106, "N");
				fields.setComponents(106, nameComponents);
				fields.addField(105, "FN");
			}
			fields.addField(107, "X-NICKNAME");
			fields.addField(122, "X-PHONETIC-FIRST-NAME");
			fields.addField(123, "X-PHONETIC-LAST-NAME");
			fields.addField(124, "X-PHONETIC-MIDDLE-NAME");

			fields.addField(101, "BDAY");
			fields.addField(118, "X-ANNIVERSARY");
			fields.addField(116, "TITLE");
			fields.addField(1315, "X-FAVORITE");

			fields.addField(109, "ORG");
			fields.setComponents(109, orgComponents);

			fields.addField(100, "ADR");
			fields.setComponents(100, addressComponents);
			// Each addAttributes call ties an integer attribute value to the comma-separated type
			// names written for that field id.
			fields.addAttributes(100, 8, "HOME");
			fields.addAttributes(100, 512, "WORK");
			fields.addAttributes(100, 32, "X-OTHER");
			fields.setPreferred(100, true);

			fields.addField(114, "TEL");
			fields.addAttributes(114, 8, "HOME,VOICE");
			fields.addAttributes(114, 12, "HOME,FAX");
			fields.addAttributes(114, 512, "WORK,VOICE");
			fields.addAttributes(114, 516, "WORK,FAX");
			fields.addAttributes(114, 528, "WORK,CELL");
            fields.addAttributes(114, 576, "WORK,PAGER");
			fields.addAttributes(114, 4608, "WORK,X-MAIN");
			fields.addAttributes(114, 32, "X-OTHER,VOICE");
			fields.addAttributes(114, 36, "X-OTHER,FAX");
			fields.addAttributes(114, 0x20000, "X-CUSTOM");

			fields.addAttributes(114, 1, "X-UNTYPED,X-ASSISTANT");
			fields.addAttributes(114, 2, "X-UNTYPED,CAR");
			fields.addAttributes(114, 16, "X-IPHONE");
			fields.addAttributes(114, 16, "X-UNTYPED,CELL");
			fields.addAttributes(114, 64, "X-UNTYPED,PAGER");
			fields.addAttributes(114, 1024, "X-UNTYPED,ISDN");
			fields.addAttributes(114, 0x800, "X-UNTYPED,X-CALLBACK");
			fields.addAttributes(114, 0x1000, "X-MAIN");
			fields.addAttributes(114, 0x2000, "X-UNTYPED,X-RADIO");
			fields.addAttributes(114, 0x4000, "X-UNTYPED,X-TELEX");
			fields.addAttributes(114, 0x8000, "X-UNTYPED,X-TTYTDD");
			fields.addAttributes(114, 0x10000, "X-UNTYPED,X-MMS");
			fields.setPreferred(114, true);

			fields.addField(103, "EMAIL");
			fields.addAttributes(103, 8, "HOME");
			fields.addAttributes(103, 512, "WORK");
			fields.addAttributes(103, 32, "X-OTHER");
			fields.addAttributes(103, 16, "X-UNTYPED,CELL");
			fields.addAttributes(103, 0x00020000, "X-CUSTOM");
			fields.setPreferred(103, true);

			fields.addField(117, "URL");
			fields.addAttributes(117, 8, "HOME");
			fields.addAttributes(117, 512, "WORK");
			fields.addAttributes(117, 32, "X-OTHER");
			fields.addAttributes(117, 1, "HOMEPAGE");
			fields.setPreferred(117, true);

			fields.addField(108, "NOTE");

			fields.addField(110, "PHOTO");
			fields.addAttributes(110, 1, "JPEG");
			fields.addAttributes(110, 2, "PNG");

			// Each IMPP entry pairs a location (HOME, WORK, X-OTHER or X-UNTYPED) with a service
			// name, using the integer values exactly as listed.
			fields.addField(1100, "IMPP");
			fields.addAttributes(1100, 1048584, "HOME,AIM");
			fields.addAttributes(1100, 8388616, "HOME,MSN");
            fields.addAttributes(1100, 67108872, "HOME,YAHOO");
            fields.addAttributes(1100, 1073741832, "HOME,SKYPE");
            fields.addAttributes(1100, 536870920, "HOME,QQ");
            fields.addAttributes(1100, 268435464, "HOME,GTALK");
            fields.addAttributes(1100, 2097160, "HOME,ICQ");
            fields.addAttributes(1100, 4194312, "HOME,JABBER");
            fields.addAttributes(1100, -2147483640, "HOME,NETMEETING");

            fields.addAttributes(1100, 1049088, "WORK,AIM");
            fields.addAttributes(1100, 8389120, "WORK,MSN");
            fields.addAttributes(1100, 67109376, "WORK,YAHOO");
            fields.addAttributes(1100, 1073742336, "WORK,SKYPE");
            fields.addAttributes(1100, 536871424, "WORK,QQ");
            fields.addAttributes(1100, 268435968, "WORK,GTALK");
            fields.addAttributes(1100, 2097664, "WORK,ICQ");
            fields.addAttributes(1100, 4194816, "WORK,JABBER");
            fields.addAttributes(1100, -2147483136, "WORK,NETMEETING");
            fields.addAttributes(1100, 1048608, "X-OTHER,AIM");
            fields.addAttributes(1100, 8388640, "X-OTHER,MSN");
            fields.addAttributes(1100, 67108896, "X-OTHER,YAHOO");
            fields.addAttributes(1100, 1073741856, "X-OTHER,SKYPE");
            fields.addAttributes(1100, 536870944, "X-OTHER,QQ");
            fields.addAttributes(1100, 268435488, "X-OTHER,GTALK");
            fields.addAttributes(1100, 2097184, "X-OTHER,ICQ");
            fields.addAttributes(1100, 4194336, "X-OTHER,JABBER");
            fields.addAttributes(1100, -2147483616, "X-OTHER,NETMEETING");
            fields.addAttributes(1100, 1310720, "X-UNTYPED,AIM");
            fields.addAttributes(1100, 8650752, "X-UNTYPED,MSN");
            fields.addAttributes(1100, 67371008, "X-UNTYPED,YAHOO");
            fields.addAttributes(1100, 1074003968, "X-UNTYPED,SKYPE");
            fields.addAttributes(1100, 537133056, "X-UNTYPED,QQ");
            fields.addAttributes(1100, 268697600, "X-UNTYPED,GTALK");
            fields.addAttributes(1100, 2359296, "X-UNTYPED,ICQ");
            fields.addAttributes(1100, 4456448, "X-UNTYPED,JABBER");
            fields.addAttributes(1100, -2147221504, "X-UNTYPED,NETMEETING");
            fields.addAttributes(1100, 131072, "X-CUSTOM");
            fields.setPreferred(1100, true);


			fields.addField(1400, "X-LABEL");
			fields.addField(1410, "X-SYNCACCOUNT-ID");

			fields.addField(125, "X-RELATED");
			fields.addAttributes(125, 1, "ASSISTANT");
			fields.addAttributes(125, 2, "BROTHER");
			fields.addAttributes(125, 4, "CHILD");
			fields.addAttributes(125, 8, "DOMESTIC_PARTNER");
			fields.addAttributes(125, 16, "FATHER");
			fields.addAttributes(125, 32768, "FRIEND");
			fields.addAttributes(125, 64, "MANAGER");
			fields.addAttributes(125, 65536, "MOTHER");
			fields.addAttributes(125, 512, "PARENT");
			fields.addAttributes(125, 1024, "PARTNER");
			fields.addAttributes(125, 2048, "REFERRED_BY");
			fields.addAttributes(125, 4096, "RELATIVE");
			fields.addAttributes(125, 8192, "SISTER");
			fields.addAttributes(125, 16384, "SPOUSE");
			fields.addAttributes(125, 131072, "CUSTOM");

			fields.addField(126, "X-DATE");
			fields.addAttributes(126, 32, "OTHER");
			fields.addAttributes(126, 131072, "CUSTOM");

		}
		else if (PIMTYPE == 0 || PIMTYPE == 2 || PIMTYPE == 1 || PIMTYPE == 3)
		{
			// The event branch reuses ids from 100 to 114 with properties unrelated to the contact
			// branch, so an id only has meaning together with its PIM type.
			fields.addField(106, "DTSTART");
			fields.addField(102, "DTEND");
			fields.addField(107, "SUMMARY");
			fields.addField(104, "DESCRIPTION");
			fields.addField(101, "CLASS");
			fields.addField(100, "AALARM");
			fields.addField(103, "LOCATION");
			fields.addField(105, "LAST-MODIFIED");
            
            fields.addExtendedField(1100, "RRULE");
            fields.addExtendedField(1102, "EXDATE");
            fields.addExtendedField(1101, "X-UNTIMED");
			fields.addExtendedField(1103, "X-ENTRYTYPE");

            fields.addField(109, "ATTENDEE");
            fields.addAttributes(109, 64, "EMAIL");
            fields.addAttributes(109, 16, "X-CN");
            fields.addAttributes(109, 8, "EXPECT");
            fields.addAttributes(109, 2, "ROLE");
            fields.addAttributes(109, 4, "STATUS");
            fields.addAttributes(109, 32, "RSVP");

            fields.addField(110, "SEQUENCE");
            fields.addField(111, "DTSTAMP");
            fields.addField(112, "SEQUENCE");

            fields.addField(113, "X-IS-INVITATION");
            fields.addField(114, "X-IS-INVITATION-SEND");
            
		}
		else if (PIMTYPE == 6)
		{
            // The task branch also reuses ids 100 to 107 with its own property names.
            fields.addField(103, "DUE");
			fields.addField(107, "SUMMARY");

			fields.addField(104, "DESCRIPTION");
			fields.addField(100, "CLASS");
			fields.addField(105, "PRIORITY");
			fields.addField(102, "COMPLETED");
			fields.addField(101, "STATUS");
			fields.addField(106, "LAST-MODIFIED");
		}
	}

	public String getDeviceId()
	{
		// setup IMEI
		if (telephonyManager != null)
		{
			// Models named google_sdk or sdk, in any letter case, count as emulators and never
			// have their IMEI read.
			boolean isEmulator = false;
			if ((Build.MODEL != null) &&
				(Build.MODEL.equalsIgnoreCase("google_sdk") ||
				 Build.MODEL.equalsIgnoreCase("sdk")
				))
			{
				isEmulator = true;
			}

			// Reads the IMEI only while none is cached and DeviceTools reports it available. An
			// empty result or an exception leaves imei unset, so the next call retries.
			if (TextUtils.isEmpty(imei) && !isEmulator && !DeviceTools.isImeiUnavailable(context))
			{
				try
				{
					String aimei = telephonyManager.getDeviceId();

					if (!TextUtils.isEmpty(aimei))
					{
						// Example: a telephony id 123 is stored as IMEI.V:123.
						imei = "IMEI.V:" + aimei;
					}
				}
				catch (Exception e)
				{
					Log.e(CoreConfig.logTag, "AndroidDevice - getDeviceId: exception ", e);
				}

			}
		}
		else
		{
			// Without a manager the IMEI stays unset, yet context is still used below for
			// ANDROID_ID, so initialize must have run first.
			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.logTag, "SYNC - setImei FAILED _manager null");
		}

		// setup device id
		if ((deviceId == null || deviceId.length() == 0))
		{
			// The order of preference for a new id is the cached IMEI, then a hash for emulators,
			// then ANDROID_ID.
			if (imei != null)
			{
				deviceId = imei;
			}
			else
			{
				if ((Build.MODEL != null) &&
					(Build.MODEL.equalsIgnoreCase("google_sdk") ||
	                 Build.MODEL.equalsIgnoreCase("sdk")
	                ))
				{
					// Example: key k at time 1000 gives the string k/1000, whose String.hashCode
					// is written in decimal and may be negative. The timestamp makes the id differ
					// between runs, but it stays cached for this instance.
					String newDeviceId = deviceKey + "/" + Long.toString(System.currentTimeMillis());
					deviceId = Integer.toString(newDeviceId.hashCode());
				}
				else
				{
					deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			}
		}
		else if (imei != null && deviceId.compareToIgnoreCase(imei) != 0)
		{
			// An IMEI obtained after an earlier fallback replaces the cached id. The comparison
			// ignores case, so an id that differs from the IMEI only in case is kept.
			deviceId = imei;
		}

		if (debugLogging)
		{
			Log.d(CoreConfig.logTag, "SYNC - getDeviceId _deviceId " + deviceId);
		}

		return deviceId;
	}

	private static boolean htcLauncherFound = false;
	private static boolean htcChecked = false;

	/**
	 * isLocaleSupported return true if the Locale is supported
	 * 
	 * @return is locale supported
	 */
	/**
	 * Whether the device's contacts provider refuses duplicate contacts written by another app;
	 * no supported device does, so duplicates stay enabled.
	 */
	public static boolean restrictsNativeDuplicates(Context context)
	{
		return false;
	}

	/**
	 * A French default locale is unsupported unless the HTC launcher is installed or the sony/semc
	 * branch is reached; any other locale returns true. Locale.equals needs an exact match, so
	 * fr_FR and fr fail while fr_CA passes.
	 */
	public static boolean isSupportedLocale(Context context)
	{
		boolean result = true;
		// The contains checks are case-sensitive, so they match only lowercase text; the samsung
		// and nexus one tests also accept the exact name in any case.
		String manufacturer = DeviceTools.getManufacturerName();
		String device = DeviceTools.getModel();

		
		// every locale is supported with the HTC launcher
		if (isHtcLauncher(context))
		{
			// isHtcLauncher caches its answer, so installing or removing the launcher later in the
			// process is not seen.
			result = true;
		}
        else if (manufacturer.equalsIgnoreCase("samsung") || manufacturer.contains("samsung"))
        {
            if (Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH))
            {
                result = false;
            }
        }
        else if (device.equalsIgnoreCase("nexus one") || device.contains("nexus one"))
        {
            if (Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH))
            {
                result = false;
            }
        }
        else if (manufacturer.contains("sony") || manufacturer.contains("semc"))
        {
            result = true;
        }
        else if (manufacturer.contains("motorola"))
        {
            if (Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH))
            {
                result = false;
            }
        }
        else
        {
            if (Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH))
            {
                result = false;
            }
        }
		return result;
	}

    /**
     * True only when aTime falls in year 1604 in the default calendar and time zone; every other
     * year gives false.
     */
    private static boolean isPlaceholderYear(long aTime)
    {
        boolean result = true;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(aTime);
        int year = calendar.get(Calendar.YEAR);
        // 1604 marks a date without a year
        if (year == 1604)
        {
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.logTag, "SYNC - birth year : " + year);
        }
        else
        {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Example outside the Motorola path: a 1990-05-17 time gives 1990-05-17, and a 1604-05-17 time
     * gives --05-17. Both patterns use the default locale and time zone.
     */
    public static String formatBirthday(long aTime)
    {
        String deviceBirthday;
        
        // Motorola devices below KitKat, except model mb886, get the raw millisecond string, with
        // a 1604 year first set to 0.
        if (DeviceTools.getManufacturerName().contains("motorola") && 
			VersionTools.getSdkVersion() < Build.VERSION_CODES.KITKAT && 
			!"mb886".equalsIgnoreCase(DeviceTools.getModel()))
        {
            // these Motorola devices store the birthday as milliseconds, year 0 when it has no year
            if (isPlaceholderYear(aTime))
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(aTime);
                calendar.set(Calendar.YEAR, 0);
                aTime = calendar.getTimeInMillis();
            }
        
            deviceBirthday = Long.toString(aTime);
        }
        else 
        {
            if (isPlaceholderYear(aTime))
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(aTime);
                calendar.set(Calendar.YEAR, 0);
                aTime = calendar.getTimeInMillis();
                SimpleDateFormat format = new SimpleDateFormat("--MM-dd", Locale.getDefault());
                deviceBirthday = format.format( new Date(aTime) );
            }
            else
            {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                deviceBirthday = format.format( new Date(aTime) );
            }
        }
        
        return deviceBirthday;
    }
    
    /**
     * Returns 0 when the text matches neither date format.
     */
    public static long parseBirthday(String deviceBirthday)
    {
        long aTime = 0;
        Calendar calendar = Calendar.getInstance();
        
        // This test has no mb886 exception, so that model also tries the millisecond path first.
        if (DeviceTools.getManufacturerName().contains("motorola") && 
			VersionTools.getSdkVersion() < Build.VERSION_CODES.KITKAT)
        {
            try
            {
                // A non-numeric string throws NumberFormatException, which is logged before the
                // text formats below are tried.
                long value = Long.parseLong(deviceBirthday);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(value);
                boolean foundNoYear = (cal.get(Calendar.YEAR) == 0);
                // A stored value whose calendar year reads 0 is moved to 1604, the marker for a
                // date without a year.
                if (foundNoYear)
                {
                    calendar.setTimeInMillis(Long.parseLong(deviceBirthday));
                    calendar.set(Calendar.YEAR, 1604);
                }
                return calendar.getTimeInMillis();
            }
            catch (NumberFormatException e)
            {
                Log.e(CoreConfig.logTag, "AndroidDevice - birthdayFromDeviceFormat", e);
            }
        }
        
        // YYYY-MM-DD format
        try
        {
            SimpleDateFormat formatFull = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat formatShort = new SimpleDateFormat("--MM-dd", Locale.getDefault());
            try
            {
                // Example: 1990-05-17 parses to midnight of that day in the default time zone.
                Date parsedDate = formatFull.parse(deviceBirthday);
                aTime = parsedDate.getTime();
            }
            catch (ParseException e)
            {
                // No year, use 1604
                Log.w("AndroidDevice - ", "No year in " + deviceBirthday);
                // Example: --05-17 fails the full pattern and parses here, and its year is then
                // set to 1604; a failure here reaches the outer catch.
                Date parsedDate = formatShort.parse(deviceBirthday);
                calendar.setTimeInMillis(parsedDate.getTime());
                calendar.set(Calendar.YEAR, 1604);
                aTime = calendar.getTimeInMillis();
            }
        }
        catch (ParseException e)
        {
            Log.e(CoreConfig.logTag, "AndroidDevice - error parsing birthday");
        }
        
        return aTime;
    }
    
	/**
	 * Looks up the package once per process: htcChecked is set before the lookup, and both answers
	 * are kept in static fields.
	 */
	private static boolean isHtcLauncher(Context aApplicationContext)
	{
		if (!htcChecked)
		{
			htcChecked = true;

			PackageManager pm = aApplicationContext.getPackageManager();

			try
			{
				// NameNotFoundException means the package is absent; the returned info itself is
				// not used.
				pm.getPackageInfo("com.htc.launcher", 0);
				htcLauncherFound = true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				htcLauncherFound = false;
			}
		}
		return htcLauncherFound;
	}

	/**
	 * Among the contact ids in registerFields, these five are the ones for TEL, EMAIL, IMPP,
	 * X-RELATED and X-DATE.
	 */
	public static boolean isCompoundField(int field)
	{
		switch (field)
		{
			case 114:
			case 103:
            case 1100:
			case 125:
			case 126:
			return true;
			
			default:
			return false;
		}
	}
    
    /**
     * Turns a dash-separated date into eight digits and maps a leading 0- year to 1604. For
     * example, 0-05-17 becomes 1604-05-17 and then 16040517, and 1990-05-17 becomes 19900517.
     * birthday must not be null.
     */
    public static String toDeviceBirthday(String birthday)
    {
        if (birthday.startsWith("0-"))
        {
            birthday = "1604" + birthday.substring(1);
        }
        birthday = birthday.replace("-", "");
        return birthday;
    }
    
    /**
     * Reverses toDeviceBirthday for eight-character input: 16040517 becomes 0-05-17, and 19900517
     * becomes 1990-05-17. Text of any other length is returned unchanged.
     */
    public static String fromDeviceBirthday(String birthday)
    {
        if (birthday.length() == 8)
        {
            if (birthday.startsWith("1604"))
            {
                birthday = "0-" + birthday.substring(4, 6) + "-" + birthday.substring(6);
            }
            else
            {
                birthday = birthday.substring(0, 4) + "-" + birthday.substring(4, 6) + "-" + birthday.substring(6);
            }
        }
        return birthday;
    }
}
