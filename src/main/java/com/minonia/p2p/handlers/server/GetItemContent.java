/*
 * Looks up an item by the id in extraParams, streams its file with the item's mime type and size,
 * and applies an optional status update sent with the request. A missing id gives BAD_REQUEST, and
 * an unknown item or missing file gives GONE. Any other failure gives an internal error.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.FileNotFoundException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// serves the full content of a single item, looked up by id
//
public class GetItemContent extends ResponseHandler {
	public GetItemContent(ILogging logger, 
			final IConfiguration configuration, 
			IServerCallback callback,
			String token,
			Encryption encryption,
			Map<String, String> params,
			Map<String, String> extraParams) {
		super(logger, configuration, callback, token, encryption, params, extraParams);
	}

	@Override
	public Response buildResponse() {
		Response response;
		
		try {
			logger.logMessage("getMediaItem requested");

			// The id is read from extraParams, not from params.
			if (extraParams.containsKey("id")) {
				Item item = callback.getItem(extraParams.get("id"));
				
				if (item != null) {
					logger.logMessage("getMediaItem requested for item " + item.toString());
					
					// fileStream may throw FileNotFoundException, which is caught below and also
					// gives GONE.
					response = streamResponse(HttpStatus.OK, item.getMimeType(), fileStream(item.getPath()));
					// The file-length header carries item.getSize(), e.g. "2048" for a 2048-byte
					// item.
					response.addHeader("file-length", String.valueOf(item.getSize()));

					// The status update runs after the response is built but before buildResponse
					// returns it.
					if (params.containsKey("status")) {
						try {
							JSONObject status = new JSONObject(params.get("status"));
							Status current = Status.fromJson(status);

							callback.updateStatus(current);
						}
						catch (JSONException | P2PException e) {
						}
					}
				} 
				else {
					response = textResponse(HttpStatus.GONE, "", HttpStatus.GONE.getDescription());
				}
			}
			else
			{
				response = this.badRequest("id must be specified");				
			}
		}
		catch (FileNotFoundException e) {
			response = textResponse(HttpStatus.GONE, "", HttpStatus.GONE.getDescription());
		}
		catch (Exception e) {
			response = internalError();
		}
		
		return response;
	}
}
