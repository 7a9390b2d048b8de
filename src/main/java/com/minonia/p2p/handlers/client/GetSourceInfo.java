package com.minonia.p2p.handlers.client;

import com.minonia.mct.sdk.content.transfer.utilities.Logging;
import com.minonia.p2p.callbacks.IGetSourceInfoCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief This class is used for issuing requests for the source info.
 *        <p>
 *        The target e-version and source info are sent as request headers and
 *        the source info of the peer is returned formatted in JSON.
 * 
 */
public class GetSourceInfo extends CallbackRequestHandler {
	private final IGetSourceInfoCallback callback;

	/**
	 * @brief Constructs a get source info handler.
	 *        <p>
	 *        Initializes an instance for handling the flow of sending a
	 *        source info request to a connection. In addition
	 *        authentication token is set.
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
	 * @param timeoutMillis
	 *            the read write timeout in milliseconds.
	 * @param callback
	 *            the implementation for the source info request handler.
	 */
	public GetSourceInfo(final ILogging logger,
			final IConfiguration configuration, final IPeer peer,
			final String authenticationToken, final Encryption encryption,
			final int timeoutMillis, final IGetSourceInfoCallback callback) {
		super(logger, configuration, peer, authenticationToken, encryption,
				timeoutMillis);
		this.callback = callback;
	}

	/**
	 * Perform an HTTP GET request to exchange source info with the peer.
	 * <p>
	 * In case of success, the OS used by the source is stored and the source
	 * info is passed to the callback.
	 */
	@Override
	protected final void sendRequest() {
		this.logger.logDebug("getSourceInfo called");
		HttpURLConnection urlConnection = null;
		try {
			final String resourceName = new StringBuilder()
					.append("/getsourceinfo").toString();
			urlConnection = openConnection(resourceName);

			Logging.logDebug("mobileContentTransfer_Service",
					"GetSourceInfo:run : getTargetEVersion : getting");
			final String targetEVersion = callback.getSourceId();
			Logging.logDebug("mobileContentTransfer_Service",
					"GetSourceInfo:run : getTargetEVersion : setting");
			(urlConnection).setRequestProperty("e-version", targetEVersion);

			Logging.logDebug("mobileContentTransfer_Service",
					"GetSourceInfo:run : getTargetSourceInfo : getting");
			// Strip line breaks so the JSON fits in a header value
			final String targetSourceInfo = callback.getSourceInfo()
					.asJson().toString(1).replaceAll("[\r\n]", "").trim();
			Logging.logDebug(
					"mobileContentTransfer_Service",
					"GetSourceInfo:run : getTargetSourceInfo : setting : "
							+ targetSourceInfo);
			urlConnection.setRequestProperty("get-source-info",
					targetSourceInfo);

			Logging.logDebug("mobileContentTransfer_Service",
					"GetSourceInfo:run : getAuthResponse : getting");
			// Both headers must be set before this call, since reading the response sends the
			// request.
			int responseCode = checkResponse(urlConnection);

			if (responseCode == HttpStatus.OK.getRequestStatus()) {
				Logging.logDebug("mobileContentTransfer_Service",
						"GetSourceInfo:run : getAuthResponse : streaming");
				final JSONObject authResponse = new JSONObject(
						MinoniaIOUtils.readString(openInputStream(urlConnection)));
				Logging.logDebug("mobileContentTransfer_Service",
						"GetSourceInfo:run : success");
				SourceInfo sourceInfo = new SourceInfo(authResponse);
				// sourceOs is set before the callback runs, so onSourceInfo already sees the
				// stored value.
				sourceOs = sourceInfo.getOs();
				Logging.logDebug("mobileContentTransfer_Service",
						"GetSourceInfo:run : SET osUsedBySource=" + sourceOs);
				callback.onSourceInfo(sourceInfo);
			} else {
				// Any status other than 200, including 204, is reported as an HTTP error.
				throw new P2PHttpException(responseCode,
						urlConnection.getResponseMessage());
			}
		} catch (final IOException e) {
			Logging.logDebug("mobileContentTransfer_Service",
					"GetSourceInfo:run : IOException() : " + e.toString());
			callback.onError(new P2PException(e));
		} catch (final P2PAuthException e) {
			Logging.logDebug("mobileContentTransfer_Service",
					"GetSourceInfo:run : P2PAuthException() : " + e.toString());
			callback.onComplete();
		} catch (final JSONException e) {
			Logging.logDebug("mobileContentTransfer_Service",
					"GetSourceInfo:run : JSONException() : " + e.toString());
			callback.onError(new P2PException(e));
		} catch (final P2PHttpException e) {
			Logging.logDebug("mobileContentTransfer_Service",
					"GetSourceInfo:run : P2PHttpException() : " + e.toString());
			callback.onError(e);
		} finally {
			closeConnection(urlConnection);
		}

	}
}
