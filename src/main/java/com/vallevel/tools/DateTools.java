package com.vallevel.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats exchanged with the servers (ISO 8601 in UTC) and calendar fields of today.
 */
public class DateTools
{
  private static final String ISO_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";

  private static SimpleDateFormat utcFormat(String a_Pattern)
  {
    SimpleDateFormat format = new SimpleDateFormat(a_Pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  /**
   * Null for a time that isn't set (0 or less).
   */
  public static String formatIsoDateTime(long a_Time)
  {
    if (a_Time <= 0)
      return null;
    return utcFormat(ISO_DATE_TIME).format(new Date(a_Time));
  }

  public static long parseIsoDateTime(String a_Date) throws ParseException
  {
    if (a_Date == null)
      throw new ParseException("null date", 0);
    return utcFormat(ISO_DATE_TIME).parse(a_Date).getTime();
  }

  /**
   * The day as "yyyyMMdd" in UTC followed by a_Suffix, e.g. 20120131 + "T000000Z".
   */
  public static String formatDateWithSuffix(Date a_Date, String a_Suffix)
  {
    return utcFormat("yyyyMMdd").format(a_Date) + "T" + a_Suffix;
  }

  /**
   * The local day as "T" + "yyyyMMdd": one key a day.
   */
  public static String formatDateTPrefix(Date a_Date)
  {
    return "T" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(a_Date);
  }

  public static int getDayOfWeek()
  {
    return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
  }

  public static int getDayOfMonth()
  {
    return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
  }

  public static int getDayOfYear()
  {
    return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
  }
}
