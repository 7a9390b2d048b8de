package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IRequestCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

/**
 * @brief This class is used for issuing requests for a ping operation.
 *        <p>
 *        A ping request is issued for a specific connection and its output
 *        provides an {@link InputStream} which contains the specified length
 *        of data.
 *        
 */
public class Ping extends CallbackRequestHandler {
  private final int length;
  private final String filePath;
  private final IRequestCallback callback;

  /**
   * @brief Constructs a ping handler to process the ping operation.
   *        <p>
   *        Initializes an instance for handling the flow of sending a ping
   *        request to a connection. In addition authentication token is set.
   * @param callback
   *          the handler of the callback to process the outcome of the request.
   * @param length
   *          the length of the data requested in the ping response.
   * @param filePath
   *          an optional file path to save the ping response data.
   */
  public Ping(ILogging logger, IConfiguration configuration, IPeer peer, String authenticationToken,
      Encryption encryption, int timeoutMillis, IRequestCallback callback, int length, String filePath) {
    super(logger, configuration, peer, authenticationToken, encryption, timeoutMillis);
    this.callback = callback;
    this.length = length;
    this.filePath = filePath;
  }

  /**
   * Perform an HTTP GET request for ping data of the given length.
   */
  @Override
  protected final void sendRequest() {
    HttpURLConnection urlConnection = null;
    try {
      urlConnection = openConnection(new StringBuilder().append("/ping").append("?length=").append(length).toString());
      // Uses getResponseCode directly, bypassing checkResponse, so authentication failures do not
      // get special handling.
      int responseCode = urlConnection.getResponseCode();
      if (responseCode != HttpStatus.OK.getRequestStatus()) {
        throw new P2PHttpException(responseCode, urlConnection.getResponseMessage());
      }
      
      /* Save the downloaded data, if it was requested */
      if (filePath != null) {
        // The file is overwritten. If the copy throws, close is skipped and the stream is left
        // open.
        final DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(filePath));
        MinoniaIOUtils.copy(wrapDecryptedInput(urlConnection.getInputStream()), outputStream);
        outputStream.close();
      } else {
        /* Skip the data that is already available */
        urlConnection.getInputStream().skip(urlConnection.getInputStream().available());
      }
    } catch (Exception e) {
      // The callback is optional here; with null, errors are silently dropped.
      if (callback != null) {
        callback.onError(new P2PException(e));
      }
    } finally {
      closeConnection(urlConnection);
    }
  }
}
