/*
 * Serves the feedback score from the server callback as JSON. buildResponse fetches the score and
 * hands it to processResult, which picks a not-ready reply, an OK stream or an internal error.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class GetFeedbackScore extends ResponseHandler {
	public GetFeedbackScore(ILogging logger, 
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
		return processResult(this.callback.getFeedbackScore());
	}
	
	/**
	 * A null score means it is not ready yet and gives NO_CONTENT. Otherwise the static
	 * JSONHelper.feedbackScoreToJson converts it, it is indented by one space, and it is sent
	 * buffered without encryption.
	 */
	private Response processResult(final FeedbackScore score) {
		Response response;
		
		try {
			if (score == null) {
				this.logger.logMessage("server GetFeedbackScore processResult -- no ready");
				response = textResponse(HttpStatus.NO_CONTENT, "", "The feedback score is not ready");
			}
			else {
				this.logger.logMessage("server GetFeedbackScore processResult -- calling convertJson");
				
				JSONHelper helper = new JSONHelper();
				ByteArrayInputStream stream = new ByteArrayInputStream(JSONHelper.feedbackScoreToJson(score).toString(1).getBytes());
				
				// The success path returns here directly, so the final return only carries the
				// NO_CONTENT or internal error response.
				return streamResponse(HttpStatus.OK, "application/json", bufferedStream(stream));
			}
		} 
		catch (Exception e) {
			// Conversion failures are logged with the exception before the internal error reply.
			this.logger.logMessageWithException("GetFeedbackScore", e);
			
			response = internalError();
		}
		
		return response;
	}
}
