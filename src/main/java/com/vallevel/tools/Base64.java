package com.vallevel.tools;

/**
 * Base64 (RFC 2045 alphabet, no line breaks) over byte arrays.
 */
public class Base64
{
  public static byte[] encode(byte[] a_Data)
  {
    return android.util.Base64.encode(a_Data, android.util.Base64.NO_WRAP);
  }

  public static byte[] decode(byte[] a_Data)
  {
    return android.util.Base64.decode(a_Data, android.util.Base64.DEFAULT);
  }

  public static byte[] decode(String a_Data)
  {
    return android.util.Base64.decode(a_Data, android.util.Base64.DEFAULT);
  }
}
