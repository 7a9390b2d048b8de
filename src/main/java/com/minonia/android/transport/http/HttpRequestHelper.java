/*
 * Inspects a finished HTTP exchange and, when the server answered 401 or 403, passes the token
 * taken from the request's authorization header to the authentication helper to be saved. Every
 * branch writes one debug log line, and the method returns nothing to its caller.
 */
package com.minonia.android.transport.http;

import android.text.TextUtils;

import com.minonia.android.auth.AuthenticationHelper;
import com.minonia.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class HttpRequestHelper {

  /**
   * Logger.
   */
  private final Log log;

  /**
   * Authentication helper.
   */
  private final AuthenticationHelper authHelper;

  

  /**
   * Constructs and initialises object.
   * 
   * @param log Logger.
   * @param authHelper -Authentication helper.
   */
  public HttpRequestHelper(final Log log, final AuthenticationHelper authHelper) {
    this.log = log;
    this.authHelper = authHelper;
  }


  public final void checkForAuthenticationError(final org.apache.http.HttpRequest httpRequest,
      final HttpResponse httpResponse) {
    // The token is read from the request before the response is looked at; if it is null or empty,
    // nothing is saved later.
    String requestNwbValue = authHelper.extractToken(authHelper.getAuthorizationHeader(httpRequest));
    // -1 marks a missing response or a missing status line, so a null httpResponse leads straight
    // to the "Invalid response" log.
    final int statusCode;
    if (httpResponse != null) {
      final StatusLine statusLine = httpResponse.getStatusLine();
      statusCode = statusLine == null ? -1 : statusLine.getStatusCode();
    } else {
      statusCode = -1;
    }
    if (statusCode != -1) {
      // Both 401 and 403 count as authentication failures; any other real status, such as 200 or
      // 500, is only logged.
      if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
        log.debug("HttpRequestHelper", "checkForAuthenticationError: " +
                "Authentication error, statusCode:%d",
                statusCode);
        if (!TextUtils.isEmpty(requestNwbValue)) {
          log.debug("HttpRequestHelper", "checkForAuthenticationError: " +
                  "Request NWB value found");
          authHelper.saveToken(requestNwbValue);
        } else {
          log.debug("HttpRequestHelper", "checkForAuthenticationError: " +
                  "NWB Token not found");
        }
      } else {
        log.debug("HttpRequestHelper", "checkForAuthenticationError: " +
                 "No auth error detected, statusCode:%d, treat403AsAuthError=%b",
                 statusCode, true);
      }
    } else {
      log.debug("HttpRequestHelper", "checkForAuthenticationError: Invalid response");
    }
  }


}
