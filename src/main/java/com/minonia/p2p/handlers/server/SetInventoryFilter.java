package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.InventoryItems;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Utilities;

import java.util.Map;

import org.json.JSONObject;

/**
 * Takes the client's choice of inventory items from the "filter" header and keeps it in the
 * shared preferences under "filter".
 */
public class SetInventoryFilter extends ResponseHandler {

	public SetInventoryFilter(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> headers) {
		super(logger, configuration, callback, token, encryption, headers);
	}

	@Override
	public final Response buildResponse() {
		logger.logMessage("SERVER/setInventoryFilter posted");
		if (!params.containsKey("filter")) {
			return badRequest("filter must be specified");
		}
		try {
			InventoryItems filter = new InventoryItems(new JSONObject(params.get("filter")));
			Utilities.putPreference("filter", filter.toString());
			return textResponse(HttpStatus.ACCEPTED, "", "Accepted");
		} catch (Exception e) {
			return badRequest("invalid filter");
		}
	}
}
