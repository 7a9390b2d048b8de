package com.vallevel.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copies, optionally reporting to a listener and bounded in time.
 */
public class IoUtils
{
  private static final int BUFFER_SIZE = 8192;

  /**
   * Told when a copy starts, as it goes, and when it ends or fails.
   */
  public static interface IStreamCopyListener
  {
    public void onStreamCopyStart(String logTag);

    public void onStreamCopyProgress(long copiedSize, String logTag);

    public void onStreamCopyEnd(String logTag);

    public void onStreamCopyError(String logTag);
  }

  public static long copyStream(InputStream a_In, OutputStream a_Out) throws IOException
  {
    return copyStreamWithListener(a_In, a_Out, null, 0);
  }

  /**
   * Copies a_In to a_Out; a_Timeout (ms, 0 = none) bounds the whole copy and an IOException is
   * thrown once it is exceeded.
   */
  public static long copyStreamWithListener(InputStream a_In, OutputStream a_Out, IStreamCopyListener a_Listener, long a_Timeout) throws IOException
  {
    final String tag = "IoUtils";
    long start = System.currentTimeMillis();
    long total = 0;
    byte[] buffer = new byte[BUFFER_SIZE];
    if (a_Listener != null)
      a_Listener.onStreamCopyStart(tag);
    try
    {
      int read;
      while ((read = a_In.read(buffer)) != -1)
      {
        a_Out.write(buffer, 0, read);
        total += read;
        if (a_Listener != null)
          a_Listener.onStreamCopyProgress(total, tag);
        if (a_Timeout > 0 && System.currentTimeMillis() - start > a_Timeout)
          throw new IOException("stream copy timed out after " + a_Timeout + " ms");
      }
    }
    catch (IOException e)
    {
      if (a_Listener != null)
        a_Listener.onStreamCopyError(tag);
      throw e;
    }
    if (a_Listener != null)
      a_Listener.onStreamCopyEnd(tag);
    return total;
  }

  public static byte[] readAllBytes(InputStream a_In) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copyStream(a_In, out);
    return out.toByteArray();
  }
}
