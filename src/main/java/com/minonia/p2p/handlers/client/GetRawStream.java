/*
 * Requests a raw stream from a peer, passing the given parameters as a query string, and hands the
 * decrypted body to the callback. Response headers are passed to Utilities.handleHeaders for 200
 * and 204 replies. A 200 body goes to onRawStream, an authentication failure goes to onComplete,
 * and other statuses or I/O failures go to onError.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetRawStream;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Utilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

public class GetRawStream extends CallbackRequestHandler {

  IGetRawStream callback;
  Map<String, String> parameters;
  /**
   * Kept as a field so the finally block can close whichever connection sendRequest opened.
   */
  HttpURLConnection urlConnection;

  /**
   * Perform an HTTP GET request to get a raw stream.
   * <p>
   * The parameters are passed as query parameters of the request.
   */
  @Override
  protected final void sendRequest() {
    try {
      logger.logDebug("GetRawStream");
      // With parameters a=1 and b=2 the path becomes /getRawStream?a=1&b=2, in the map's iteration
      // order; an empty map leaves the bare path with no question mark.
      StringBuilder pathBuffer = new StringBuilder("/getRawStream");
      if (parameters.size() > 0) {
        pathBuffer.append("?");
      }
      Iterator<Map.Entry<String, String>> iter = parameters.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, String> pair = iter.next();
        pathBuffer.append(pair.getKey());
        pathBuffer.append("=");
        pathBuffer.append(pair.getValue());
        // The ampersand goes only between pairs, so no separator trails the last value.
        if (iter.hasNext()) {
          pathBuffer.append("&");
        }
      }
      urlConnection = openConnection(pathBuffer.toString());
      int responseCode = checkResponse(urlConnection);
      if (responseCode == HttpStatus.OK.getRequestStatus()) {
        Utilities.handleHeaders(urlConnection.getHeaderFields());
        callback.onRawStream(wrapDecryptedInput(urlConnection.getInputStream()));
        // The finally block still runs after this return, so closeConnection follows onRawStream.
        return;
      } else if (responseCode == HttpStatus.NO_CONTENT.getRequestStatus()) {
        Utilities.handleHeaders(urlConnection.getHeaderFields());
      }
      // This is reached after 204 as well, so every status but 200 ends in onError or
      // onComplete.
      throw new P2PHttpException(responseCode, urlConnection.getResponseMessage());
    } catch (IOException e) {
      callback.onError(new P2PException(e));
    } catch (P2PAuthException e) {
      callback.onComplete();
    } catch (P2PHttpException e) {
      callback.onError(e);
    } finally {
      closeConnection(urlConnection);
    }
  }

  public GetRawStream(ILogging logger, IConfiguration configuration, IPeer peer, String authenticationToken,
      Encryption encryption, int timeoutMillis, Map<String, String> parameters, IGetRawStream callback) {
    super(logger, configuration, peer, authenticationToken, encryption, timeoutMillis);
    this.parameters = parameters;
    this.callback = callback;
  }
}
