/*
 * Serves the call log as JSON, taking the data as a stream from the server callback and passing it
 * through wrapEncryptedInput before returning it. A null stream means there is nothing to serve
 * and gives NOT_FOUND. A failure while wrapping is printed and gives an internal error.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;

public class GetCalls extends ResponseHandler {
	public GetCalls(ILogging logger, 
			final IConfiguration configuration, 
			IServerCallback callback, 
			String token, 
			Encryption encryption,
			Map<String, String> params) {
		super(logger, configuration, callback, token, encryption, params);
	}

	@Override
	public final Response buildResponse() {
		logger.logMessage("getCalls requested");

		// Time based filter
		int ageindays = -1;
		if (params.containsKey("ageindays"))
			ageindays = Integer.parseInt(params.get("ageindays"));	
		
		InputStream cursor = callback.getCalls();
		Response response;
		
		if (cursor == null) {
			response = textResponse(HttpStatus.NOT_FOUND, "", "Not found");
		}
		else {
			try {
				// The callback's stream is wrapped for encryption and then in a DataInputStream,
				// so the body is whatever wrapEncryptedInput produces from it.
				response = streamResponse(HttpStatus.OK, "application/json", new DataInputStream(wrapEncryptedInput(cursor)));
			}
			catch (Exception e) {
				e.printStackTrace();
				
				response = internalError();
			}
		}
		
		return response;
	}
}
