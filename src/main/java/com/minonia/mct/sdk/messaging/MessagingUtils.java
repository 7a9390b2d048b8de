package com.minonia.mct.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.TimeZone;

/**
 * Stores the previous default SMS app in private preferences and formats dates for display.
 */
public class MessagingUtils {

    public static String getPreviousDefaultSmsApp(Context context) {
      SharedPreferences prefs = context.getSharedPreferences(
          "messaging_pref", Context.MODE_PRIVATE);
      // Returns an empty string when nothing was saved, which callers treat as missing.
      return prefs.getString("previousDefaultSmsApp", "");
    }
    
    public static void setPreviousDefaultSmsApp(Context context, String defaultApp) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
            "messaging_pref", Context.MODE_PRIVATE).edit();
      
        prefs.putString("previousDefaultSmsApp", defaultApp);
        // commit writes synchronously, so the value is stored before the method returns.
        prefs.commit();
    }

    /**
     * Returns date and time joined by a space, or an empty string for a null date.
     */
    public static String formatDateTime(Context context, Date date) {
      try {
        return date == null ? "" : (formatDate(context, date) + " " + formatTime(context, date));
      } catch (NullPointerException e) {
        return "";
      }
    }

    private static String formatDate(Context context, Date date) {

      if (date == null)
        return "";

      try {
        java.text.DateFormat f = android.text.format.DateFormat.getDateFormat(context);
        // Formatting uses the device time zone.
        f.setTimeZone(TimeZone.getDefault());
        return f.format(date);
      } catch (

      NullPointerException e) {
      }

      return "";
    }

    public static String formatTime(Context context, Date date) {

      if (date == null)
        return "";

      try {
        java.text.DateFormat f = android.text.format.DateFormat.getTimeFormat(context);
        f.setTimeZone(TimeZone.getDefault());
        return f.format(date);
      } catch (NullPointerException e) {
      }

      return "";
    }
  }
