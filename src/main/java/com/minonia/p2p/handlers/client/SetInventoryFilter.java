/*
 * Sends an inventory filter to the remote peer's /setInventoryFilter endpoint with a POST and
 * reports the result through an IMessageCallback. The public constructor stores the filter and
 * callback that sendRequest uses. sendRequest opens the connection, sets the timeout and method,
 * and sends the filter in a request header. It then checks the status, calls onSuccess or onError,
 * and closes the connection.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.InventoryItems;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class SetInventoryFilter extends CallbackRequestHandler {
	private IMessageCallback callback;
	private InventoryItems filter;

	@Override
	protected final void sendRequest() {
		HttpURLConnection urlConnection = null;
		
		try {
			urlConnection = openConnection("/setInventoryFilter");
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setRequestMethod("POST");
			// The filter is sent as its toString() text in the "filter" header.
			urlConnection.setRequestProperty("filter", filter.toString());
		
			int responseCode = urlConnection.getResponseCode();
		
			// Only ACCEPTED or SERVICE_READY are treated as success.
			if (responseCode != HttpStatus.ACCEPTED.getRequestStatus()
					&& responseCode != HttpStatus.SERVICE_READY.getRequestStatus()) {
				throw new P2PHttpException(responseCode, urlConnection.getResponseMessage());
			}
			
			this.callback.onSuccess();
		}
		catch (IOException e) {
			// Errors are printed to standard error as well as passed to the callback; IOException
			// is wrapped so the callback always receives a P2PException.
			e.printStackTrace();

			callback.onError(new P2PException(e));
		}
		catch (P2PException e) {
			e.printStackTrace();

			callback.onError(e);
		}
		finally {
			closeConnection(urlConnection);
		}
		
	}

	public SetInventoryFilter(ILogging logger, IConfiguration configuration, IPeer peer, String token, Encryption encryption, int timeOutMsecs, InventoryItems filter, IMessageCallback callback) {
		super(logger, configuration, peer, token, encryption, timeOutMsecs);
		this.filter = filter;
		this.callback = callback;
	}

	/**
	 * Passes nulls and a zero timeout to the base and leaves filter and callback null.
	 */
	protected SetInventoryFilter() {
		super(null, null, null, null, null, 0);
	}
}
