package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

import org.json.JSONObject;

/**
 * Takes the client's transfer status from the "status" header and hands it to the callback.
 */
public class SetGlobalStatus extends ResponseHandler {

	public SetGlobalStatus(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> headers) {
		super(logger, configuration, callback, token, encryption, headers);
	}

	@Override
	public final Response buildResponse() {
		logger.logMessage("SERVER/setGlobalStatus posted");
		if (!params.containsKey("status")) {
			return badRequest("status must be specified");
		}
		try {
			callback.updateStatus(Status.fromJson(new JSONObject(params.get("status"))));
			return textResponse(HttpStatus.ACCEPTED, "", "Accepted");
		} catch (Exception e) {
			return badRequest("invalid status");
		}
	}
}
