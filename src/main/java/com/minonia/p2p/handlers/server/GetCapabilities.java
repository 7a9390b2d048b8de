/*
 * Answers a capabilities request with NOT_FOUND and that status's own description, so every caller
 * gets the same refusal. It logs at debug level, unlike the other server handlers here, which use
 * logMessage.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetCapabilities extends ResponseHandler {
	public GetCapabilities(ILogging logger,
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
		logger.logDebug("GetCapabilities");
		
		try {
			return textResponse(HttpStatus.NOT_FOUND, "", HttpStatus.NOT_FOUND.getDescription());
		}
		catch (Exception e) {
			// Only an exception thrown while building the text response leads here, giving an
			// internal error.
			return internalError();
		}
	}
}
