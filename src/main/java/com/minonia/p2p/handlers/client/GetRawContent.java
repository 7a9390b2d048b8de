package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetRawContentCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * @brief This class is used for issuing requests for raw content.
 *        <p>
 *        A content request is issued for a specific connection with a content
 *        type passed as a query parameter and extra request headers.
 * 
 */
public class GetRawContent extends CallbackRequestHandler {

  private String type;
  private Map<String, String> headers;
  private IGetRawContentCallback callback;

  /**
   * Perform an HTTP GET request to get raw content of the given type.
   * <p>
   * A 200 response's content goes to the callback; any other response but no content is
   * reported as a bad request.
   */
  @Override
  protected final void sendRequest() {
    HttpURLConnection urlConnection = null;
    try {
      try {
        final String resourceName = new StringBuilder().append("/getRawContent").append("?type=").append(type)
            .toString();

        urlConnection = openConnection(resourceName);

        // A null headers map throws a NullPointerException here, which none of the catch blocks
        // handle.
        for (Map.Entry<String, String> header : headers.entrySet()) {
          (urlConnection).setRequestProperty(header.getKey(), header.getValue());
        }

        int responseCode = checkResponse(urlConnection);

        if (responseCode == HttpStatus.OK.getRequestStatus()) {
          // The connection closes in the finally block once this returns, so the stream must be
          // consumed inside the callback.
          callback.onRawContent(wrapDecryptedInput(urlConnection.getInputStream()));
          return;
        }
        // Only 204 ends here without an error.
        if (responseCode != HttpStatus.NO_CONTENT.getRequestStatus()) {
          throw new P2PException(HttpStatus.BAD_REQUEST.getDescription());
        }
      }

      catch (IOException e) {
        // The stack trace is printed and the error is also sent to the callback.
        e.printStackTrace();
        callback.onError(new P2PException(e));
      }
    } catch (P2PAuthException e) {
      callback.onComplete();
    } catch (P2PException e) {
      callback.onError(e);
    } finally {
      closeConnection(urlConnection);
    }
  }

  /**
   * @brief Constructs an empty instance without connection parameters.
   */
  public GetRawContent(ILogging logger, IConfiguration configuration, IPeer peer, String authenticationToken,
      Encryption encryption, int timeoutMillis, String type, Map<String, String> headers, IGetRawContentCallback callback) {
    super(logger, configuration, peer, authenticationToken, encryption, timeoutMillis);
    this.type = type;
    this.headers = headers;
    this.callback = callback;
  }

  protected GetRawContent() {
    super(null, null, null, null, null, 0);
  }
}
