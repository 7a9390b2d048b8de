/*
 * Posts this peer's global status to the remote peer's /setglobalstatus endpoint and reports the
 * outcome through an IMessageCallback. The constructor stores the Status and callback. sendRequest
 * opens the connection through the inherited helpers, sends the status as JSON in a request header
 * and checks the reply. Each handled outcome becomes one onSuccess or onError call, and the
 * connection is closed in all cases.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.Utils;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class SetGlobalStatus extends CallbackRequestHandler {
	private final Status status;
	private final IMessageCallback callback;
	
	public SetGlobalStatus(ILogging logger, IConfiguration configuration, IPeer peerAddress, String token, Encryption encryption, int timeOutMsecs, Status status, IMessageCallback callback) {
		super(logger, configuration, peerAddress, token, encryption, timeOutMsecs);
		
		this.status = status;
		this.callback = callback;
	}

	
	@Override
	protected final void sendRequest() {
		HttpURLConnection urlConnection = null;
		
		try {
			// Logs the eta both raw and through Utils.formatDuration, so the log shows the number
			// and its readable form together.
			logger.logMessage("CLIENT/setGlobalStatus posted (Status." + status.getStatus().toString() + ", eta=" + status.getEta() + " formatted=" + Utils.formatDuration(status.getEta()) + ") timeout=" + timeout);

			urlConnection = openConnection("/setglobalstatus");
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setRequestMethod("POST");
			// The status goes in a request header, not a body; Status.asJson can throw
			// JSONException, which reaches the callback wrapped in a P2PException.
			urlConnection.setRequestProperty("status", Status.asJson(status).toString());
			
			int responseCode = urlConnection.getResponseCode();
			
			// Both ACCEPTED and SERVICE_READY count as success; any other code becomes a
			// P2PHttpException carrying the server's response message.
			if (responseCode != HttpStatus.ACCEPTED.getRequestStatus()
					&& responseCode != HttpStatus.SERVICE_READY.getRequestStatus()) {
				throw new P2PHttpException(responseCode, urlConnection.getResponseMessage());
			}
			
			this.callback.onSuccess();
		}
		catch (IOException e) {
			// IOException and JSONException are both wrapped, so the callback always receives a
			// P2PException.
			callback.onError(new P2PException(e));
		}
		catch (P2PException e) {
			callback.onError(e);
		}
		catch (JSONException e) {
			callback.onError(new P2PException(e));
		}
		finally {
			// Runs even when openConnection failed, so closeConnection can receive null here.
			closeConnection(urlConnection);
		}
	}	
}
