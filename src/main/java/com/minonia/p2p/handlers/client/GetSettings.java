package com.minonia.p2p.handlers.client;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.extraction.messages.MctSettingsJsonStreamParser;
import com.minonia.p2p.callbacks.IGetSettingsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief This class is used for issuing requests for settings.
 * 
 */
public class GetSettings extends CallbackRequestHandler {
	IGetSettingsCallback callback;
	/**
	 * True selects the streaming settings parser; false reads the whole body into one string and
	 * builds the settings from a JSONObject.
	 */
	boolean useMctParser = true;

	/**
	 * @brief Constructs a get settings handler to process settings retrieval.
	 *        <p>
	 *        Initializes an instance for handling the flow of sending a
	 *        settings request to a connection. In addition authentication token
	 *        is set.
	 * @param logger
	 *            the logger component for logs.
	 * @param configuration
	 *            the object that contains P2P configuration info.
	 * @param peer
	 *            the info and authentication parameters of the
	 *            {@link Connection}.
	 * @param authenticationToken
	 *            a token used for authentication.
	 * @param encryption
	 *            a class for symmetric encryption/decryption.
	 * @param callback
	 *            the implementation for the settings request handler.
	 * @param timeoutMillis
	 *            the read write timeout in milliseconds.
	 */
	public GetSettings(final ILogging logger,
			final IConfiguration configuration, final IPeer peer,
			final String authenticationToken, final Encryption encryption,
			final IGetSettingsCallback callback, final int timeoutMillis) {
		super(logger, configuration, peer, authenticationToken, encryption,
				timeoutMillis);
		this.callback = callback;
	}

	/**
	 * Perform an HTTP GET request to retrieve settings.
	 * <p>
	 * Returns the settings data formatted in JSON.
	 */
	@Override
	protected final void sendRequest() {
		HttpURLConnection urlConnection = null;

		try {
			urlConnection = openConnection("/getSettings");
			int responseCode = checkResponse(urlConnection);
			// A 204 response returns with no callback; any other non-200 status becomes a
			// P2PHttpException.
			if (responseCode != HttpStatus.NO_CONTENT.getRequestStatus()) {
				if (responseCode != HttpStatus.OK.getRequestStatus()) {
					throw new P2PHttpException(responseCode,
							urlConnection.getResponseMessage());
				}
				// The body is decrypted before parsing, and both parse paths read it fully before
				// the connection is closed in finally.
				InputStream iStream = wrapDecryptedInput(urlConnection
						.getInputStream());
				if (useMctParser) {
					MctSettingsJsonStreamParser parser = new MctSettingsJsonStreamParser(
							Mct.getInstance().getLog());
					Settings settings = parser.parse(iStream);
					callback.onSettings(settings);
				} else {
					final JSONObject json = new JSONObject(
							MinoniaIOUtils.readString(iStream));
					Settings settings = new Settings(json);
					callback.onSettings(settings);
				}
				return;
			} else {
				return;
			}
		} catch (final IOException e) {
			callback.onError(new P2PException(e));
		} catch (final JSONException e) {
			callback.onError(new P2PException(e));
		} catch (final P2PAuthException e) {
			// An authentication failure is reported as completion, not as an error.
			callback.onComplete();
		} catch (final P2PHttpException e) {
			callback.onError(e);
		} finally {
			closeConnection(urlConnection);
		}
	}
}
