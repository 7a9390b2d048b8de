/*
 * Handles an aggregated contacts request by calling the callback's getVCards and then answering
 * NO_CONTENT with the text "Not found". Unlike most handlers here, it passes null extraParams to
 * the base constructor.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetAggregatedContacts extends ResponseHandler {
	public GetAggregatedContacts(final ILogging logger, 
			final IConfiguration configuration, 
			IServerCallback callback,
			String token, 
			Encryption encryption,
			Map<String, String> params) {
		super(logger, configuration, callback, token, encryption, params, null);
	}

	@Override
	public final Response buildResponse() {
		logger.logMessage("getAggregatedContacts requested");

		callback.getVCards();
		
		return textResponse(HttpStatus.NO_CONTENT, "", "Not found");
	}
}
