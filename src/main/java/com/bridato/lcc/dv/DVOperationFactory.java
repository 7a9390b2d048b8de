package com.bridato.lcc.dv;

import com.bridato.http.Hex;
import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;
import com.bridato.rest.RESTDispatcher;

import java.io.IOException;

/**
 * Holds the shared request context (dispatcher, HTTP helpers, locale, client id, extra params)
 * that every operation reads when it builds its REST call.
 */
public class DVOperationFactory {

  HttpUtils httpUtils;

  Platform platform;

  private Configuration configuration;

  RESTDispatcher dispatcher;

  private String extraParams;

  String locale;

  String clientId;

  public final String getClientId() {
    return clientId;
  }

  public final String getLocale() {
    return locale;
  }

  protected final String getExtraParams() {
    return extraParams;
  }

  /**
   * @param f
   *          the file to compute the sha2
   * @return the sha2 in hexadecimal representation
   * @throws IOException
   *          if the file cannot be read
   */
  static String computeSha256(Platform platform, String f) throws IOException {
    FileInputStream in = null;
    try {
      in = platform.getFileSystem().openFile(f);
      // Reads in 8 KB chunks, so memory stays flat whatever the file size.
      byte[] buff = new byte[8 * 1024];
      MessageDigest d = platform.getMessageDigest("SHA-256");
      int read;
      // The loop stops on any read result of zero or below, not only on -1.
      while ((read = in.read(buff)) > 0) {
        d.update(buff, 0, read);
      }
      // The stream is closed here and again in finally, so close must tolerate a second call.
      in.close();
      byte[] digest = d.digest();
      // The false flag is passed through to Hex.encode unchanged.
      return Hex.encode(digest, false);
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  final String getDefaultServer() {
    return configuration.getProperty("defaultServer");
  }
}
