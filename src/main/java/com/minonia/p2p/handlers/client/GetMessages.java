package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetMessagesCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.RangeParser.Range;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * @brief This class is used for issuing requests for messages.
 *        <p>
 *        A messages request is performed for a specified message type and
 *        issued for a specific connection and its output provides an
 *        {@link InputStream} which contains the messages content.
 * 
 */
public class GetMessages extends CallbackRequestHandler {
  private final IGetMessagesCallback callback;
  private final String messageType;
  /**
   * Both bounds start at -1, meaning no range, and no constructor here assigns them, so the range
   * header is only sent if these fields are changed elsewhere.
   */
  private int rangeStart = -1;
  private int rangeEnd = -1;

  /**
   * @brief Constructs a get messages handler to process messages retrieval.
   *        <p>
   *        Initializes an instance for handling the flow of sending a messages
   *        request to a connection. In addition authentication token is set.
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
   *          the implementation for the messages request handler.
   */
  private GetMessages(ILogging logger, IConfiguration configuration, IPeer peer, String authenticationToken,
      Encryption encryption, int timeoutMillis, int resourceStart, int resourceEnd, String messageType,
      IGetMessagesCallback callback) {
    super(logger, configuration, peer, authenticationToken, encryption, timeoutMillis);
    this.callback = callback;
    // The resourceStart and resourceEnd arguments are never stored; the public constructor passes
    // -1 for both anyway.
    this.messageType = messageType;
  }

  public GetMessages(ILogging logger, IConfiguration configuration, IPeer peer, String authenticationToken,
      Encryption encryption, int timeoutMillis, String messageType, IGetMessagesCallback callback) {
    this(logger, configuration, peer, authenticationToken, encryption, timeoutMillis, -1, -1, messageType, callback);
  }

  /**
   * Perform an HTTP GET request to retrieve messages.
   * <p>
   * A content range header is sent when a range is set.
   */
  @Override
  protected final void sendRequest() {
    HttpURLConnection urlConnection = null;
    try {
      long resourceStart = rangeStart, resourceEnd = rangeEnd;
      String resourceRange = null;
      // A start of -1 turns off range checking only when the end is also -1; an open end of -1
      // with a valid start is allowed.
      if (resourceStart != -1 || resourceEnd != -1) {
        // The start must be at least 0 and any given end must be greater than the start, so 5 to 5
        // is rejected while 5 to 6 or 5 to -1 is accepted.
        if (resourceStart <= -1 || (resourceEnd > -1 && resourceEnd <= resourceStart))
          throw new IllegalArgumentException("Ranges are incorrect");
        Range range = new Range(resourceStart, resourceEnd);
        resourceRange = range.toString();
      }
      urlConnection = openConnection("/getmessages");
      if (resourceRange != null) {
        urlConnection.setRequestProperty("content-range", resourceRange);
      }
      urlConnection.setRequestProperty("message-type", messageType);

      int responseCode = checkResponse(urlConnection);
      // A 416 response ends the request silently, with no callback at all.
      if (responseCode != HttpStatus.RANGE_NOT_SATISFIABLE.getRequestStatus()) {
        if (responseCode == HttpStatus.OK.getRequestStatus()) {
          callback.onMessagesStream(wrapDecryptedInput(urlConnection.getInputStream()));
        } else {
          // This throw is caught by the generic Exception handler below and delivered as onError
          // with the status code as its message.
          throw new Exception(String.valueOf(responseCode));
        }
      }
    } catch (IOException e) {
      callback.onError(new P2PException(e));
    } catch (P2PAuthException e) {
      callback.onComplete();
    } catch (Exception e) {
      // This also catches the IllegalArgumentException thrown for bad ranges, so the caller sees
      // onError rather than an exception.
      callback.onError(new P2PException(e));
    } finally {
      closeConnection(urlConnection);
    }
  }
}
