package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetMessageAttachmentsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * @brief This class is used for issuing requests for message attachments.
 *        <p>
 *        An attachment request is issued for a specific connection and its
 *        output provides an {@link InputStream} which contains the attachments
 *        content.
 * 
 */
public class GetMessageAttachments extends CallbackRequestHandler {
  private final IGetMessageAttachmentsCallback callback;

  /**
   * @brief Constructs a get attachments content handler to process attachments content.
   *        <p>
   *        Initializes an instance for handling the flow of sending an attachments content request
   *        to a connection. In addition authentication token is set.
   * @param logger
   *          the logger component for logs.
   * @param configuration
   *          the object that contains P2P configuration info.
   * @param peer
   *          the info and authentication parameters of the {@link Connection}.
   * @param authenticationToken
   *          a token used for authentication.
   * @param encryption
   *          a class for symmetric encryption/decryption.
   * @param timeoutMillis
   *          the read write timeout in milliseconds.
   * @param callback
   *          the implementation for the attachments content request handler.
   */
  public GetMessageAttachments(ILogging logger, IConfiguration configuration, IPeer peer, String authenticationToken,
      Encryption encryption, int timeoutMillis, IGetMessageAttachmentsCallback callback) {
    super(logger, configuration, peer, authenticationToken, encryption, timeoutMillis);
    this.callback = callback;
  }

  /**
   * Perform an HTTP GET request to get message attachments.
   * <p>
   * In case of success, the attachments data is streamed to the callback.
   */
  @Override
  protected final void sendRequest() {
    HttpURLConnection urlConnection = null;
    try {
      // The path has no query string; the peer and credentials are applied by openConnection.
      final String resourceName = new StringBuilder().append("/getmessageattachments").toString();
      urlConnection = openConnection(resourceName);
      // A 204 response ends the request without any callback, so the caller receives neither a
      // stream nor onError nor onComplete.
      int responseCode = checkResponse(urlConnection);
      if (responseCode != HttpStatus.NO_CONTENT.getRequestStatus()) {
        if (responseCode == HttpStatus.OK.getRequestStatus()) {
          // The stream is handed over while the connection is still open; closeConnection in the
          // finally block runs as soon as onAttachmentsStream returns, so the callback must finish
          // reading before it returns.
          callback.onAttachmentsStream(wrapDecryptedInput(urlConnection.getInputStream()));
        } else {
          // Any status other than 200 or 204 is reported with the numeric code as the message
          // text.
          callback.onError(new P2PException(String.valueOf(responseCode)));
        }
      }
    } catch (IOException e) {
      callback.onError(new P2PException(e));
    } catch (P2PAuthException e) {
      // An authentication failure is reported as completion rather than as an error.
      callback.onComplete();
    } finally {
      // Runs on every path, including when openConnection threw and urlConnection is still null.
      closeConnection(urlConnection);
    }
  }
}
