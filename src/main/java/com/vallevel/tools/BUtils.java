package com.vallevel.tools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers of the sync engine: SyncML date-time formats (basic ISO 8601, "yyyyMMdd'T'HHmmss'Z'"
 * in UTC), the SyncML MD5 credentials and the hash codes that tell whether an item changed.
 */
public class BUtils
{
	private static final String COMPACT_UTC = "yyyyMMdd'T'HHmmss'Z'";
	private static final String COMPACT_LOCAL = "yyyyMMdd'T'HHmmss";
	private static final String DATE_ONLY = "yyyyMMdd";

	private static SimpleDateFormat format(String a_Pattern, boolean a_Utc)
	{
		SimpleDateFormat format = new SimpleDateFormat(a_Pattern, Locale.US);
		format.setTimeZone(a_Utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		return format;
	}

	public static String formatIsoDateTime(Date a_Date)
	{
		return format(COMPACT_UTC, true).format(a_Date);
	}

	public static String formatIsoDateTime(long a_Time)
	{
		return formatIsoDateTime(new Date(a_Time));
	}

	public static String formatCompactTimestamp(long a_Time)
	{
		return formatIsoDateTime(new Date(a_Time));
	}

	/**
	 * The anchor form of a time (see formatIsoDateTime).
	 */
	public static String formatDate(long a_Time)
	{
		return formatIsoDateTime(new Date(a_Time));
	}

	/**
	 * Local "yyyy-MM-dd HH:mm", for names shown to the user.
	 */
	public static String formatDisplayDateTime(long a_Time)
	{
		return format("yyyy-MM-dd HH:mm", false).format(new Date(a_Time));
	}

	/**
	 * a_Utc: UTC with the "Z" suffix, else local time; a_DateOnly: "yyyyMMdd"; a_Extended: with
	 * the "-" and ":" separators.
	 */
	public static String formatTimestampWithOptions(long a_Time, boolean a_Utc, boolean a_DateOnly, boolean a_Extended)
	{
		String pattern;
		if (a_DateOnly)
			pattern = a_Extended ? "yyyy-MM-dd" : DATE_ONLY;
		else if (a_Extended)
			pattern = a_Utc ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ss";
		else
			pattern = a_Utc ? COMPACT_UTC : COMPACT_LOCAL;
		return format(pattern, a_Utc).format(new Date(a_Time));
	}

	public static Date parseTimestamp(String a_Value)
	{
		return parseTimestampWithOptions(a_Value, false, false);
	}

	/**
	 * Reads the basic or extended ISO 8601 forms: with "Z" in UTC, without it in local time (or
	 * UTC when a_AssumeUtc), a date alone at midnight. a_DateOnly keeps only the day.
	 */
	public static Date parseTimestampWithOptions(String a_Value, boolean a_AssumeUtc, boolean a_DateOnly)
	{
		if (a_Value == null)
			throw new IllegalArgumentException("no date");
		String value = a_Value.trim().replace("-", "").replace(":", "");
		int dot = value.indexOf('.');
		if (dot > 0)
			value = value.substring(0, dot) + (value.endsWith("Z") ? "Z" : "");
		try
		{
			Date date;
			if (value.length() == 8)
				date = format(DATE_ONLY, a_AssumeUtc).parse(value);
			else if (value.endsWith("Z"))
				date = format(COMPACT_UTC, true).parse(value);
			else
				date = format(COMPACT_LOCAL, a_AssumeUtc).parse(value);
			if (a_DateOnly)
				date = format(DATE_ONLY, a_AssumeUtc).parse(format(DATE_ONLY, a_AssumeUtc).format(date));
			return date;
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("bad date: " + a_Value, e);
		}
	}

	/**
	 * Splits on a_Separator; a separator preceded by a backslash stays in the value.
	 */
	public static String[] splitOnSemicolons(String a_Value, char a_Separator, boolean a_Trim)
	{
		ArrayList<String> values = new ArrayList<String>();
		if (a_Value == null)
			return new String[0];
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < a_Value.length(); i++)
		{
			char c = a_Value.charAt(i);
			if (c == '\\' && i + 1 < a_Value.length() && a_Value.charAt(i + 1) == a_Separator)
			{
				current.append(a_Separator);
				i++;
			}
			else if (c == a_Separator)
			{
				values.add(a_Trim ? current.toString().trim() : current.toString());
				current.setLength(0);
			}
			else
				current.append(c);
		}
		values.add(a_Trim ? current.toString().trim() : current.toString());
		return values.toArray(new String[values.size()]);
	}

	/**
	 * SyncML MD5 credentials: Base64(MD5(Base64(MD5(login:password)):nonce)).
	 */
	public static String buildEncodedSignature(String a_Login, String a_Password, String a_Nonce)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] userPass = md5.digest(((a_Login == null ? "" : a_Login) + ":" + (a_Password == null ? "" : a_Password)).getBytes("UTF-8"));
			String inner = new String(Base64.encode(userPass), "UTF-8") + ":" + (a_Nonce == null ? "" : a_Nonce);
			md5.reset();
			return new String(Base64.encode(md5.digest(inner.getBytes("UTF-8"))), "UTF-8");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static int mixHashBits(int a_Hash, int a_Value)
	{
		return 31 * a_Hash + a_Value;
	}

	public static int hashWithSeed(int a_Hash, String a_Value)
	{
		return mixHashBits(a_Hash, a_Value == null ? 0 : a_Value.hashCode());
	}

	/**
	 * Hash of a contact's version and starred flag: changes when either changes.
	 */
	public static int computeHashcode(int a_Version, int a_Starred)
	{
		return mixHashBits(a_Version, a_Starred);
	}
}
