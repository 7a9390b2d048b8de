/*
 * Serves the contact list as encrypted JSON. JSONHelper converts the callback's Contact array one
 * element at a time into a JSONArray, which is serialised and streamed through wrapEncryptedInput.
 * A null array means NOT_FOUND, and a JSON conversion failure means an internal error.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GetContacts extends ResponseHandler {
	public GetContacts(ILogging logger, 
			final IConfiguration configuration, 
			IServerCallback callback, 
			String token, 
			Encryption encryption,
			Map<String, String> params) {
		super(logger, configuration, callback, token, encryption, params);
	}

	@Override
	public final Response buildResponse() {
		logger.logMessage("getContacts requested");

		Contact[] contacts = callback.getContacts();
		Response response;
		
		if (contacts == null) {
			response = textResponse(HttpStatus.NOT_FOUND, "", "Not found");
		}
		else {
			try {
				JSONHelper helper = new JSONHelper();
				JSONArray array = new JSONArray();
				
				// An empty array is not treated as missing: it produces the body "[]" with OK.
				for (Contact contact : contacts) {
					array.put(helper.contactToJson(contact));
				}
				
				// toString(1) indents nested values by one space, and getBytes() uses the platform
				// default charset.
				ByteArrayInputStream stream = new ByteArrayInputStream(array.toString(1).getBytes());
				response = streamResponse(HttpStatus.OK, "application/json", new DataInputStream(wrapEncryptedInput(stream)));
			}
			catch (JSONException e) {
				e.printStackTrace();
				
				response = internalError();
			}
		}
		
		return response;
	}
}
