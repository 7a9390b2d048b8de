package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Base of the server side handlers: holds the request headers (params) and query parameters
 * (extraParams), builds responses, and encrypts bodies when the client asked for it.
 */
public abstract class ResponseHandler extends BaseHandler {
	protected final IServerCallback callback;
	protected final Map<String, String> params;
	protected final Map<String, String> extraParams;

	protected ResponseHandler(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> params) {
		this(logger, configuration, callback, token, encryption, params, null);
	}

	protected ResponseHandler(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> params, Map<String, String> extraParams) {
		super(logger, configuration, token, encryption);
		this.callback = callback;
		this.params = params != null ? params : Collections.<String, String>emptyMap();
		this.extraParams = extraParams != null ? extraParams : Collections.<String, String>emptyMap();
		// the client says in x-encrypt whether it wants the bodies encrypted
		if (this.params.containsKey("x-encrypt")) {
			requestEncrypt = this.params.get("x-encrypt");
		}
	}

	/**
	 * Takes the peer's version from the request headers, then builds the response.
	 */
	public Response handle(ICompatibilityCallback compatibility) {
		this.compatibilityCallback = compatibility;
		applyVersionHeaders(params);
		return buildResponse();
	}

	/**
	 * Builds this request's response.
	 */
	public abstract Response buildResponse();

	private boolean isEncrypting() {
		return encryption != null && !"no".equalsIgnoreCase(requestEncrypt);
	}

	protected final Response textResponse(HttpStatus status, String mimeType, String text) {
		Response response = new Response(status, mimeType, text);
		response.addHeader("x-encrypted", "no");
		addVersionHeader(response);
		return response;
	}

	protected final Response streamResponse(HttpStatus status, String mimeType, InputStream data) {
		Response response = new Response(status, mimeType, data);
		response.addHeader("x-encrypted", isEncrypting() ? "yes" : "no");
		addVersionHeader(response);
		return response;
	}

	/** Tells the client this side's version, as the client tells its own in each request. */
	private void addVersionHeader(Response response) {
		if (compatibilityCallback != null && compatibilityCallback.getCompatibility() != null) {
			response.addHeader("X-Application-Version", compatibilityCallback.getCompatibility().getLocalVersion().toString());
		}
	}

	public final Response badRequest(String message) {
		return textResponse(HttpStatus.BAD_REQUEST, "text/plain", message);
	}

	public final Response internalError() {
		return textResponse(HttpStatus.INTERNAL_ERROR, "text/plain", HttpStatus.INTERNAL_ERROR.getDescription());
	}

	/** The body, encrypted when the client asked for it, buffered. */
	protected final InputStream bufferedStream(InputStream is) {
		return new BufferedInputStream(wrapEncryptedInput(is));
	}

	/** The file at path as a body, see bufferedStream(InputStream). */
	protected final InputStream bufferedStream(String path) throws FileNotFoundException {
		return bufferedStream(new FileInputStream(path));
	}

	protected final InputStream fileStream(String path) throws FileNotFoundException {
		return bufferedStream(path);
	}
}
