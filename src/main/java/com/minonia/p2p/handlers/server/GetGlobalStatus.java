/*
 * Answers a global status request with SERVICE_READY and the text "Ready", without reading the
 * callback or params, so the peer always reports itself ready. The client side SetGlobalStatus
 * also treats SERVICE_READY as a success code.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetGlobalStatus extends ResponseHandler {

	public GetGlobalStatus(ILogging logger,
			final IConfiguration configuration,
			IServerCallback callback,
			String token,
			Encryption encryption,
			Map<String, String> params, 
			Map<String, String> extraParams) {
		super(logger, configuration, callback, token, encryption, params, extraParams);
	}

	@Override
	public final Response buildResponse() {
		logger.logMessage("SERVER/getGlobalStatus requested");
		
		try {		
			return textResponse(HttpStatus.SERVICE_READY, "", "Ready");
		}
		catch (Exception e) {
			// Only a failure while building the text response can reach here; it is logged and
			// becomes an internal error.
			logger.logException(e);
			
			return internalError();
		}
	}
}
