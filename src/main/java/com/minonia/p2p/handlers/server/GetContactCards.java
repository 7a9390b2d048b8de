/*
 * Serves the contacts as a vCard file whose path and count come from the server callback's
 * GetContactsInfo. Missing or empty data becomes NO_CONTENT. Otherwise the file is streamed and
 * the count is added as a response header.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.GetContactsInfo;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.FileNotFoundException;
import java.util.Map;

public class GetContactCards extends ResponseHandler {
	public GetContactCards(ILogging logger, 
			final IConfiguration configuration,
			IServerCallback callback, 
			String token, 
			Encryption encryption,
			Map<String, String> params) {
		super(logger, configuration, callback, token, encryption, params);
	}

	@Override
	public final Response buildResponse() {
		logger.logMessage("getContactsCards requested");
		
		Response response;
		
		try {
			GetContactsInfo info = callback.getContactsInfo();

			// A null info and a zero count both mean no contacts, so the file path is never read
			// in either case.
			if (info == null || info.getCount() == 0) {
				response = new Response(HttpStatus.NO_CONTENT, "", "No contacts available");
			}	
			else {
				response = streamResponse(HttpStatus.OK, "text/x-vcard", bufferedStream(info.getPath()));
				// The count from GetContactsInfo goes in the "count" header next to the vCard
				// stream, e.g. "3" for three contacts.
				response.addHeader("count", String.valueOf(info.getCount()));
			}
		}
		catch (FileNotFoundException e) {
			// A missing file gets NO_CONTENT, the same code as an empty contact list, not an
			// error.
			response = new Response(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
		}
		catch (Exception e) {
			e.printStackTrace();
			
			response = internalError();
		}

		return response;
	}
}
