/*
 * Answers an authentication request by checking a "pin" request parameter against the pin given at
 * construction. handle records the compatibility callback and delegates to buildResponse.
 * buildResponse chooses between open access, acceptance and refusal using only the params and the
 * configuration's debug flag.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.handlers.BaseHandler.ICompatibilityCallback;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Utilities;

import java.util.Map;

public class Authenticate extends ResponseHandler {
	private final String expectedPin;
	
	public Authenticate(ILogging logger,
			IConfiguration configuration,
			IServerCallback callback,
			Encryption encryption, 
			String expectedPin,
			Map<String, String> params) {
		super(logger, configuration, callback, null, encryption, params);
	
		this.expectedPin = expectedPin;
	}
	
	@Override
	public final Response handle(final ICompatibilityCallback compatibility) {
		this.compatibilityCallback = compatibility;

		return buildResponse(); 
	}

	@Override
	public final Response buildResponse() {
		logger.logMessage("SERVER/auth requested");
		
		// a null expected pin means the server does not enforce a barrier to access
		if (this.expectedPin == null) {
			// Open access answers OK, whereas a matched pin answers ACCEPTED, so the two cases
			// differ by status code.
			return textResponse(HttpStatus.OK, "", "Success");			
		}
		else
		{
			// The pin must be present and match case-insensitively; in debug mode the expected pin
			// is first passed through Utilities.encode. For example, expected "ab12" and param
			// "AB12" compare equal outside debug mode and give ACCEPTED, while a request without a
			// pin param gives FORBIDDEN.
			if (params.containsKey("pin") && (this.configuration.isDebugMode() ? Utilities.encode(this.expectedPin) : this.expectedPin).compareToIgnoreCase(params.get("pin")) == 0) {
				return textResponse(HttpStatus.ACCEPTED, "", "Success");			
			}
			else {
				return textResponse(HttpStatus.FORBIDDEN, "", "auth failed");			
			}
		}
	}	
}
