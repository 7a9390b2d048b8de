/*
 * Handles a device info request by logging it and answering NOT_FOUND with the text "Not found".
 * It reads neither the callback nor the params, so every caller gets the same reply.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetDeviceInfo extends ResponseHandler {
	public GetDeviceInfo(ILogging logger,
			final IConfiguration configuration,
			IServerCallback callback,
			String token,
			Encryption encryption,
			Map<String, String> params) {
		super(logger, configuration, callback, token, encryption, params);
	}

	@Override
	public final Response buildResponse() {
		logger.logMessage("GetDeviceInfo requested");
		
		return textResponse(HttpStatus.NOT_FOUND, "", "Not found");
	}
}
