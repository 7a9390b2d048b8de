/*
 * Serves the application shortcuts as JSON by streaming the InputStream that the server callback
 * supplies. The stream only goes through bufferedStream, with no wrapEncryptedInput step, so the
 * payload is sent as the callback produced it.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.InputStream;
import java.util.Map;

public class GetApplicationShortcuts extends ResponseHandler {
	public GetApplicationShortcuts(ILogging logger, 
			final IConfiguration configuration,
			IServerCallback callback,
			String token,
			Encryption encryption, 
			Map<String, String> params) {
		super(logger, configuration, callback, token, encryption, params);
	}

	@Override
	public final Response buildResponse() {
		logger.logMessage("getApplicationShortcuts requested");

		try {
			InputStream is = callback.getApplicationShortcuts();
			// A null stream and any exception both fall through to the single internalError reply
			// below; the exception is dropped without logging.
			if (is != null)
				return streamResponse(HttpStatus.OK, "application/json", bufferedStream(is));
		}
		catch (Exception e) {		
		}
			
		return internalError();			
	}
}
