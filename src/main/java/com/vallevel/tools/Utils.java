package com.vallevel.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.webkit.URLUtil;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers of the core services: URL check, unit conversion, locale and time zone.
 */
public class Utils
{
  public static boolean isValidUrl(String a_Url)
  {
    return (a_Url != null) && (URLUtil.isHttpUrl(a_Url) || URLUtil.isHttpsUrl(a_Url));
  }

  public static float convertDipToPixels(Context a_Context, int a_Dip)
  {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, a_Dip, a_Context.getResources().getDisplayMetrics());
  }

  /**
   * The locale ("language_COUNTRY") of the SIM's country code (first 3 digits of a_MccMnc); the
   * device locale when there is no SIM code or no locale of that country is known.
   */
  public static String getLocaleFromMcc(Context a_Context, String a_MccMnc)
  {
    Locale current = a_Context.getResources().getConfiguration().locale;
    if (a_MccMnc == null || a_MccMnc.length() < 3)
      return current.toString();
    int mcc;
    try
    {
      mcc = Integer.parseInt(a_MccMnc.substring(0, 3));
    }
    catch (NumberFormatException e)
    {
      return current.toString();
    }
    Configuration cfg = new Configuration(mcc);
    return cfg.country == null ? current.toString() : new Locale(cfg.language, cfg.country).toString();
  }

  public static String getTimeZoneId(Context a_Context)
  {
    return TimeZone.getDefault().getID();
  }

  /**
   * True when Google Play services (which carries GCM) is installed.
   */
  public static boolean isGooglePlayAvailable(Context a_Context)
  {
    try
    {
      a_Context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
      return true;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return false;
    }
  }

  /**
   * The few country codes whose locale is known here.
   */
  private static class Configuration
  {
    String language;
    String country;

    Configuration(int a_Mcc)
    {
      switch (a_Mcc)
      {
      case 208: language = "fr"; country = "FR"; break;
      case 214: language = "es"; country = "ES"; break;
      case 222: language = "it"; country = "IT"; break;
      case 234: case 235: language = "en"; country = "GB"; break;
      case 262: language = "de"; country = "DE"; break;
      case 310: case 311: case 312: case 313: case 314: case 315: case 316: language = "en"; country = "US"; break;
      default: break;
      }
    }
  }
}
