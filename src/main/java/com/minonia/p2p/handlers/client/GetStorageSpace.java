/*
 * Asks a peer for its storage space, reads the JSON reply through openInputStream, wraps it in a
 * StorageSpace and passes it to the callback.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetStorageSpaceCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.StorageSpace;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * @brief This class is used for issuing requests for storage space.
 *        <p>
 *        Returned value is formatted in JSON.
 * 
 */
public class GetStorageSpace extends CallbackRequestHandler {

  IGetStorageSpaceCallback callback;

  @Override
  protected final void sendRequest() {
    HttpURLConnection urlConnection = null;
    try {
      final String resourceName = new StringBuilder().append("/getStorageSpace").toString();
      urlConnection = openConnection(resourceName);
      // Any status but 200 ends in onError with a fixed message, so a 204 reply counts as a
      // failure here.
      if (checkResponse(urlConnection) == HttpStatus.OK.getRequestStatus()) {
        callback.onStorageSpace(new StorageSpace(new JSONObject(MinoniaIOUtils.readString(openInputStream(urlConnection)))));
      } else {
        callback.onError(new P2PException("StorageSpace is null"));
      }
    } catch (Exception e) {
      callback.onError(new P2PException(e));
    } finally {
      // Runs on every path, after the callback has returned.
      closeConnection(urlConnection);
    }
  }

  public GetStorageSpace(ILogging logger, IConfiguration configuration, IPeer peer, String authenticationToken,
      Encryption encryption, int timeoutMillis, IGetStorageSpaceCallback callback) {
    super(logger, configuration, peer, authenticationToken, encryption, timeoutMillis);
    this.callback = callback;
  }
}
