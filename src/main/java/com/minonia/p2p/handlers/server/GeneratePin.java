/*
 * Handles a pin generation request by asking the server callback for a new pin and keeping it on
 * the handler. The response body carries only "Success". The generated value is read through
 * getPin after handle or buildResponse has run.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.handlers.BaseHandler.ICompatibilityCallback;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GeneratePin extends ResponseHandler {
	private String pin;
	
	public GeneratePin(final ILogging logger, 
			final IConfiguration configuration, 
			IServerCallback callback, 
			Encryption encryption, 
			Map<String, String> params, 
			Map<String, String> extraParams) {
		super(logger, configuration, callback, null, encryption, params, extraParams);
	}
	
	/**
	 * Returns null until buildResponse has run; each later call of buildResponse replaces the
	 * stored pin.
	 */
	public final String getPin() {
		return this.pin;
	}
	
	@Override
	public final Response handle(ICompatibilityCallback compatibility) {
		this.compatibilityCallback = compatibility;
		
		return buildResponse();
	}

	@Override
	public final Response buildResponse() {
		logger.logMessage("generatePin requested");
		
		// The argument 4 is passed unchanged to the callback, which produces the pin.
		this.pin = callback.generatePin(4);
	
		return textResponse(HttpStatus.OK, "", "Success");
	}
}
