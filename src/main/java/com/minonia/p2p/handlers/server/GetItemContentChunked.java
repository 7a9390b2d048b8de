/*
 * Checks a chunked item content request: it needs an id in extraParams and a content-range param
 * that RangeParser can parse. A missing or unparseable value gives BAD_REQUEST. Any exception is
 * logged with the class name and answered with an internal error.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.utilities.RangeParser;
import com.minonia.p2p.utilities.RangeParser.Range;

import java.util.Map;

public class GetItemContentChunked extends ResponseHandler {
	public GetItemContentChunked(ILogging logger, 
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
		logger.logMessage(GetItemContentChunked.class.getSimpleName());
		
		Response response = null;
		
		try {
			if (!this.extraParams.containsKey("id")) {
				response = this.badRequest("ID must be specified");
			}
			else {
				RangeParser.Range range = null;
				
				if (params.containsKey("content-range")) {
					// A null from parseRange is handled the same way as a missing content-range
					// param.
					range = RangeParser.parseRange(params.get("content-range"));
				}
				
				// an explicit range must be specified
				if (range == null) {
					// The message shows a sample range built from Range(1L, 100L) and rendered by
					// its toString.
					response = this.badRequest("Range must be specified in the format" + new RangeParser.Range(1L, 100L).toString());
				}
				else {
					String id = extraParams.get("id");
					final ChunkedRequest request = new ChunkedRequest(range, id);
					
					this.callback.getChunkedResponse();
					
					response = internalError();
				}
			}
		}
		catch (Exception e) {
			// Uses the simple class name as the log tag, matching the entry message above.
			logger.logMessageWithException(GetItemContentChunked.class.getSimpleName(), e);
			
			response = internalError();
		}
		
		return response;
	}
}
