package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetStorageSpaceCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.StorageSpace;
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
      if (checkResponse(urlConnection) == HttpStatus.OK.getRequestStatus()) {
        // The parsed storage space is built but never passed to the callback, so a 200 response
        // gives no success callback.
        new StorageSpace(new JSONObject(MinoniaIOUtils.readString(openInputStream(urlConnection))));
      } else {
        callback.onError(new P2PException("StorageSpace is null"));
      }
    } catch (Exception e) {
      callback.onError(new P2PException(e));
    } finally {
      closeConnection(urlConnection);
    }
  }

  /**
   * @brief Constructs an empty instance without connection parameters.
   */
  protected GetStorageSpace() {
    super(null, null, null, null, null, 0);
  }
}
