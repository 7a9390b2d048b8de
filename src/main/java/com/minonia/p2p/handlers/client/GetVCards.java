/*
 * Requests contact vCards from a peer and hands the parsed result to the callback. The body is
 * decrypted through wrapDecryptedInput and parsed by VCard.fromInputStream. A 204 reply ends the
 * request without any callback, an authentication failure calls onComplete, and other statuses or
 * I/O and JSON errors call onError.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetVCardsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.VCard;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

/**
 * The GetVCards class defines a request to retrieve contact info from the
 * remote peer.
 * <p>
 * The class sends an HTTP GET request to get "getvcards" of the contacts.
 * The VCard response is parsed from an InputStream.
 * 
 */
public class GetVCards extends CallbackRequestHandler {
  /**
   * startIndex and endIndex are read only by the debug log below; the request itself carries no
   * range.
   */
  private int startIndex;
  private int endIndex;
  private IGetVCardsCallback callback;

  @Override
  protected final void sendRequest() {
    HttpURLConnection urlConnection = null;
    logger.logDebug("Requesting contacts VCards with range " + startIndex + "-" + endIndex);
    try {
      final String resourceName = new StringBuilder().append("/getvcards").toString();
      urlConnection = openConnection(resourceName);
      int responseCode = checkResponse(urlConnection);
      if (responseCode == HttpStatus.OK.getRequestStatus()) {
        callback.onVCards(VCard.fromInputStream(wrapDecryptedInput(urlConnection.getInputStream())));
      } else if (responseCode != HttpStatus.NO_CONTENT.getRequestStatus()) {
        // The status message is left empty, so only the numeric code is passed on.
        callback.onError(new P2PHttpException(responseCode, ""));
      }
    } catch (IOException e) {
      callback.onError(new P2PException(e));
    } catch (JSONException e) {
      callback.onError(new P2PException(e));
    } catch (P2PAuthException e) {
      // An authentication failure is reported as completion, not as an error.
      callback.onComplete();
    } finally {
      closeConnection(urlConnection);
    }
  }

  /**
   * The callback is dereferenced on every outcome except a 204 reply.
   */
  public GetVCards(ILogging logger, IConfiguration configuration, IPeer peer, String authenticationToken,
      Encryption encryption, int timeoutMillis, IGetVCardsCallback callback) {
    super(logger, configuration, peer, authenticationToken, encryption, timeoutMillis);
    this.callback = callback;
  }
}
